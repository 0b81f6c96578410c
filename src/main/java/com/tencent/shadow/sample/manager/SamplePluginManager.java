/*
 * Downloads, installs and loads a plugin, then opens it for a caller that enters with fromId 1001.
 * enter reads options from the Bundle, opens a TraceObject and starts realDoDownloadPlugin. That
 * method retries itself on each failure until its counter passes MAX_RETRY_TIME. When a download
 * succeeds, the callback writes the zip path, part key and activity class into the same Bundle and
 * calls onStartActivity. onStartActivity installs and loads the plugin on a single background
 * thread, stores the version parsed from the plugin file name, and posts completion to the main
 * looper. Both retry counters and one PluginTechReport event object are instance state shared by
 * every call, and each step reports through that event object.
 */
package com.tencent.shadow.sample.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.miui.player_preview.R;
import com.tencent.component.utils.LogUtil;
import com.tencent.qqmusiclite.plugin.PluginManager;
import com.tencent.qqmusiclite.plugin.PluginTechReport;
import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.raft.dynamic.manager.RaftShadowPluginManager;
import com.tencent.shadow.raft.dynamic.manager.TraceObject;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SamplePluginManager extends RaftShadowPluginManager {
    private static final String TAG = "SamplePluginManager";
    private static final String KEY_ENABLE_RES_DOWNLOAD = "enable_res_download";

    private static final String KEY_PLUGIN_RES_ID = "plugin_res_id";
    /**
     * Overwritten by every enter call. Each download attempt reads it afresh, so retries use the
     * latest value stored.
     */
    private String mPluginResId = "plugin-debug-demo";

    private static final String DEFAULT_PLUGIN_RES_ID = "plugin-debug-demo";

    /**
     * Shared cap for both downloadTryTime and loadPluginTryTime.
     */
    private static final int MAX_RETRY_TIME = 10;

    private static final long LOAD_PLUGIN_TIME_OUT = 60 * 1000;

    /**
     * Install and load calls run one at a time on this thread, off the caller's thread. A retry's
     * work queues behind any task still running.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Used only to inflate the loading view. The per-call context from enter is what
     * savePluginVersion receives.
     */
    private Context mCurrentContext;

    public SamplePluginManager(Context context) {
        super(context);
        mCurrentContext = context;
    }

    /**
     * Every report below sets fields on this one shared instance and sends it. Each step sets only
     * the fields it names.
     */
    private PluginTechReport.PluginLoadEvent reportEvent = new PluginTechReport.PluginLoadEvent();

    /**
     * 当使用这个PluginManager加载的插件进入三方应用的时候会调用这个方法。
     * <p>
     * 具体子类需要自己实现这个方法来处理进入插件之前的逻辑。
     * <p>
     * 一个典型场景的例子是：
     * <p>
     * 1,业务方进入某插件的最初一个页面时很可能会需要传递参数。
     * <p>
     * 2，一般传参数都是通过Bundle携带的所以我们可以要求在Bundle里的传一个值作为文件名称uuid
     * <p>
     * 3，进入插件之前下载这个uuid对应的最新版本。如果是最新版本已经是下载就不需要下载了。
     * <p>
     * 4，下载结束调用onEnterComplete
     * <p>
     * 5，结束
     * <p>
     * 如果需要先显示一个渐变背景再跳转到插件页面，处理逻辑和上面一样，区别如下
     * <p>
     * 1，设透明背景主题启动占位Activity
     * <p>
     * 2，动占位Activity的时候调用SamplePluginManager的enter方法
     * <p>
     * 3，在enter方法里面加载背景
     * <p>
     * 背景加载结束调用onEnterComplete
     *
     * @param context    context
     * @param fromId     business定义的入口ID
     * @param bundle     参数透传。目前先用来获取下载uuid。也可以用来传递其他参数。
     * @param enterCallback  进入结果回调。
     */
    public void enter(final Context context, long fromId, Bundle bundle, final EnterCallback enterCallback) {
        // The bundle must be non-null, or this call throws NullPointerException. A missing key
        // gives false.
        boolean enableResDownload = bundle.getBoolean(KEY_ENABLE_RES_DOWNLOAD, false);
        // An absent key falls back to the default id.
        mPluginResId = bundle.getString(KEY_PLUGIN_RES_ID, DEFAULT_PLUGIN_RES_ID);
        LogUtil.i(TAG, "enable res download:" + enableResDownload);
        setEnableResDownload(enableResDownload);
        // Only fromId 1001 is handled. Any other value throws at once, before any report or
        // download.
        if (fromId == 1001L) {
            //自定义的预处理代码
            final TraceObject traceObject = onEnter(context, fromId, 300000L);
            // Runs when a download succeeds, with the local zip path and whether it came from
            // cache.
            DownloadPluginCompleteCallback downloadPluginCompleteCallback = (pluginZipPath, loadFromCache) -> {
                reportEvent.setEventName("download_plugin_zip_success");
                // Reports the attempt count at the moment of success, then resets it so that a
                // later enter starts a fresh budget.
                reportEvent.setTryTime(downloadTryTime);
                downloadTryTime = 0;
                reportEvent.setLoadFromCached(loadFromCache);
                PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);
                //插件下载成功
                bundle.putString("pluginZipPath", pluginZipPath);

                //启动的插件Activity所在的partKey
                bundle.putString("KEY_PLUGIN_PART_KEY", "demo-plugin");
                //要启动的Activity的全名。
                bundle.putString("KEY_ACTIVITY_CLASSNAME", "com.tencent.qqmusiclite.PluginTestActivity");
                // These keys are the ones onStartActivity reads back. KEY_EXTRAS is read there but
                // not written here, so it comes from the caller's bundle or is null.
                onStartActivity(context, bundle, enterCallback, traceObject);
            };


            reportEvent.setEventName("enter_manager_complete");
            PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);

            // Starts with whatever downloadTryTime holds. It is 0 on first use, and reset only
            // after success or exhaustion.
            realDoDownloadPlugin(downloadPluginCompleteCallback, traceObject);
        } else {
            throw new IllegalArgumentException("不认识的fromId==" + fromId);
        }
    }

    /**
     * Counts download attempts since the last success or exhaustion. It lives on the instance, so
     * it carries across enter calls.
     */
    private int downloadTryTime = 0;

    private void realDoDownloadPlugin(DownloadPluginCompleteCallback downloadPluginCompleteCallback, TraceObject traceObject) {
        try {
            // The check runs before the increment, so attempts run with the counter at 0 through
            // 10: eleven attempts (one first try plus ten retries) before giving up. Resetting to
            // zero lets a later enter start a fresh budget.
            if (downloadTryTime > MAX_RETRY_TIME) {
                downloadTryTime = 0;
                LogUtil.e(TAG, "download plugin failed,try time max");
                // On exhaustion only the global listener hears about it. enterCallback gets no
                // call on this path.
                PluginManager.OnDownloadPluginFailedListener onDownloadFailedListener = PluginManager.INSTANCE.getMOnDownloadFailedListener();
                if (onDownloadFailedListener != null) {
                    onDownloadFailedListener.onDownloadFailed();
                }
                return;
            }
            reportEvent.setEventName("start_download_plugin_zip");
            // Reported before the increment, so the first attempt reports 0. A failure reported in
            // onFail sees the incremented value, for example 1 after the first attempt fails.
            reportEvent.setTryTime(downloadTryTime);
            reportEvent.setPluginLoadStartTime(System.currentTimeMillis());
            PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);
            downloadTryTime++;
            LogUtil.i(TAG,"realDoDownloadPlugin pluginResId: " + mPluginResId);
            downloadPlugin("YOUR_APP_ID", "YOUR_APP_KEY",
                "online", mPluginResId, downloadPluginCompleteCallback, new DownloadPluginFailCallback() {
                    @Override
                    public void onFail() {
                        // Each failure calls realDoDownloadPlugin again. The counter check at the
                        // top of that method is what ends the chain.
                        LogUtil.i(TAG, "download plugin failed retry");
                        reportEvent.setEventName("download_plugin_zip_failed");
                        reportEvent.setTryTime(downloadTryTime);
                        PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);
                        //demo的简单实现。下载失败就做失败重试。
                        realDoDownloadPlugin(downloadPluginCompleteCallback, traceObject);
                    }
                }, progress -> {
                    // Progress goes to the same global listener that receives onDownloadFailed, if
                    // one is set.
                    PluginManager.OnDownloadPluginFailedListener onDownloadFailedListener = PluginManager.INSTANCE.getMOnDownloadFailedListener();
                    if (onDownloadFailedListener != null) {
                        onDownloadFailedListener.onDownloadProgress(progress);
                    }
                }, traceObject);
        } catch (Exception e) {
            LogUtil.e(TAG, "error when download plugin zip" + e);
            e.printStackTrace();
            reportEvent.setEventName("download_plugin_zip_error");
            PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);
            // A synchronous exception from the steps above is retried the same way as an
            // asynchronous failure.
            realDoDownloadPlugin(downloadPluginCompleteCallback, traceObject);
        }
    }

    /**
     * Counts load attempts since the last successful load or exhaustion.
     */
    private int loadPluginTryTime = 0;

    private void onStartActivity(final Context context, Bundle bundle, final EnterCallback callback, TraceObject traceObject) {
        // Same cap as the download counter: eleven load attempts in total. On exhaustion the
        // loading view is closed and the callback gets no completion call.
        if (loadPluginTryTime > MAX_RETRY_TIME) {
            LogUtil.e(TAG, "load plugin apk failed,try time max");
            loadPluginTryTime = 0;
            if (callback != null) {
                callback.onCloseLoadingView();
            }
            return;
        } else {
            // Incremented before reporting, so the first load attempt reports 1, unlike the
            // download counter's 0.
            loadPluginTryTime++;
        }
        reportEvent.setEventName("start_load_plugin_apk");
        reportEvent.setTryTime(loadPluginTryTime);
        PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);
        // Reads the keys written by the download success callback in enter.
        String pluginZipPath = bundle.getString("pluginZipPath");
        final String partKey = bundle.getString("KEY_PLUGIN_PART_KEY");
        final String className = bundle.getString("KEY_ACTIVITY_CLASSNAME");
        final Bundle extras = bundle.getBundle("KEY_EXTRAS");
        // A null class name throws here, before any loading view is shown or any work is queued.
        Objects.requireNonNull(className, "className == null");
        if (callback != null) {
            // This runs on the calling thread. Retries reach it through the main looper, so the
            // inflate stays on the main thread there.
            callback.onShowLoadingView(LayoutInflater.from(mCurrentContext).inflate(R.layout.activity_load_plugin, null));
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.e(TAG, "installPlugin");
                    InstalledPlugin installedPlugin =
                        installPlugin(pluginZipPath, null, true, traceObject);

                    //在Service中等待加载PluginLoaderImpl加载成功一定要在异步线程。否则容易ANR。
                    loadPlugin(installedPlugin.UUID, partKey, traceObject);

                    // The version is stored before completion is reported, so readers see it by
                    // the time onEnterComplete fires.
                    savePluginVersion(context, installedPlugin);
                    onEnterComplete(traceObject, true);
                    // Reset only after install, load and version save all succeed.
                    loadPluginTryTime = 0;
                    // Without a callback, the load is still completed, but this is recorded only
                    // as a tech-report event.
                    if (callback == null) {
                        reportEvent.setEventName("error_business_callbcak_null");
                        PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);
                    } else {
                        // The callbacks touch UI, and this runs on the executor thread, so they
                        // are posted to the main looper. The loading view closes before completion
                        // is signalled.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCloseLoadingView();
                                callback.onEnterComplete();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Every failed attempt reports a failed enter to the trace, including attempts
                    // that will be retried.
                    onEnterComplete(traceObject, false);
                    e.printStackTrace();
                    LogUtil.i(TAG, "load plugin failed,start retry");
                    // The retry shows a new loading view, so it is posted to the main looper. The
                    // single thread still runs the retry's install after this report.
                    new Handler(Looper.getMainLooper()).post(() -> onStartActivity(context, bundle, callback, traceObject));
                    reportEvent.setEventName("load_plugin_zip_failed");
                    String errorMessage = "error type:" + e + ",error message:" + e.getMessage();
                    reportEvent.setErrorMessage(errorMessage);
                    PluginTechReport.INSTANCE.reportCommonEvent(reportEvent);
                }
            }
        });
    }

    /**
     * Captures the digits between an underscore and ".res". For example, for a path ending in
     * "plugin_42.res", group 1 is "42".
     */
    private Pattern mPluginVersionPattern = Pattern.compile("_(\\d+)\\.res");

    private void savePluginVersion(Context context, InstalledPlugin installedPlugin) {
        // Either argument being null means nothing is saved and no error is raised.
        if (context == null || installedPlugin == null) {
            return;
        }

        try {
            InstalledPlugin.Part runtimeFile = installedPlugin.runtimeFile;
            if (runtimeFile != null && runtimeFile.pluginFile != null) {
                String pluginFilePath = runtimeFile.pluginFile.getAbsolutePath();
                LogUtil.e(TAG, "pluginFilePath: " + pluginFilePath);

                if (TextUtils.isEmpty(pluginFilePath)) {
                    return;
                }

                // Written to the private "lite_shadow_config" file under key "plugin_version". A
                // later load overwrites the value.
                SharedPreferences sharedPreferences = context.getSharedPreferences("lite_shadow_config", Context.MODE_PRIVATE);
                String pluginVersion = "";
                Matcher matcher = mPluginVersionPattern.matcher(pluginFilePath);
                matcher.find();

                int count = matcher.groupCount();
                if (count > 0) {
                    pluginVersion = matcher.group(1);
                }

                pluginVersion = pluginVersion != null ? pluginVersion : "";
                LogUtil.i(TAG, "savePluginVersion: " + pluginVersion);
                // commit writes synchronously. This method is only called from the executor
                // thread, not the main thread.
                sharedPreferences.edit().putString("plugin_version", pluginVersion).commit();
            }
        } catch (Exception e) {
            // Any failure in parsing or saving is logged and swallowed, so it never turns a
            // successful load into a retry.
            LogUtil.i(TAG, "savePluginVersion", e);
        }
    }

    @Override
    public String getName() {
        return "plugin-debug";
    }

    @Override
    public String getPluginProcessServiceName() {
        return "com.tencent.shadow.raft.dynamic.host.MainPluginProcessService";
    }

}
