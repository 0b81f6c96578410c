package com.lordaren.karaoke.hippy.shadow_plugin_manager;

public final class R {
    private R() {
    }

    public static final class layout {
        public static final int activity_load_plugin = 0x7f010000;

        private layout() {
        }
    }
}
