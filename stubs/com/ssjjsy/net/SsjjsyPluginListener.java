/* Stand-in for the platform SDK's plugin listener (not the real SDK). */
package com.ssjjsy.net;

public interface SsjjsyPluginListener {
    void onSuccess();
}
