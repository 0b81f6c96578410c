/*
 * Serves UuidManager lookups over Binder by decoding each transaction, calling the matching method
 * on the wrapped UuidManagerImpl, and encoding the result into the reply. Codes 1, 2 and 3 fetch a
 * plugin part, the plugin loader and the runtime as InstalledApk values, and all three share one
 * reply layout. Replies start with their own status int instead of writeNoException, so the caller
 * must read them with this same layout.
 */
package com.tencent.shadow.dynamic.manager;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.dynamic.host.FailedException;
import com.tencent.shadow.dynamic.host.NotFoundException;
import com.tencent.shadow.dynamic.host.UuidManager;

public class UuidManagerBinder extends Binder {
    private final UuidManagerImpl mUuidManager;

    public UuidManagerBinder(UuidManagerImpl uuidManager) {
        mUuidManager = uuidManager;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Unknown codes return false here instead of reaching the base Binder, so they are
        // reported as unhandled.
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(UuidManager.DESCRIPTOR);
                return true;
            case 1: {
                // Throws a SecurityException when the caller's interface token does not match
                // UuidManager.DESCRIPTOR, before any argument is read.
                data.enforceInterface(UuidManager.DESCRIPTOR);
                // Arguments are read in the order the caller wrote them: uuid first, then partKey.
                String uuid = data.readString();
                String partKey = data.readString();
                try {
                    InstalledApk installedApk = mUuidManager.getPlugin(uuid, partKey);
                    // Status 0 means success and is followed by a presence flag, so a found apk
                    // gives 0, 1, apk and a null result gives 0, 0. The failure statuses are 2 for
                    // NotFoundException and 1 for FailedException, each followed by the parcelled
                    // exception.
                    reply.writeInt(0);
                    if (installedApk != null) {
                        reply.writeInt(1);
                        installedApk.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                } catch (NotFoundException e) {
                    reply.writeInt(2);
                    e.writeToParcel(reply, 0);
                } catch (FailedException e) {
                    reply.writeInt(1);
                    e.writeToParcel(reply, 0);
                }
                return true;
            }
            case 2: {
                data.enforceInterface(UuidManager.DESCRIPTOR);
                String uuid = data.readString();
                try {
                    InstalledApk installedApk = mUuidManager.getPluginLoader(uuid);
                    reply.writeInt(0);
                    if (installedApk != null) {
                        reply.writeInt(1);
                        installedApk.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                } catch (NotFoundException e) {
                    reply.writeInt(2);
                    e.writeToParcel(reply, 0);
                } catch (FailedException e) {
                    reply.writeInt(1);
                    e.writeToParcel(reply, 0);
                }
                return true;
            }
            case 3: {
                data.enforceInterface(UuidManager.DESCRIPTOR);
                String uuid = data.readString();
                try {
                    InstalledApk installedApk = mUuidManager.getRuntime(uuid);
                    reply.writeInt(0);
                    if (installedApk != null) {
                        reply.writeInt(1);
                        installedApk.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                } catch (NotFoundException e) {
                    reply.writeInt(2);
                    e.writeToParcel(reply, 0);
                } catch (FailedException e) {
                    reply.writeInt(1);
                    e.writeToParcel(reply, 0);
                }
                return true;
            }
            default:
                return false;
        }
    }

}
