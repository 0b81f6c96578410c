/*
 * Collects the timings, outcome flags and resource details of one plugin entry attempt in public
 * fields that are filled in stage by stage.
 */
package com.tencent.shadow.raft.dynamic.manager;

import android.os.SystemClock;

public class EnterReport implements TraceObject {

    private static final int MAX_MSG_LENGTH = 128;
    public long fromId;
    public String partKey;
    public String pluginVersion;
    public String pluginResEnv;
    public String pluginResId;
    public String pluginResAppId;
    public String shiplyResVersion;

    public long enterStartTime;
    public long enterEndTime;
    public boolean enterComplete = false;
    /**
     * Starts as failed, so a report that is never updated records a failure.
     */
    public boolean enterFailed = true;
    public int loadResourceResult = 0;
    public long loadResourceStartTime;
    public long loadResourceEndTime;
    public long installPluginStartTime;
    public long installPluginEndTime;
    public boolean installPluginFailed = false;
    public long loadPluginStartTime;
    public long loadPluginEndTime;
    public boolean loadPluginFailed = false;
    public long startPluginActivityStartTime;
    public long startPluginActivityEndTime;
    public boolean startPluginActivityFailed = false;
    public String errorMessage;

    public void setLoadResourceResult(int result) {
        this.loadResourceEndTime = currentTime();
        this.loadResourceResult = result;
    }

    public void setErrorMessage(String msg) {
        // Keeps at most 128 characters, so a 200-character message keeps only its first 128, and
        // null passes through unchanged.
        if (msg != null && msg.length() > MAX_MSG_LENGTH) {
            msg = msg.substring(0, MAX_MSG_LENGTH);
        }
        this.errorMessage = msg;
    }

    public static long currentTime() {
        // Counts time since boot, including deep sleep, so subtracting two stamps gives a duration
        // that wall-clock changes do not affect.
        return SystemClock.elapsedRealtime();
    }

    public static EnterReport fromTraceObject(TraceObject obj) {
        // A plain downcast, so passing any other TraceObject type throws ClassCastException.
        return (EnterReport) obj;
    }

    public static String failedToString(boolean b) {
        return b ? "1" : "0";
    }
}
