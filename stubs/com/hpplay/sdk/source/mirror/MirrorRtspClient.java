// Replacement for the casting SDK's mirror session with one receiver (outside code, not served). The
// receiver is a device, so the session is plain: one text line a step over TCP to ip:port.
package com.hpplay.sdk.source.mirror;

import com.hpplay.sdk.source.log.SourceLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MirrorRtspClient {
    private static final String TAG = "MirrorRtspClient";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private final String ip;
    private final int port;
    private Socket socket;
    private String startTime;

    public MirrorRtspClient(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /** 1 when the receiver takes the session, 0 when it refuses or can't be reached. */
    public int connect() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            SourceLog.info(TAG, "connected to receiver " + ip + ":" + port);
            return 1;
        } catch (IOException e) {
            SourceLog.error(TAG, e);
            return 0;
        }
    }

    /** Tells the receiver the port that the mirror stream is served on: 1 when told, 0 otherwise. */
    public int getMirrorInfo(int mirrorPort) {
        return send("MIRROR " + mirrorPort) ? 1 : 0;
    }

    public boolean setupAudio() {
        return send("AUDIO");
    }

    public boolean record() {
        return send("RECORD " + startTime);
    }

    private boolean send(String line) {
        try {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            SourceLog.info(TAG, ip + " <- " + line);
            return true;
        } catch (IOException e) {
            SourceLog.error(TAG, e);
            return false;
        }
    }
}
