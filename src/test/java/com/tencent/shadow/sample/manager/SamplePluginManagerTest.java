/*
 * Drives whole enters through HostExample against a temporary folder that serves as the resource
 * server, then checks what the host was told, the version saved in lite_shadow_config, and the
 * logs of SamplePluginManager, PluginTechReport and RaftShadowPluginManager. The cases cover a
 * first and a cached enter, an unknown from id, a download with only a local copy, a part the zip
 * lacks, and a zip version that saves nothing.
 */
package com.tencent.shadow.sample.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.tencent.component.utils.LogUtil;
import com.tencent.qqmusiclite.api.plugin.PluginResService;
import com.tencent.qqmusiclite.plugin.PluginManager;
import com.tencent.qqmusiclite.plugin.PluginTechReport;
import com.tencent.shadow.raft.dynamic.host.MainPluginProcessService;
import com.tencent.shadow.raft.dynamic.impl.ManagerWhiteList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SamplePluginManagerTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private final HostExample host = new HostExample();

    /**
     * Writes a plugin zip whose config.json names a runtime, a loader and one part.
     */
    public static File writePluginZip(File dir, String name, String partKey) throws IOException {
        File zip = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // config.json gives UUID u1, runtime.apk, loader.apk and plugin.apk under partKey;
            // each apk entry holds just its own name as text.
            String config = "{\"UUID\": \"u1\", \"runtime\": {\"file\": \"runtime.apk\"},"
                    + " \"pluginLoader\": {\"file\": \"loader.apk\"},"
                    + " \"plugins\": [{\"partKey\": \"" + partKey + "\", \"file\": \"plugin.apk\"}]}";
            for (String entry : new String[]{"config.json", "runtime.apk", "loader.apk", "plugin.apk"}) {
                out.putNextEntry(new ZipEntry(entry));
                out.write((entry.equals("config.json") ? config : entry).getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private void enter(String zipName, String partKey, boolean enableResDownload, String until) throws Exception {
        // The zip name gives the version the service sees: demo_12.res is resource demo at version
        // 12, matching the plugin_res_id below.
        System.setProperty(PluginResService.SERVER_DIR_PROPERTY, server.getRoot().getPath());
        writePluginZip(server.getRoot(), zipName, partKey);
        Bundle bundle = new Bundle();
        bundle.putString("plugin_res_id", "demo");
        bundle.putBoolean("enable_res_download", enableResDownload);
        // Done when the host was told until or SamplePluginManager logged a line containing it.
        host.enter(1001, bundle, () -> host.told.contains(until) || countLogs("SamplePluginManager", until) > 0);
    }

    private static long countLogs(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(part)).count();
    }

    private String savedVersion() {
        return host.app.getSharedPreferences("lite_shadow_config", 0).getString("plugin_version", null);
    }

    @Test
    public void enterDownloadsInstallsLoadsAndSavesTheVersion() throws Exception {
        enter("demo_12.res", "demo-plugin", true, "complete");

        List<String> told = host.told;
        // Download progress reaches 100 right before the loading view is shown, and show, close
        // and complete end the list.
        assertEquals("progress 100", told.get(told.indexOf("show FrameLayout") - 1));
        assertEquals(Arrays.asList("show FrameLayout", "close", "complete"), told.subList(told.size() - 3, told.size()));
        // The saved version 12 comes from the zip name demo_12.res.
        assertEquals("12", savedVersion());
        // The first enter copies the zip from the server folder, so it is not from cache.
        assertEquals(1, countLogs("PluginTechReport", "event=download_plugin_zip_success tryTime=1 loadFromCached=false"));
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("RaftShadowPluginManager");
        String report = reports.get(reports.size() - 1).msg;
        assertTrue(report, report.startsWith("enter report: fromId=1001 partKey=demo-plugin"));
        assertTrue(report, report.contains("pluginResId=demo pluginResAppId=YOUR_APP_ID shiplyResVersion=12"));
        assertTrue(report, report.contains("enterComplete=1 enterFailed=0 loadResourceResult=0"));

        host.told.clear();
        // The second enter finds the copy the first left in the app's files, so the fetch reports
        // a local hit; logs are not cleared, so the load start now counts 2.
        enter("demo_12.res", "demo-plugin", true, "complete");
        assertEquals(1, countLogs("PluginTechReport", "event=download_plugin_zip_success tryTime=1 loadFromCached=true"));
        assertEquals(2, countLogs("PluginTechReport", "event=start_load_plugin_apk tryTime=1 "));
    }

    @Test(expected = IllegalArgumentException.class)
    public void enterRejectsAnUnknownFromId() throws Exception {
        // Only from id 1001 is used elsewhere; 1002 must make enter throw.
        host.enter(1002, new Bundle(), () -> true);
    }

    @Test
    public void downloadOnlyFromTheLocalCopyFailsAfterTheRetries() throws Exception {
        // With download off the fetch looks only at the app's local copy, which a fresh test
        // lacks, so every try fails: eleven retry logs, and the host hears only download failed,
        // with no progress and no loading view.
        enter("demo_12.res", "demo-plugin", false, "download failed");

        assertEquals(Arrays.asList("download failed"), host.told);
        assertEquals(11, countLogs("SamplePluginManager", "download plugin failed retry"));
    }

    @Test
    public void loadOfAMissingPartIsRetriedAndNeverCompletes() throws Exception {
        // The zip lists only other-plugin, not the part the manager loads (demo-plugin in the
        // first test's report), so getPlugin answers NotFoundException on each of eleven tries;
        // each try is its own enter report failed at loadPlugin, shows the loading view once, and
        // the run ends on close with no version saved.
        enter("demo_12.res", "other-plugin", true, "load plugin apk failed,try time max");

        assertEquals(11, countLogs("PluginTechReport", "event=start_load_plugin_apk"));
        assertEquals(11, countLogs("RaftShadowPluginManager", "enterFailed=1"));
        assertEquals(11, countLogs("RaftShadowPluginManager", "loadPluginFailed=1"));
        assertFalse(host.told.contains("complete"));
        assertEquals(11, Collections.frequency(host.told, "show FrameLayout"));
        assertEquals("close", host.told.get(host.told.size() - 1));
        assertNull(savedVersion());
    }

    @Test
    public void aZipWithoutVersionSavesNone() throws Exception {
        // The version read from demo_beta.res is beta; the enter still completes but no
        // plugin_version is saved.
        enter("demo_beta.res", "demo-plugin", true, "complete");

        assertTrue(host.told.contains("complete"));
        assertNull(savedVersion());
    }

    @Test
    public void hostStandInsThatTheManagerCallsAreWhiteListed() {
        List<String> whiteList = Arrays.asList(ManagerWhiteList.sWhiteList);
        for (Class<?> standIn : new Class<?>[]{LogUtil.class, PluginManager.class, PluginTechReport.class,
                PluginResService.class, MainPluginProcessService.class}) {
            // Checked by package, so a listed class moved to a package outside the white list
            // fails here.
            assertTrue(standIn.getName(), whiteList.contains(standIn.getPackage().getName()));
        }
    }
}
