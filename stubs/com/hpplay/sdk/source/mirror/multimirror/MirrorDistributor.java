// Replacement for the casting SDK's mirror distributor (outside code, not served): a thread that
// serves the mirror stream on the port the manager picked. With a MediaProjection, the screen is
// the source, through MultiMirrorSRDistributor; without one there is nothing to stream.
package com.hpplay.sdk.source.mirror.multimirror;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.log.SourceLog;
import com.hpplay.sdk.source.mirror.MirrorRtspClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MirrorDistributor extends Thread {
    private static final String TAG = "MirrorDistributor";
    private static final int BIT_RATE = 4 * 1024 * 1024;
    private static final int FRAME_RATE = 30;
    public volatile boolean started;
    private final List<OutputStream> receivers = new CopyOnWriteArrayList<>();
    MultiMirrorSRDistributor source;
    private int port;
    private ServerSocket server;

    public MirrorDistributor(ILelinkPlayerListener listener, boolean audioState) {
        super(TAG);
    }

    public MirrorDistributor(ILelinkPlayerListener listener, boolean audioState,
                             MediaProjection projection, Context context) {
        this(listener, audioState);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        source = new MultiMirrorSRDistributor(metrics.widthPixels, metrics.heightPixels, BIT_RATE,
                FRAME_RATE, projection, context);
        source.receivers = receivers;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** The receivers whose handshake passed; null when none did. */
    public void addClients(List<MirrorRtspClient> clients) {
        if (clients != null) {
            for (MirrorRtspClient client : clients) {
                SourceLog.info(TAG, "receiver " + client.getIp() + " mirrors from port " + port);
            }
        }
    }

    /** Listens on the port before the thread accepts, so a receiver may connect at once. */
    @Override
    public synchronized void start() {
        started = true;
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            SourceLog.error(TAG, e);
            return;
        }
        if (source != null) {
            source.start();
        }
        super.start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                receivers.add(socket.getOutputStream());
                SourceLog.info(TAG, "receiver " + socket.getInetAddress().getHostAddress() + " joined");
            } catch (IOException e) {
                SourceLog.error(TAG, e);
            }
        }
    }

    public void clearAllForRestart() {
        if (source != null) {
            source.stopEncoding();
            source.restart();
        }
    }

    public void stopDistributor() {
        if (source != null) {
            source.stopEncoding();
        }
    }

    public void release() {
        if (source != null) {
            source.release();
        }
        try {
            if (server != null) {
                server.close();
            }
            for (OutputStream receiver : receivers) {
                receiver.close();
            }
            // a blocked accept holds the socket open until it returns, so wait for it
            join();
        } catch (IOException | InterruptedException e) {
            SourceLog.error(TAG, e);
        }
        receivers.clear();
    }
}
