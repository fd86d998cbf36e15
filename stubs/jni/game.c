/*
 * Stand-in for the native game library "game" (not the game): both activities load it, and
 * nativeScreenShot writes a plain white image of width x height (binary PPM) at saveName.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_demo_demo_nativeScreenShot(JNIEnv *env, jclass cls,
        jstring saveName, jint startX, jint startY, jint width, jint height)
{
    const char *path = (*env)->GetStringUTFChars(env, saveName, NULL);
    FILE *f = width > 0 && height > 0 ? fopen(path, "wb") : NULL;
    jboolean ok = JNI_FALSE;
    (*env)->ReleaseStringUTFChars(env, saveName, path);
    if (f != NULL) {
        fprintf(f, "P6\n%d %d\n255\n", (int) width, (int) height);
        for (long i = 0; i < 3L * width * height; i++) {
            fputc(255, f);
        }
        ok = fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
    }
    return ok;
}
