/*
 * Adapts a PluginServiceConnection to a raw Binder so another process can deliver service
 * connection events over IPC. onTransact decodes each transaction by code and forwards it to the
 * wrapped connection. Code 1 reports a connection and also watches the delivered service binder
 * for death, code 2 reports a disconnection, and any other code goes to the base Binder.
 */
package com.tencent.shadow.dynamic.manager;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tencent.shadow.dynamic.loader.PluginServiceConnection;

public class PluginServiceConnectionBinder extends Binder {

    /**
     * Every decoded event is delivered to this callback on whatever thread runs onTransact.
     */
    private final PluginServiceConnection mPsc;

    public PluginServiceConnectionBinder(PluginServiceConnection psc) {
        mPsc = psc;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(PluginServiceConnection.DESCRIPTOR);
                return true;
            case 1:
                data.enforceInterface(PluginServiceConnection.DESCRIPTOR);
                ComponentName name = null;
                // A leading int says whether a ComponentName follows: 0 means the name is null,
                // and any other value means the parcelled name comes next.
                if (0 != data.readInt()) {
                    name = ComponentName.CREATOR.createFromParcel(data);
                }
                IBinder service = data.readStrongBinder();
                mPsc.onServiceConnected(name, service);
                // Copied into a final local because the anonymous DeathRecipient can only capture
                // effectively final variables, and name is reassigned above.
                final ComponentName finalName = name;
                // If the service's process dies later, the connection gets a disconnect with the
                // same name even though no code 2 transaction arrives.
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        mPsc.onServiceDisconnected(finalName);

                    }
                }, 0);
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface(PluginServiceConnection.DESCRIPTOR);
                ComponentName disconnectedName = null;
                if (0 != data.readInt()) {
                    disconnectedName = ComponentName.CREATOR.createFromParcel(data);
                }
                mPsc.onServiceDisconnected(disconnectedName);
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

}
