package com.tencent.shadow.dynamic.manager;

import com.tencent.shadow.core.common.InstalledApk;
import com.tencent.shadow.dynamic.host.FailedException;
import com.tencent.shadow.dynamic.host.NotFoundException;

/**
 * The installed apks that the plugin process asks the manager for through UuidManagerBinder.
 */
public interface UuidManagerImpl {
    /**
     * RaftShadowPluginManager throws NotFoundException for an unknown uuid or partKey, and
     * FailedException once the apk file is gone.
     */
    InstalledApk getPlugin(String uuid, String partKey) throws NotFoundException, FailedException;

    InstalledApk getPluginLoader(String uuid) throws NotFoundException, FailedException;

    InstalledApk getRuntime(String uuid) throws NotFoundException, FailedException;
}
