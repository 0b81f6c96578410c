/*
 * Holds a constant list of package names as an interface field, which makes it implicitly public
 * static final, so code can read it without any instance.
 */
package com.tencent.shadow.raft.dynamic.impl;

/**
 * 负责控制manager加载类的范围。 只有这里面的类会被加载，其他类加载请求一律返回异常或null。
 */
public interface ManagerWhiteList {
    /**
     * Some packages are listed twice, once bare and once with a trailing .** form.
     */
    String[] sWhiteList = {
            // ship model
            "com.tencent.rdelivery.reshub.model",


            // bridge
            "com.tencent.qqmusiclite.plugin",
            "com.tencent.qqmusiclite.plugin.**",
            "com.tencent.qqmusiclite.api.plugin",
            "com.tencent.qqmusiclite.api.plugin.**",

            // api helper
            "com.tencent.qqmusiclite",

            // log
            "com.tencent.qqmusic.innovation.common.logging",

            // utils
            "com.tencent.component.utils",

            // HL本身要加载的类！
            "com.tencent.shadow.raft.dynamic.host",

    };
}
