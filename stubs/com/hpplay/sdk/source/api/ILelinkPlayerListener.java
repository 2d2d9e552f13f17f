// Stand-in for the casting SDK's player callback (outside code, not served).
package com.hpplay.sdk.source.api;

public interface ILelinkPlayerListener {

    void onLoading();

    void onStart();

    void onPause();

    void onCompletion();

    void onStop();

    void onSeekComplete(int position);

    void onInfo(int what, int extra);

    void onError(int what, int extra);

    void onVolumeChanged(float percent);

    void onPositionUpdate(long duration, long position);
}
