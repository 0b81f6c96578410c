/*
 * Drives one plugin enter in stages. downloadPlugin fetches the zip through PluginResService,
 * installPlugin unpacks it and records its runtime, loader and parts by UUID, and loadPlugin asks
 * the host's plugin process service over a binder to load one part. That service calls back into
 * getRuntime, getPluginLoader and getPlugin through the UuidManagerBinder passed along, so a UUID
 * must be installed before it is loaded. Each stage records times and failures in the EnterReport
 * behind the TraceObject from onEnter, which is logged when onEnterComplete is called or the
 * timeout passes.
 */
package com.tencent.shadow.raft.dynamic.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.tencent.component.utils.LogUtil;
import com.tencent.qqmusiclite.api.plugin.PluginResService;
import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.dynamic.host.FailedException;
import com.tencent.shadow.dynamic.host.NotFoundException;
import com.tencent.shadow.dynamic.manager.UuidManagerBinder;
import com.tencent.shadow.dynamic.manager.UuidManagerImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base of a plugin manager: gets the plugin zip from the resource service, installs it, has the
 * host's plugin process load it, and traces each step in an EnterReport.
 */
public abstract class RaftShadowPluginManager implements UuidManagerImpl {
    private static final String TAG = "RaftShadowPluginManager";

    /**
     * Seconds bindPluginProcessService waits for onServiceConnected before giving up with a
     * TimeoutException.
     */
    private static final long BIND_TIME_OUT_SECONDS = 10;

    private final Context mHostContext;

    /**
     * Runs the report timeouts of onEnter; each is posted with its EnterReport as token so that
     * onEnterComplete can remove just that one.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Installed plugins by the UUID from their config.json, filled by installPlugin and read by
     * getPlugin, getPluginLoader and getRuntime, which the plugin process reaches through
     * UuidManagerBinder, hence the synchronized map. Installing a second zip with the same UUID
     * replaces the first entry.
     */
    private final Map<String, InstalledPlugin> mInstalledPlugins =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Passed to PluginResService.fetch as allowDownload; false until setEnableResDownload(true) is
     * called.
     */
    private boolean mEnableResDownload;

    /**
     * Binder of the host's plugin process service, set and cleared in the ServiceConnection
     * callbacks on the main thread and read on loadPlugin's thread, hence volatile; null before
     * the first connection and after a disconnect.
     */
    private volatile IBinder mPluginProcessService;

    public RaftShadowPluginManager(Context context) {
        mHostContext = context;
    }

    /**
     * Names the folder under the app's files dir that installPlugin unpacks into, so each
     * manager's plugins sit apart.
     */
    public abstract String getName();

    /**
     * The class name of the host's service, in the host's package, that loads plugins.
     */
    public abstract String getPluginProcessServiceName();

    /**
     * Gets the local path of the zip, and true when it was an existing local copy rather than a
     * fresh fetch.
     */
    public interface DownloadPluginCompleteCallback {
        void onComplete(String pluginZipPath, boolean loadFromCache);
    }

    public interface DownloadPluginFailCallback {
        void onFail();
    }

    /**
     * Gets the percentages as PluginResService reports them, passed through unchanged.
     */
    public interface DownloadPluginProgressCallback {
        void onProgress(int progress);
    }

    /**
     * Whether downloadPlugin may fetch from the resource service, or only use the local copy.
     */
    public void setEnableResDownload(boolean enableResDownload) {
        mEnableResDownload = enableResDownload;
    }

    /**
     * Starts the trace of an enter. Without onEnterComplete within timeout ms, it is reported as it
     * stands.
     */
    public TraceObject onEnter(Context context, long fromId, long timeout) {
        EnterReport report = new EnterReport();
        report.fromId = fromId;
        report.enterStartTime = EnterReport.currentTime();
        // The lambda is posted with the report itself as token, so onEnterComplete removes this
        // timeout alone; when the enter completes first the timed report never runs, and when
        // timeout ms pass first the report is logged with only the steps done so far.
        mMainHandler.postDelayed(() -> report(report), report, timeout);
        return report;
    }

    public void downloadPlugin(String appId, String appKey, String env, String resId,
                               DownloadPluginCompleteCallback complete,
                               DownloadPluginFailCallback fail,
                               DownloadPluginProgressCallback progress,
                               TraceObject traceObject) {
        // Each later step writes into the same report object that onEnter created, found again
        // from the TraceObject.
        EnterReport report = EnterReport.fromTraceObject(traceObject);
        report.pluginResAppId = appId;
        report.pluginResEnv = env;
        report.pluginResId = resId;
        report.loadResourceStartTime = EnterReport.currentTime();
        // The fetch ends in onComplete or onFail; each records its result in the report before the
        // caller's callback runs, so the report is filled in by the time the caller moves on.
        PluginResService.fetch(mHostContext, resId, mEnableResDownload, new PluginResService.Listener() {
            @Override
            public void onProgress(int percent) {
                progress.onProgress(percent);
            }

            @Override
            public void onComplete(String localPath, String version, boolean fromLocal) {
                // The version is the one the service resolved, for example 12 when the newest file
                // is demo_12.res.
                report.shiplyResVersion = version;
                report.setLoadResourceResult(PluginResService.RESULT_OK);
                complete.onComplete(localPath, fromLocal);
            }

            @Override
            public void onFail(int code, String message) {
                LogUtil.e(TAG, "download " + resId + " failed: " + message);
                // The code is the service's own result code, such as RESULT_NOT_FOUND when no file
                // for resId exists where it looked.
                report.setLoadResourceResult(code);
                report.setErrorMessage(message);
                fail.onFail();
            }
        });
    }

    /**
     * Unzips the plugin zip into files/getName()/zip name[/hash] and reads its config.json.
     */
    public InstalledPlugin installPlugin(String zip, String hash, boolean odex, TraceObject traceObject)
            throws IOException, JSONException {
        EnterReport report = EnterReport.fromTraceObject(traceObject);
        report.installPluginStartTime = EnterReport.currentTime();
        try {
            File zipFile = new File(zip);
            // For zip /x/demo_12.res, files go to files/<getName()>/demo_12.res, or
            // files/<getName()>/demo_12.res/<hash> when a hash is given, so each zip name and hash
            // unpacks into its own folder.
            File dir = new File(new File(mHostContext.getFilesDir(), getName()), zipFile.getName());
            if (hash != null) {
                dir = new File(dir, hash);
            }
            // Unpacking over an earlier install of the same zip rewrites each entry, since
            // FileOutputStream truncates, while files not in the zip stay.
            unzip(zipFile, dir);
            // config.json must sit at the zip's root; it is read whole as UTF-8 text.
            JSONObject config = new JSONObject(new String(
                    Files.readAllBytes(new File(dir, "config.json").toPath()), StandardCharsets.UTF_8));
            InstalledPlugin installedPlugin = new InstalledPlugin();
            // A missing UUID, runtime, pluginLoader, plugins, partKey or file key makes the getter
            // throw JSONException, which the catch below records as a failed install.
            installedPlugin.UUID = config.getString("UUID");
            installedPlugin.runtimeFile = part(dir, config.getJSONObject("runtime"), odex);
            installedPlugin.pluginLoaderFile = part(dir, config.getJSONObject("pluginLoader"), odex);
            JSONArray plugins = config.getJSONArray("plugins");
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject plugin = plugins.getJSONObject(i);
                // Parts are keyed by partKey; a key listed twice keeps the later entry.
                installedPlugin.plugins.put(plugin.getString("partKey"), part(dir, plugin, odex));
            }
            // Registered only after the whole config has parsed, so a failed install leaves no
            // entry for getPlugin to find.
            mInstalledPlugins.put(installedPlugin.UUID, installedPlugin);
            return installedPlugin;
        } catch (IOException | JSONException e) {
            report.installPluginFailed = true;
            report.setErrorMessage(e.toString());
            throw e;
        } finally {
            // Set in finally so the end time is there on success and failure alike.
            report.installPluginEndTime = EnterReport.currentTime();
        }
    }

    /**
     * Copies each zip entry under dir by its entry name, in 8 KB chunks, creating folders as
     * needed.
     */
    private static void unzip(File zipFile, File dir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made for each file because a zip need not hold directory
                // entries; writePluginZip in the tests writes none.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Resolves a config entry's file against the unpack dir; with odex, its odex dir is
     * dir/odex/<apk name>, for example dir/odex/plugin.apk, made up front, and without odex it
     * stays null.
     */
    private static InstalledPlugin.Part part(File dir, JSONObject json, boolean odex) throws JSONException {
        File pluginFile = new File(dir, json.getString("file"));
        File oDexDir = null;
        if (odex) {
            oDexDir = new File(new File(dir, "odex"), pluginFile.getName());
            oDexDir.mkdirs();
        }
        return new InstalledPlugin.Part(pluginFile, oDexDir);
    }

    /**
     * Has the host's plugin process load the part. Blocks until the service answers, so it must
     * not run on the main thread.
     */
    public void loadPlugin(String uuid, String partKey, TraceObject traceObject) throws Exception {
        // The part key is recorded before the call so a failed load still shows which part it was.
        EnterReport report = EnterReport.fromTraceObject(traceObject);
        report.partKey = partKey;
        report.loadPluginStartTime = EnterReport.currentTime();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // This manager goes over as a UuidManagerBinder so the plugin process can call back
            // for the runtime, loader and part of uuid; uuid must already be installed, or those
            // calls end in NotFoundException. The values are written as binder, uuid, partKey,
            // with no interface token before them.
            data.writeStrongBinder(new UuidManagerBinder(this));
            data.writeString(uuid);
            data.writeString(partKey);
            // Flags 0 makes the call synchronous: it returns only after the service has handled
            // it, which is why loadPlugin blocks.
            bindPluginProcessService().transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows, on the caller's thread, an exception the service wrote into the reply.
            reply.readException();
        } catch (Exception e) {
            report.loadPluginFailed = true;
            report.setErrorMessage(e.toString());
            throw e;
        } finally {
            // Parcels come from a pool and go back to it here whether or not the call succeeded.
            data.recycle();
            reply.recycle();
            report.loadPluginEndTime = EnterReport.currentTime();
        }
    }

    /**
     * Reuses the binder while connected; otherwise binds to the host's service and waits on a
     * latch for the connection.
     */
    private IBinder bindPluginProcessService() throws InterruptedException, TimeoutException {
        if (mPluginProcessService != null) {
            return mPluginProcessService;
        }
        CountDownLatch connected = new CountDownLatch(1);
        Intent intent = new Intent().setComponent(
                new ComponentName(mHostContext.getPackageName(), getPluginProcessServiceName()));
        // BIND_AUTO_CREATE starts the service if needed; the connection callbacks arrive on the
        // main thread, so waiting on the latch from the main thread would hold up the very
        // callback it waits for and end in the timeout.
        boolean bound = mHostContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mPluginProcessService = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the binder makes the next loadPlugin bind again rather than use a dead
                // one.
                mPluginProcessService = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService returning false means no callback will come, so failing now avoids waiting
        // out the timeout.
        if (!bound) {
            throw new IllegalStateException("cannot bind " + getPluginProcessServiceName());
        }
        // await returns false when ten seconds pass without a connection.
        if (!connected.await(BIND_TIME_OUT_SECONDS, TimeUnit.SECONDS)) {
            throw new TimeoutException("no connection to " + getPluginProcessServiceName());
        }
        return mPluginProcessService;
    }

    /**
     * Closes the enter: marks it complete, records failure as the inverse of success, cancels the
     * pending timeout and logs the report at once.
     */
    public void onEnterComplete(TraceObject traceObject, boolean success) {
        EnterReport report = EnterReport.fromTraceObject(traceObject);
        report.enterEndTime = EnterReport.currentTime();
        report.enterComplete = true;
        report.enterFailed = !success;
        mMainHandler.removeCallbacksAndMessages(report);
        report(report);
    }

    /**
     * Logs the fields that are filled in, flags as "1" or "0".
     */
    private static void report(EnterReport report) {
        // Walks EnterReport's public fields by reflection. Booleans become the strings from
        // failedToString, so they are always written; null values and Long zeros are left out, so
        // unset times or ids drop from the line. For example a completed enter gives
        // enterComplete=1 enterFailed=0.
        StringBuilder line = new StringBuilder("enter report:");
        for (Field field : EnterReport.class.getFields()) {
            try {
                Object value = field.get(report);
                if (value instanceof Boolean) {
                    value = EnterReport.failedToString((Boolean) value);
                }
                if (value != null && !Long.valueOf(0).equals(value)) {
                    line.append(' ').append(field.getName()).append('=').append(value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        LogUtil.i(TAG, line.toString());
    }

    /**
     * Fails with NotFoundException for an unknown uuid, as in "no plugin u2 installed", or for a
     * part key the config did not list, as in "no part other in plugin u1".
     */
    @Override
    public InstalledApk getPlugin(String uuid, String partKey) throws NotFoundException, FailedException {
        InstalledPlugin.Part part = installedPlugin(uuid).plugins.get(partKey);
        if (part == null) {
            throw new NotFoundException("no part " + partKey + " in plugin " + uuid);
        }
        return installedApk(part);
    }

    @Override
    public InstalledApk getPluginLoader(String uuid) throws NotFoundException, FailedException {
        // The loader and runtime come from the same installed plugin entry as the parts.
        return installedApk(installedPlugin(uuid).pluginLoaderFile);
    }

    @Override
    public InstalledApk getRuntime(String uuid) throws NotFoundException, FailedException {
        return installedApk(installedPlugin(uuid).runtimeFile);
    }

    private InstalledPlugin installedPlugin(String uuid) throws NotFoundException {
        InstalledPlugin installedPlugin = mInstalledPlugins.get(uuid);
        if (installedPlugin == null) {
            throw new NotFoundException("no plugin " + uuid + " installed");
        }
        return installedPlugin;
    }

    /**
     * The apk is checked at request time, so a file deleted after install gives FailedException
     * "<path> is not on disk" rather than a path to nothing; the odex path is null when installed
     * without odex.
     */
    private static InstalledApk installedApk(InstalledPlugin.Part part) throws FailedException {
        if (!part.pluginFile.isFile()) {
            throw new FailedException(part.pluginFile + " is not on disk");
        }
        return new InstalledApk(part.pluginFile.getAbsolutePath(),
                part.oDexDir == null ? null : part.oDexDir.getAbsolutePath(), null);
    }
}
