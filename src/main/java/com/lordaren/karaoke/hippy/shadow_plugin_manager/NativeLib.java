/*
 * Loads the shadow_plugin_manager native library when the class loads, and exposes one JNI string
 * call.
 */
package com.lordaren.karaoke.hippy.shadow_plugin_manager;

public class NativeLib {

    static {
        System.loadLibrary("shadow_plugin_manager");
    }

    public native String stringFromJNI();
}
