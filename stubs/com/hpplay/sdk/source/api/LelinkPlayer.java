// Stand-in for the casting SDK's player (outside code, not served). The receiver it drives is a
// device, so it stays plain: it logs what it plays and shows. Mirroring (type 2) runs through the
// SDK's own MultiMirrorRtspManager, with one MirrorRtspClient for the connected receiver.
package com.hpplay.sdk.source.api;

import android.content.Context;
import android.util.Log;

import com.hpplay.sdk.source.bean.DanmakuBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.mirror.MirrorRtspClient;
import com.hpplay.sdk.source.mirror.multimirror.MultiMirrorRtspManager;

import java.util.Collections;

public class LelinkPlayer {
    private static final int CONNECT_FAILED = 212010;
    private static final int RECEIVER_OFFLINE = 212011;
    private static final int PLAY_ERROR = 210000;
    private static final int NOT_CONNECTED = 210001;
    private static final int MIRROR = 2;
    private static final int VOLUME_STEP = 5;

    private ILelinkPlayerListener playerListener;
    private IConnectListener connectListener;
    private LelinkServiceInfo connected;
    private LelinkPlayerInfo source;
    private MultiMirrorRtspManager mirror;
    private int volume = 50;

    public LelinkPlayer(Context context) {
    }

    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
    }

    public void setConnectListener(IConnectListener listener) {
        connectListener = listener;
    }

    /** Only an online receiver takes the connection. */
    public void connect(LelinkServiceInfo info) {
        if (!info.isOnLine()) {
            connectListener.onDisconnect(info, CONNECT_FAILED, RECEIVER_OFFLINE);
            return;
        }
        if (connected != null) {
            connected.setConnect(false);
        }
        connected = info;
        info.setConnect(true);
        connectListener.onConnect(info, 1);
    }

    public boolean disConnect(LelinkServiceInfo info) {
        if (connected == null || connected != info) {
            return false;
        }
        releaseMirror();
        connected.setConnect(false);
        connected = null;
        return true;
    }

    public void setDataSource(LelinkPlayerInfo info) {
        source = info;
    }

    public void start() {
        if (!receiverReady() || source == null) {
            return;
        }
        if (source.type == MIRROR) {
            releaseMirror();
            receiver("mirrors the screen, resolution level " + source.resolutionLevel + ", bit-rate level "
                    + source.bitRateLevel + ", audio " + source.mirrorAudioEnable);
            mirror = new MultiMirrorRtspManager(playerListener, source.mirrorAudioEnable);
            mirror.addClients(Collections.singletonList(
                    new MirrorRtspClient(connected.getIp(), connected.getRemotePort())));
            mirror.start();
        } else {
            receiver("plays type " + source.type + " " + (source.url != null ? source.url : source.localPath)
                    + ", loop mode " + source.loopMode + ", from " + source.startPosition);
            playerListener.onLoading();
        }
        playerListener.onStart();
    }

    public void pause() {
        if (receiverReady()) {
            receiver("pauses");
            playerListener.onPause();
        }
    }

    public void resume() {
        if (receiverReady()) {
            receiver("resumes");
            playerListener.onStart();
        }
    }

    public void seekTo(int position) {
        if (receiverReady()) {
            receiver("seeks to " + position);
            playerListener.onSeekComplete(position);
        }
    }

    public void stop() {
        releaseMirror();
        if (receiverReady()) {
            receiver("stops");
            playerListener.onStop();
        }
    }

    public void setVolume(int percent) {
        volume = Math.max(0, Math.min(100, percent));
        if (receiverReady()) {
            receiver("volume " + volume);
            playerListener.onVolumeChanged(volume);
        }
    }

    public void addVolume() {
        setVolume(volume + VOLUME_STEP);
    }

    public void subVolume() {
        setVolume(volume - VOLUME_STEP);
    }

    public boolean isSupportDanmuku() {
        return connected != null;
    }

    public void sendDanmaku(DanmakuBean bean) {
        if (receiverReady()) {
            receiver("shows danmaku " + bean);
        }
    }

    private void releaseMirror() {
        if (mirror != null) {
            mirror.release();
            mirror = null;
        }
    }

    /** Reports an error to the player listener when no receiver is connected. */
    private boolean receiverReady() {
        if (connected == null) {
            playerListener.onError(PLAY_ERROR, NOT_CONNECTED);
            return false;
        }
        return true;
    }

    private void receiver(String what) {
        Log.i("Receiver", connected.getAlias() + " " + what);
    }
}
