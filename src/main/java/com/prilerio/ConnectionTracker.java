/*
 * Keeps two views of local service ports plus server and run flags, every method synchronized on
 * the instance. pendingIds lists ports that are registered and not yet removed, while states maps
 * each recorded port to its last known state. register adds a port to both, removeId drops it only
 * from the list, and unregister drops it from both, so a port can stay in states after removeId.
 * setState updates only ports that already have a record, and getState returns -1 for ports with
 * none.
 */
package com.prilerio;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class ConnectionTracker {
    private final List<Integer> pendingIds;
    private final SparseIntArray states;
    private volatile String host;
    private volatile int port;
    private volatile int mode;
    private volatile boolean started;
    private volatile boolean paused ;
    private static final String TAG = "a";

    ConnectionTracker() {
        pendingIds = new ArrayList<Integer>();
        this.states = new SparseIntArray();
        this.host = null;
        this.port = 0;
        this.mode = 0;
        //初始化标记
        this.started = false;
        //暂停服务标记
        this.paused = false;
    }
    //查询是否记录了port端状态
    private synchronized boolean hasState(int port) {
        return this.states.indexOfKey(port) >= 0;
    }
    //清空所有port记录
    public final synchronized void reset() {
        pendingIds.clear();
        states.clear();
    }
    //添加port端记录
    final synchronized void register(int port) {
        // Zero or negative ports are ignored here and in setState, unregister and removeId.
        if (port <= 0) {
            return;
        }
        // The list check keeps duplicates out, but the state is reset to 0 even for a port already
        // registered.
        if (!isRegistered(port)) {
            pendingIds.add(port);
        }

        states.put(port, 0);
    }
    //已记录的port端才更新状态
    final synchronized void setState(int port, int state) {
        if (port <= 0) {
            return;
        }
        // Unknown ports are dropped silently, so a state reported after unregister does not bring
        // a record back.
        if (hasState(port)) {
            states.put(port, state);
            return;
        }
    }
    //配置服务器信息
    public final synchronized void configure(String host, int port, int mode) {
        this.host = host;
        this.port = port;
        this.mode = mode;
    }
    final synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }
    //移除port端记录
    final synchronized void unregister(int port) {
        if (port <= 0) {
            return;
        }
        // The Object cast makes List.remove(Object) remove the port value; without it remove(int)
        // would treat the port as an index.
        pendingIds.remove((Object) port);
        states.delete(port);
    }

    final synchronized void setStarted(boolean started) {
        this.started = started;
    }

    public final synchronized boolean isPaused() {
        return this.paused;
    }

    public final synchronized boolean isStarted() {
        return this.started;
    }

    final synchronized boolean removeId(int port) {
        if (port <= 0) {
            return false;
        }
        // Leaves the states entry in place, so getState can still return its old value.
        return pendingIds.remove((Object) port);
    }

    public final synchronized boolean hasStates() {
        return states.size() > 0;
    }

    final synchronized boolean isRegistered(int port) {
        return pendingIds.contains(port);
    }
    //查看port端状态
    final synchronized int getState(int port) {
        // -1 marks a port with no state record.
        if (!hasState(port)) {
            return -1;
        }
        return states.get(port);
    }
}
