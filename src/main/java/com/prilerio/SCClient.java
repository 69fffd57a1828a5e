/*
 * Singleton facade over a native library "sc", with a ConnectionTracker for Java-side bookkeeping.
 * initInstance must run before getInstance, and init before queryState can reach native code.
 * start registers a port and calls ScStart, stop removes the port from the pending list and calls
 * ScStop, and release clears the tracker and calls ScUnInit. Native code reports events through
 * onScEvent, which updates the tracker and notifies the listener on the handler's thread after a
 * short delay.
 */
package com.prilerio;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Keep;

import com.sellalix.soptohttp.R;
import com.sellalix.soptohttp.SopConfig;

public class SCClient {
    private static final String TAG = "SCClient";
    //单例模式:volatile
    private static volatile SCClient instance;
    /**
     * Handler() binds to the Looper of the thread that runs the constructor, so delayed events run
     * on that thread.
     */
    private final Handler handler = new Handler();
    public final ConnectionTracker tracker = new ConnectionTracker();
    public volatile EventListener listener = null;

    static {
        // Runs when the class is first initialised, before any native method can be called.
        System.loadLibrary("sc");
    }

    private SCClient() {
    }

    public static String getErrorString(Context context, int errorCode) {
        String errorString="";

        // Codes not listed here return the empty string.
        switch (errorCode) {
            case 144:
                errorString = context.getString(R.string.ERRSTR_FATALERR);
                break;
            case 146:
                errorString = context.getString(R.string.ERRSTR_OPEN_STREAM_TIMEOUT);
                break;
            case 147:
                errorString = context.getString(R.string.ERRSTR_NO_BUFFER);
                break;
            case 148:
                errorString = context.getString(R.string.ERRSTR_NO_PEERS);
                break;
            case 149:
                errorString = context.getString(R.string.ERRSTR_TIME);
                break;
            case 150:
                errorString = context.getString(R.string.ERRSTR_NO_MEM);
                break;
            case 151:
                errorString = context.getString(R.string.ERRSTR_NEED_AUTHENTICATION);
                break;
            case 152:
                errorString = context.getString(R.string.ERRSTR_SO_QUIT);
                break;
            case 153:
                errorString = context.getString(R.string.ERRSTR_SOCKET);
                break;
            case 154:
                errorString = context.getString(R.string.ERRSTR_SERVICE_UNAVAILABLE);
                break;
            case 155:
                errorString = context.getString(R.string.ERRSTR_BIND);
                break;
            case 156:
                errorString = context.getString(R.string.ERRSTR_DNS);
                break;
            case 157:
                errorString = context.getString(R.string.ERRSTR_ENGINE_CLOSED);
                break;
            case 2:
                errorString = context.getString(R.string.ERRSTR_SC_QUIT);
                break;
        }
        return errorString;
    }
    @Keep
    public static SCClient getInstance() {
        if (instance == null) {
            // initInstance must be called first.
            throw new RuntimeException("This singleton (4) must be initialised before anything else");
        } else {
            return instance;
        }
    }
    @Keep
    public static void initInstance() {
        // A second call keeps the existing instance.
        if (instance == null) {
            instance = new SCClient();
            return;
        }
    }
    @Keep
    protected native void ScInit(SopConfig config);
    @Keep
    protected native int ScStart(String host, int toPort, int port, String bindIp);
    @Keep
    protected native int ScState(int port, int flags);
    @Keep
    protected native int ScStop(int port);
    @Keep
    protected native void ScUnInit();
    public final int getState(int port) {
        return tracker.getState(port);
    }

    /**
     * 调用{Jni}ScStart启动端口服务
     * @param host 远程端地址
     * @param toPort 远程端口号
     * @param port 本地服务端口号
     * @param bindIp 绑定地址
     * @return 服务端Id
     */
    public final synchronized int start(String host, int toPort, int port, String bindIp) {
        int serviceId = 0;
        // Zero ports return 0 without touching the tracker or native code.
        if (toPort == 0 || port == 0) {
            return serviceId;
        }
        try{
            //记录端口
            tracker.register(port);
            //开启服务端
            serviceId = this.ScStart(host, toPort, port, bindIp);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Drops the port from both tracker collections when ScStart throws.
            tracker.unregister(port);
        }

        return serviceId;
    }

    public final void pause(){
        tracker.setPaused(true);
    }
    /**
     * 初始化服务
     * @param config {@link SopConfig}
     */
    public final synchronized void init(SopConfig config) {
        // The started flag is set before ScInit runs, so it stays true even if ScInit throws.
        if (tracker.isStarted()) {
            //已经初始化了
            return;
        }
        else{
            //标记初始化
            tracker.setStarted(true);
        }
        try {
            this.ScInit(config);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取端口状态
     * @param port 端口号
     * @return 端口状态
     */
    public final synchronized int queryState(int port) {
        int state = -1;
        // Native state is queried only for a port whose tracked state is 1, that is still pending
        // and after init; for example, a port already ended by a state-2 event has no record, so
        // getState gives -1 and this returns -1.
        if (getState(port) != 1) {
            return state;
        }
        if (!tracker.isRegistered(port)){
            return state;
        }
        if(!tracker.isStarted()){
            return state;
        }
        //jni获取端口状态
        try {
            state = this.ScState(port, 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return state;
    }

    public final void resume(){
        tracker.setPaused(false);
    }
    /**
     * 停止端口服务
     * @param port 端口号
     */
    public final synchronized int stop(int port) {
        // An unknown or nonpositive port returns 0 without a native call; its states entry stays
        // until a state-2 event unregisters it.
        if (!tracker.removeId(port)) {
            return 0;
        }
        int retVal = -1;

        try {
            retVal = this.ScStop(port);
            // Holds this object's monitor for 200 ms after ScStop, so other synchronized calls
            // wait.
            Thread.sleep(200L);
        } catch (Exception e) {
            e.printStackTrace();
            retVal = -1;
        }
        return retVal;
    }

    public final synchronized void release() {
        if (!tracker.isStarted()) {
            return;
        }

        // Tracker state is cleared before ScUnInit, so the tracker is empty even if ScUnInit
        // throws.
        tracker.setStarted(false);
        tracker.reset();

        try {
            this.ScUnInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
    //供JNI调用
    @Keep
    protected void onScEvent(final int id, final int state) {
        //发送0.1s的延迟消息
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // State 2 is never stored; other states are stored only for ports that still have
                // a record.
                if (state != 2) {
                    tracker.setState(id, state);
                }

                if (listener != null) {
                    listener.onEvent(id, state);
                }
                //状态为2时，从队列中移除Id
                if (state == 2) {
                    tracker.unregister(id);
                }

            }
        }, 100L);
    }

    /**
     * Receives the native id and state for each event, on the handler's thread.
     */
    public interface EventListener {
        void onEvent(int id, int state);
    }

}
