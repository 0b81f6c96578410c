package com.tencent.shadow.raft.dynamic.manager;

/**
 * What an enter is traced by: the manager fills it in step by step, and EnterReport is the one
 * kind it creates.
 */
public interface TraceObject {
}
