// Stand-in for the casting SDK's connect callback (outside code, not served).
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public interface IConnectListener {

    /** @param extra the connection type: 1 Lelink, 3 DLNA, 5 new Lelink, others IM */
    void onConnect(LelinkServiceInfo info, int extra);

    /** @param what 212000 when disconnected, 212010 when the connection failed */
    void onDisconnect(LelinkServiceInfo info, int what, int extra);
}
