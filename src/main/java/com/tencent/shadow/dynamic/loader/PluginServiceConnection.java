/*
 * Callbacks of a service connection on the plugin side; DESCRIPTOR, the interface's own class
 * name, is the token that heads each transaction to PluginServiceConnectionBinder.
 */
package com.tencent.shadow.dynamic.loader;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * The plugin side's ServiceConnection, told through PluginServiceConnectionBinder.
 */
public interface PluginServiceConnection {
    String DESCRIPTOR = PluginServiceConnection.class.getName();

    void onServiceConnected(ComponentName name, IBinder service);

    void onServiceDisconnected(ComponentName name);
}
