package com.tencent.qqmusiclite.api.plugin;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

/**
 * Stand-in for the host's resource delivery service, bridged to the manager. Its server is the
 * folder that the system property "res.server.dir" names, holding "resId_version.res" files; the
 * newest version of a resource is copied into the app's files dir, where it then counts as the
 * local copy.
 */
public class PluginResService {

    public static final String SERVER_DIR_PROPERTY = "res.server.dir";

    public static final int RESULT_OK = 0;

    public static final int RESULT_NOT_FOUND = 1;

    public static final int RESULT_IO_ERROR = 2;

    /**
     * Longer versions are newer, so numbers compare as numbers.
     */
    private static final Comparator<String> VERSION_ORDER =
            Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder());

    public interface Listener {
        void onProgress(int percent);

        void onComplete(String localPath, String version, boolean fromLocal);

        void onFail(int code, String message);
    }

    /**
     * Answers the newest version of resId: from the server when download is allowed, else the
     * local copy alone.
     */
    public static void fetch(Context context, String resId, boolean allowDownload, Listener listener) {
        File localDir = new File(context.getFilesDir(), "res");
        String serverDir = System.getProperty(SERVER_DIR_PROPERTY);
        File from = allowDownload && serverDir != null ? new File(serverDir) : localDir;
        String version = newestVersion(from, resId);
        if (version == null) {
            listener.onFail(RESULT_NOT_FOUND, resId + " not found in " + from);
            return;
        }
        String name = resId + "_" + version + ".res";
        File local = new File(localDir, name);
        if (local.isFile()) {
            listener.onComplete(local.getAbsolutePath(), version, true);
            return;
        }
        try {
            copy(new File(from, name), local, listener);
        } catch (IOException e) {
            local.delete();
            listener.onFail(RESULT_IO_ERROR, e.toString());
            return;
        }
        listener.onComplete(local.getAbsolutePath(), version, false);
    }

    private static String newestVersion(File dir, String resId) {
        String newest = null;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(resId + "_") && name.endsWith(".res")) {
                String version = name.substring(resId.length() + 1, name.length() - 4);
                if (newest == null || VERSION_ORDER.compare(version, newest) > 0) {
                    newest = version;
                }
            }
        }
        return newest;
    }

    private static void copy(File from, File to, Listener listener) throws IOException {
        to.getParentFile().mkdirs();
        long total = Math.max(from.length(), 1);
        long done = 0;
        int reported = -1;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                int percent = (int) (done * 100 / total);
                if (percent != reported) {
                    reported = percent;
                    listener.onProgress(percent);
                }
            }
        }
    }
}
