// Stand-in for the casting SDK's pin code look-up callback (outside code, not served).
package com.hpplay.sdk.source.browse.api;

public interface IPinCodeListener {

    /** @param resultCode 1 with the receiver found, another code and null when none matches */
    void onParceResult(int resultCode, LelinkServiceInfo info);
}
