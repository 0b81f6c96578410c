package com.tencent.shadow.raft.dynamic.host;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.dynamic.host.FailedException;
import com.tencent.shadow.dynamic.host.NotFoundException;
import com.tencent.shadow.dynamic.host.UuidManager;

import java.io.File;

/**
 * Stand-in for the host's plugin process service. It does not load code: given the manager's
 * UuidManager binder, a uuid and a partKey, it asks for the runtime, the loader and the part
 * (codes 3, 2 and 1), checks that each apk is on disk, and answers any error as an exception.
 */
public class MainPluginProcessService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code != FIRST_CALL_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                IBinder uuidManager = data.readStrongBinder();
                String uuid = data.readString();
                String partKey = data.readString();
                try {
                    load(uuidManager, 3, uuid, null);
                    load(uuidManager, 2, uuid, null);
                    load(uuidManager, 1, uuid, partKey);
                    reply.writeNoException();
                } catch (Exception e) {
                    reply.writeException(new IllegalStateException(e.toString()));
                }
                return true;
            }
        };
    }

    private static void load(IBinder uuidManager, int code, String uuid, String partKey)
            throws RemoteException, FailedException, NotFoundException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(UuidManager.DESCRIPTOR);
            data.writeString(uuid);
            if (code == 1) {
                data.writeString(partKey);
            }
            uuidManager.transact(code, data, reply, 0);
            int status = reply.readInt();
            if (status == 1) {
                throw new FailedException(reply);
            } else if (status == 2) {
                throw new NotFoundException(reply);
            }
            InstalledApk apk = reply.readInt() == 0 ? null : InstalledApk.CREATOR.createFromParcel(reply);
            if (apk == null || !new File(apk.apkFilePath).isFile()) {
                throw new FailedException("no apk on disk for code " + code + " of uuid " + uuid);
            }
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
