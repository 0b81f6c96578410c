#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_lordaren_karaoke_hippy_shadow_1plugin_1manager_NativeLib_stringFromJNI(JNIEnv *env, jobject thiz) {
    char hello[64];
    snprintf(hello, sizeof(hello), "Hello from %s", "shadow_plugin_manager");
    return (*env)->NewStringUTF(env, hello);
}
