/*
 * Checks that launching DownloadActivity sends a login-data report over HTTP, and that the launch
 * goes on when the report cannot be delivered. listen starts a local HttpServer, puts each
 * request's query string on a queue and points Config.LOGIN_DATA_URL at it. The report runs on its
 * own thread, so the test waits on the queue with a timeout. The changed URL is static and stays
 * set for later tests in the same process.
 */
package org.cocos2dx.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ssjjsy.net.Ssjjsy;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private static HttpServer listen(BlockingQueue<String> queries) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/logindata", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Config.LOGIN_DATA_URL = "http://localhost:" + server.getAddress().getPort() + "/logindata";
        return server;
    }

    // The launch's step 101 reaches the login-data server.
    @Test
    public void launchReportsStep101() throws Exception {
        BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
        HttpServer server = listen(queries);
        try {
            Robolectric.setupActivity(DownloadActivity.class);
            String query = queries.poll(10, TimeUnit.SECONDS);
            assertNotNull(query);
            // Expects step first and an empty uid; the imei value is not checked.
            assertTrue(query, query.startsWith("step=101&uid=&imei="));
        } finally {
            server.stop(0);
        }
    }

    // With no server listening the report fails quietly and the launch goes on to login.
    @Test
    public void launchGoesOnWithoutServer() throws Exception {
        // Starting and then stopping a server at once leaves the URL on a port where nothing
        // listens, so the report's connection fails.
        listen(new LinkedBlockingQueue<String>()).stop(0);
        DownloadActivity activity = Robolectric.setupActivity(DownloadActivity.class);
        assertNotNull(Ssjjsy.getInstance().authorizeListener);
        assertFalse(activity.isFinishing());
    }
}
