// Stand-in for the casting SDK's multi-receiver mirror callback (outside code, not served).
package com.hpplay.sdk.source.api;

import java.util.List;

public interface IConferenceMirrorListener extends ILelinkPlayerListener {

    /** A receiver's mirror handshake failed at the step that type and code name. */
    void onError(int type, int code, String ip);

    void onConnectFailedDevs(List<String> ips);

    void onConnectedDevs(List<String> ips);
}
