// Stand-in for the casting SDK's play request (outside code, not served): what LelinkPlayer plays.
package com.hpplay.sdk.source.api;

import android.app.Activity;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public class LelinkPlayerInfo {
    /** 101 audio, 102 video, 103 image, 2 screen mirror. */
    int type;
    String url;
    String localPath;
    int loopMode;
    int startPosition;
    Activity activity;
    LelinkServiceInfo serviceInfo;
    boolean mirrorAudioEnable;
    int resolutionLevel;
    int bitRateLevel;

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setLoopMode(int loopMode) {
        this.loopMode = loopMode;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setLelinkServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setMirrorAudioEnable(boolean mirrorAudioEnable) {
        this.mirrorAudioEnable = mirrorAudioEnable;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public void setBitRateLevel(int bitRateLevel) {
        this.bitRateLevel = bitRateLevel;
    }
}
