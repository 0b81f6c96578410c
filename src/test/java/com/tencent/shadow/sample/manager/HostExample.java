/*
 * Runs a full host-side enter under Robolectric: the plugin process service is set up in the same
 * process and handed to bindService, the manager enters, and the main looper is driven until a
 * caller-given condition holds. Every callback the host gets is printed and appended to told,
 * which SamplePluginManagerTest reads; the enter test itself takes its inputs from system
 * properties.
 */
package com.tencent.shadow.sample.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.tencent.qqmusiclite.plugin.PluginManager;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.raft.dynamic.host.MainPluginProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a start: enters the plugin whose zip is in the folder that -Dres.server.dir
 * names (see the README), then prints the saved plugin_version.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * What the host is told, in order.
     */
    final List<String> told = new CopyOnWriteArrayList<>();

    /**
     * The same application serves the manager and the reads of lite_shadow_config afterwards.
     */
    final Application app = RuntimeEnvironment.getApplication();

    private final SamplePluginManager manager = new SamplePluginManager(app);

    /**
     * Callbacks may come on threads other than the test's, hence the copy-on-write list, which the
     * wait loop may read while callbacks add to it.
     */
    private void tell(String what) {
        System.out.println("host: " + what);
        told.add(what);
    }

    @Test
    public void enter() throws InterruptedException {
        // Sends the logs of the manager and the service to standard output as well.
        ShadowLog.stream = System.out;
        Bundle bundle = new Bundle();
        // enable_res_download and plugin_res_id come from -D properties and from_id defaults to
        // 1001; the enter is done once the host hears complete or download failed.
        bundle.putBoolean("enable_res_download", Boolean.getBoolean("enable_res_download"));
        bundle.putString("plugin_res_id", System.getProperty("plugin_res_id"));
        enter(Long.getLong("from_id", 1001), bundle,
                () -> told.contains("complete") || told.contains("download failed"));
        tell("plugin_version = " + app.getSharedPreferences("lite_shadow_config", 0).getString("plugin_version", null));
    }

    /**
     * Gives bindService the plugin process, enters, and runs the main looper until done or a
     * minute has passed.
     */
    void enter(long fromId, Bundle bundle, BooleanSupplier done) throws InterruptedException {
        // bindService for MainPluginProcessService now connects to the binder of an in-process
        // instance, so loadPlugin reaches a real service without a second process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainPluginProcessService.class),
                Robolectric.setupService(MainPluginProcessService.class).onBind(null));
        // Download failure and progress reach the host through PluginManager.INSTANCE rather than
        // the EnterCallback.
        PluginManager.INSTANCE.setMOnDownloadFailedListener(new PluginManager.OnDownloadPluginFailedListener() {
            @Override
            public void onDownloadFailed() {
                tell("download failed");
            }

            @Override
            public void onDownloadProgress(int progress) {
                tell("progress " + progress);
            }
        });
        manager.enter(app, fromId, bundle, new EnterCallback() {
            @Override
            public void onShowLoadingView(View view) {
                // The loading view is expected on the main thread; any other thread shows up in
                // the told text.
                tell("show " + view.getClass().getSimpleName()
                        + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
            }

            @Override
            public void onCloseLoadingView() {
                tell("close");
            }

            @Override
            public void onEnterComplete() {
                tell("complete");
            }
        });
        // Each turn runs the tasks queued on the main looper, such as service connection callbacks
        // and report timeouts, then sleeps 10 ms so background work can go on; after 60 seconds it
        // stops even if done is still false.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
