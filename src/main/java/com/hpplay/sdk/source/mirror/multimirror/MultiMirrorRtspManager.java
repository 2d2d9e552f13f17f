/*
 * Connects a queue of RTSP mirror clients to one shared MirrorDistributor on a background thread.
 * Callers queue clients with addClients and then wake the thread by notifying on getLock(). Each
 * pass of run snapshots the queue, runs the RTSP handshake for every client in it, hands the ones
 * that succeed to the distributor and waits again. The first pass also picks the distributor's
 * port and starts it. Per-device results go to the listener when it is an
 * IConferenceMirrorListener, and release ends the loop and frees the distributor.
 */
package com.hpplay.sdk.source.mirror.multimirror;

import android.content.Context;
import android.media.projection.MediaProjection;

import com.hpplay.sdk.source.api.IConferenceMirrorListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.mirror.MirrorRtspClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiMirrorRtspManager extends Thread {
    private final String tag = "MultiMirrorRtspManager";
    /**
     * Distributor port sent to receivers in getMirrorInfo; run may move it once, before the
     * distributor starts.
     */
    public int port = 52123;
    private MirrorDistributor distributor;
    /**
     * yyyyMMddHHmmss stamp taken at construction and given to every client before it connects.
     */
    public String startTime;
    private ILelinkPlayerListener listener;
    private boolean audioEnabled;
    /**
     * Holds the last audio or record result from initClient, shared across all clients rather than
     * kept per client.
     */
    private boolean setupOk;
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Clients waiting for the next pass; a Vector, whose methods are synchronized, because
     * addClients and run use it from different threads.
     */
    private Vector<MirrorRtspClient> clients = new Vector<MirrorRtspClient>();
    /**
     * Monitor the run thread holds for a whole pass and then waits on; a notify on it starts the
     * next pass.
     */
    private Object lock = new Object();
    public boolean running = false;

    /**
     * IPs that passed initClient in the most recent non-empty batch only, since filterValidClients
     * clears it first.
     */
    private List<String> connectedDevices = new ArrayList<String>();

    /**
     * True only for the MediaProjection constructor; it gates the connected-devices callback.
     */
    private boolean hasProjection = false;

    /**
     * Callers synchronize on this object and call notify after addClients, since run sleeps in
     * wait on it and reads the queue only when woken.
     */
    public Object getLock() {
        return lock;
    }


    /**
     * Only queues the clients; nothing connects until the run thread is woken through getLock.
     */
    public void addClients(List<MirrorRtspClient> list) {
        SourceLog.debug(tag, " start add rtsp client ");

        for (int i = 0; i < list.size(); i++) {
            clients.add(list.get(i));
        }
    }

    public MirrorDistributor getDistributor() {
        return distributor;
    }

    /**
     * Forwarded to the distributor only when the queue is empty; with clients queued it does
     * nothing.
     */
    public void clearAllForRestart() {
        SourceLog.debug(tag, " clearAllForRestart ");
        if (clients.size() == 0) {
            distributor.clearAllForRestart();
        }
    }

    /**
     * 不使用 MediaProjection 的镜像
     *
     * @param listener   播放监听
     * @param audioState 是否传输声音
     */
    public MultiMirrorRtspManager(ILelinkPlayerListener listener, boolean audioState) {
        super();
        setName("MultiMirrorRtspManager");
        this.audioEnabled = audioState;
        this.listener = listener;
        hasProjection = false;
        // The distributor is created here but started only by the first pass of run.
        distributor = new MirrorDistributor(this.listener, audioState);
        updateStartTime();
    }

    private void updateStartTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        startTime = formatter.format(curDate);
    }

    /**
     * 使用 MediaProjection 录屏的镜像
     *
     * @param listener   播放监听
     * @param audioState 是否传输声音
     * @param projection 录屏用的 MediaProjection
     * @param context    上下文
     */
    public MultiMirrorRtspManager(ILelinkPlayerListener listener, boolean audioState,
                                  MediaProjection projection, Context context) {
        super();
        setName("MultiMirrorRtspManager");
        this.audioEnabled = audioState;
        this.hasProjection = true;
        this.listener = listener;
        distributor = new MirrorDistributor(this.listener, audioState, projection, context);
        updateStartTime();
    }

    public void run() {
        super.run();
        synchronized (lock) {
            // Each iteration is one pass; the loop ends when release has set released or when
            // interrupt breaks the wait.
            while (!released.get()) {
                running = true;
                // Copy of the queue, so clients added while this pass is connecting are left for
                // the next one.
                List<MirrorRtspClient> batch = new ArrayList<MirrorRtspClient>(clients);
                //distributor分发类的socket与发送线程
                if (!distributor.started) {
                    // A successful local connect means the port is taken, and it is bumped once by
                    // nextInt(10); for example 52123 plus 7 gives 52130.
                    if (isPortInUse(port)) {
                        port = port + new Random().nextInt(10);
                        SourceLog.info(tag, "port is use ,new port is :" + port);
                    }
                    // The port is fixed before filterValidClients because each handshake sends it
                    // to the receiver in getMirrorInfo.
                    distributor.setPort(port);
                    distributor.addClients(filterValidClients(batch));
                    distributor.start();

                } else {
                    SourceLog.debug(tag + "add", "-----------start exe rtsp---------");
                    // Later passes only connect the new batch and add it to the already running
                    // distributor.
                    distributor.addClients(filterValidClients(batch));
                }

                try {
                    // Only this pass's batch is removed, so each queued client is connected at most
                    // once and a client queued meanwhile waits for the next notify.
                    clients.removeAll(batch);
                    lock.wait();
                } catch (InterruptedException e) {
                    SourceLog.error(tag, e);
                    break;
                }
            }
        }
    }

    /**
     * Runs initClient on each client in order and keeps those that succeed in a new list. It
     * returns null for null or empty input and leaves connectedDevices untouched. Successful IPs
     * are reported only when there is a projection, failed IPs always, each as one list per batch.
     */
    private List<MirrorRtspClient> filterValidClients(List<MirrorRtspClient> list) {
        List<MirrorRtspClient> clients = null;
        if (list != null && list.size() > 0) {
            connectedDevices.clear();
            clients = new LinkedList<MirrorRtspClient>();
            List<String> errorList = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                if (initClient(list.get(i))) {
                    clients.add(list.get(i));
                    connectedDevices.add(list.get(i).getIp());
                } else {
                    SourceLog.warn(tag, "rtsp init error");
                    errorList.add(list.get(i).getIp());
                }
                SourceLog.warn(tag, " valid list size is :  " + clients.size());
            }
            if (hasProjection) {
                if (connectedDevices.size() > 0) {
                    notifyConnected(connectedDevices);
                }
            }
            if (errorList.size() > 0) {
                notifyConnectFailed(errorList);
            }
        }
        return clients;
    }

    private void notifyConnectFailed(List<String> errorList) {
        SourceLog.debug(tag, "start callback connect failed devs");
        if (listener != null && listener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) listener).onConnectFailedDevs(errorList);
        }
    }

    private void notifyConnected(List<String> connectedDevices) {
        SourceLog.debug(tag, "start callback connect success devs");
        if (listener != null && listener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) listener).onConnectedDevs(connectedDevices);
        }
    }

    public List<String> getConnectedDevices() {
        return connectedDevices;
    }

    /**
     * Runs connect, mirror info, optional audio setup, then record, stopping at the first failure
     * with an error callback. An exception in any step is logged and returns false, so that client
     * is counted as failed.
     */
    private boolean initClient(MirrorRtspClient client) {
        try {
            SourceLog.info(tag, "start runing");
            client.setStartTime(startTime);
            // 连接服务器
            int ret = client.connect();
            // A connect result of 0, 10 or 12 stops this client with its own error code; any other
            // value continues.
            if (ret == 0) {
                notifyError(211010, 211011, client.getIp());
                return false;
            }
            if (ret == 10) {
                notifyError(211010, 211026, client.getIp());
                return false;
            }
            if (ret == 12) {
                notifyError(211010,
                        211027, client.getIp());
                return false;
            }
            SourceLog.info(tag, "start get mirror info");
            // 获取投屏信息
            ret = client.getMirrorInfo(port);
            SourceLog.debug(tag, "VedioSetup" + setupOk);
            if (ret == 12) {
                notifyError(211000, 211015, client.getIp());
                return false;
            }
            if (ret == 0) {
                notifyError(211000, 211022, client.getIp());
                return false;
            }
            // 如果有声音
            if (audioEnabled) {
                // 声音传输通道偏好
                setupOk = client.setupAudio();
                SourceLog.debug(tag, "AudioSetup" + setupOk);
                if (!setupOk) {
                    notifyError(211020, 211022, client.getIp());
                    return false;
                }
                SourceLog.debug(tag, "start audio recoder");
            }
            // 打开投屏连接
            setupOk = client.record();
            SourceLog.debug(tag, "tRecord" + setupOk);
            if (!setupOk) {
                notifyError(211020, 211023, client.getIp());
                return false;
            }
        } catch (Exception e) {
            SourceLog.error(tag, e);
            return false;
        }

        return true;
    }

    private void notifyError(int type, int errorCode, String ip) {
        if (listener != null && listener instanceof IConferenceMirrorListener) {
            ((IConferenceMirrorListener) listener).onError(type, errorCode, ip);
        }
    }

    /**
     * True when something accepts a connection on the local port, and also true if the lookup
     * throws, so an error counts as in use.
     */
    public boolean isPortInUse(int port) {
        boolean flag = true;
        try {
            flag = isPortOpen("127.0.0.1", port);
        } catch (Exception ex) {
            SourceLog.error(tag, ex);
        }
        return flag;
    }

    /**
     * Opens and closes a TCP connection. The result is true only when connect succeeds, and a
     * connection error is logged and gives false; only an unresolvable host throws.
     */
    public boolean isPortOpen(String ip, int port)
            throws UnknownHostException {
        boolean flag = false;
        InetAddress address = InetAddress.getByName(ip);
        Socket socket = null;
        try {
            socket = new Socket(address, port);
            flag = true;
        } catch (IOException e) {
            SourceLog.error(tag, e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    SourceLog.error(tag, e);
                }
            }
        }
        return flag;
    }

    /**
     * Like clearAllForRestart, this acts only while no clients are queued.
     */
    public void stopDistributor() {
        if (distributor != null && clients.size() == 0) {
            SourceLog.debug(tag + "stop", ">>>>stopMirrorDistributor");
            distributor.stopDistributor();
        }
    }

    // 完全释放投屏
    public void release() {
        // released is set before interrupt, so the loop does not start another pass whether it is
        // woken from wait or is between passes.
        released.set(true);
        interrupt();
        SourceLog.debug(tag, "multiMirror rtspclient manager release");
        // Waits for a pass that is still connecting, so the run thread never meets a null distributor.
        synchronized (lock) {
            if (distributor != null) {
                distributor.release();
                distributor = null;
            }
        }
        running = false;
    }
}
