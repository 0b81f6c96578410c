package com.tencent.qqmusiclite.plugin;

/**
 * Stand-in for the host app's plugin manager singleton: holds the listener that the host sets to
 * hear of plugin download failures and progress.
 */
public class PluginManager {

    public static final PluginManager INSTANCE = new PluginManager();

    private OnDownloadPluginFailedListener mOnDownloadFailedListener;

    public OnDownloadPluginFailedListener getMOnDownloadFailedListener() {
        return mOnDownloadFailedListener;
    }

    public void setMOnDownloadFailedListener(OnDownloadPluginFailedListener listener) {
        mOnDownloadFailedListener = listener;
    }

    public interface OnDownloadPluginFailedListener {
        void onDownloadFailed();

        void onDownloadProgress(int progress);
    }
}
