/*
 * Robolectric tests that drive the two binders with hand-written parcels. call writes the
 * interface token and string arguments, transacts and hands back the reply, which the tests read
 * field by field. From the replies, codes 1, 2 and 3 of UuidManagerBinder answer getPlugin,
 * getPluginLoader and getRuntime, and a reply starts with 0 for a result, 2 for NotFoundException
 * and 1 for FailedException. A third test checks the string NativeLib returns.
 */
package com.tencent.shadow.dynamic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.lordaren.karaoke.hippy.shadow_plugin_manager.NativeLib;
import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.dynamic.host.NotFoundException;
import com.tencent.shadow.dynamic.host.UuidManager;
import com.tencent.shadow.dynamic.loader.PluginServiceConnection;
import com.tencent.shadow.raft.dynamic.manager.EnterReport;
import com.tencent.shadow.sample.manager.SamplePluginManager;
import com.tencent.shadow.sample.manager.SamplePluginManagerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The reply is returned unread and not recycled, so the caller reads it from the start.
     */
    private static Parcel call(Binder binder, int code, String descriptor, String... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (String arg : args) {
            data.writeString(arg);
        }
        binder.transact(code, data, reply, 0);
        return reply;
    }

    /**
     * Reads a success reply: the leading 0, then a 1 ahead of the InstalledApk, and keeps only the
     * file name of its apk path, for example runtime.apk from a path ending in
     * demo_3.res/runtime.apk.
     */
    private static String apkName(Parcel reply) {
        assertEquals(0, reply.readInt());
        assertEquals(1, reply.readInt());
        String path = InstalledApk.CREATOR.createFromParcel(reply).apkFilePath;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Test
    public void uuidManagerBinderAnswersTheInstalledApks() throws Exception {
        SamplePluginManager manager = new SamplePluginManager(RuntimeEnvironment.getApplication());
        // Installs for real, with odex, from a zip whose config gives UUID u1 and the one part
        // demo-plugin, so the binder has entries to answer from.
        InstalledPlugin plugin = manager.installPlugin(SamplePluginManagerTest.writePluginZip(
                folder.getRoot(), "demo_3.res", "demo-plugin").getPath(), null, true, new EnterReport());
        UuidManagerBinder binder = new UuidManagerBinder(manager);

        assertEquals("runtime.apk", apkName(call(binder, 3, UuidManager.DESCRIPTOR, "u1")));
        assertEquals("loader.apk", apkName(call(binder, 2, UuidManager.DESCRIPTOR, "u1")));
        assertEquals("plugin.apk", apkName(call(binder, 1, UuidManager.DESCRIPTOR, "u1", "demo-plugin")));

        // An unknown part key yields code 2 followed by the NotFoundException, which is rebuilt
        // from the rest of the reply.
        Parcel unknownPart = call(binder, 1, UuidManager.DESCRIPTOR, "u1", "other");
        assertEquals(2, unknownPart.readInt());
        assertEquals("no part other in plugin u1", new NotFoundException(unknownPart).getMessage());
        // An unknown UUID also gives 2, and its message string follows directly.
        Parcel unknownUuid = call(binder, 3, UuidManager.DESCRIPTOR, "u2");
        assertEquals(2, unknownUuid.readInt());
        assertEquals("no plugin u2 installed", unknownUuid.readString());

        // Deleting the runtime apk after install turns code 3 into a FailedException, reply code
        // 1, because installedApk checks the file at request time.
        assertTrue(plugin.runtimeFile.pluginFile.delete());
        Parcel gone = call(binder, 3, UuidManager.DESCRIPTOR, "u1");
        assertEquals(1, gone.readInt());
        assertEquals(plugin.runtimeFile.pluginFile + " is not on disk", gone.readString());
    }

    @Test
    public void pluginServiceConnectionBinderRelaysConnectAndDisconnect() throws RemoteException {
        List<Object> calls = new ArrayList<>();
        PluginServiceConnectionBinder binder = new PluginServiceConnectionBinder(new PluginServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                calls.addAll(Arrays.asList("connected", name, service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                calls.addAll(Arrays.asList("disconnected", name));
            }
        });
        ComponentName name = new ComponentName("com.example", "com.example.PluginService");
        IBinder service = new Binder();

        // Code 1 is sent twice: a leading 1 is followed by the ComponentName, a leading 0 by none,
        // which the callback receives as a null name; the service binder follows in both.
        for (int leading : new int[]{1, 0}) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(PluginServiceConnection.DESCRIPTOR);
            data.writeInt(leading);
            if (leading == 1) {
                name.writeToParcel(data, 0);
            }
            data.writeStrongBinder(service);
            binder.transact(1, data, Parcel.obtain(), 0);
        }
        // Code 2 carries only the name, with a leading 1, and relays it to onServiceDisconnected.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(PluginServiceConnection.DESCRIPTOR);
        data.writeInt(1);
        name.writeToParcel(data, 0);
        binder.transact(2, data, Parcel.obtain(), 0);

        // The calls arrive in order, each with the name and binder that were written.
        assertEquals(Arrays.asList("connected", name, service, "connected", null, service, "disconnected", name), calls);
    }

    @Test
    public void nativeLibMakesItsString() {
        // Checks the exact string the native method returns.
        assertEquals("Hello from shadow_plugin_manager", new NativeLib().stringFromJNI());
    }
}
