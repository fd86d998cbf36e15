package org.cocos2dx.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** What the tests and the start share: storage as a device has it, and waiting on the install thread. */
final class AppRun {
    private AppRun() {
    }

    /**
     * Mounts external storage with this many free 4 KB blocks, before DownloadActivity reads SDPATH
     * (once per process), and clears what an earlier test in the process left there.
     */
    static void mountStorage(int freeBlocks) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = new File(DownloadActivity.mRootPath).getParentFile();
        if (sdcard.exists()) {
            try (Stream<Path> files = Files.walk(sdcard.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        sdcard.mkdirs();
        ShadowStatFs.registerStats(sdcard, 100000, freeBlocks, freeBlocks);
    }

    /** Runs the main looper until done holds: the copy and the extraction run on their own thread. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
