package com.tencent.shadow.dynamic.host;

/**
 * Stand-in for the framework's UuidManager binder interface, of which the plugin process uses the
 * descriptor.
 */
public interface UuidManager {
    String DESCRIPTOR = UuidManager.class.getName();
}
