package com.tencent.shadow.core.manager.installplugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A plugin zip as installed on the device: its UUID and the files of its runtime, its loader and
 * its parts.
 */
public class InstalledPlugin {

    public String UUID;

    public Part runtimeFile;

    public Part pluginLoaderFile;

    /**
     * Keyed by each part's partKey; with a repeated partKey the later part replaces the earlier
     * one.
     */
    public final Map<String, Part> plugins = new HashMap<>();

    public static class Part {
        public final File pluginFile;

        /**
         * Null when the plugin was installed without odex.
         */
        public final File oDexDir;

        public Part(File pluginFile, File oDexDir) {
            this.pluginFile = pluginFile;
            this.oDexDir = oDexDir;
        }
    }
}
