/* Stand-in for the platform SDK's screenshot listener (not the real SDK). */
package com.ssjjsy.sdk;

public interface SdkListener {
    boolean onScreenShot(String saveName, int startX, int startY, int width, int height);
}
