package com.tencent.qqmusiclite.plugin;

import android.util.Log;

/**
 * Stand-in for the host app's technical event reporter: logs each event under the tag
 * "PluginTechReport" instead of sending it.
 */
public class PluginTechReport {

    public static final PluginTechReport INSTANCE = new PluginTechReport();

    public void reportCommonEvent(PluginLoadEvent event) {
        Log.i("PluginTechReport", event.toString());
    }

    public static class PluginLoadEvent {
        private String eventName;
        private int tryTime;
        private boolean loadFromCached;
        private long pluginLoadStartTime;
        private String errorMessage;

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public void setTryTime(int tryTime) {
            this.tryTime = tryTime;
        }

        public void setLoadFromCached(boolean loadFromCached) {
            this.loadFromCached = loadFromCached;
        }

        public void setPluginLoadStartTime(long pluginLoadStartTime) {
            this.pluginLoadStartTime = pluginLoadStartTime;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return "event=" + eventName + " tryTime=" + tryTime + " loadFromCached=" + loadFromCached
                    + " pluginLoadStartTime=" + pluginLoadStartTime + " errorMessage=" + errorMessage;
        }
    }
}
