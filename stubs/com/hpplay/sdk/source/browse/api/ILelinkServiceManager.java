// Stand-in for the casting SDK's service manager interface (outside code, not served).
package com.hpplay.sdk.source.browse.api;

public interface ILelinkServiceManager {

    void setLelinkSetting(LelinkSetting setting);

    void setOnBrowseListener(IBrowseListener listener);

    void browse(int type);

    void stopBrowse();

    void addPinCodeServiceInfo(String pinCode, IPinCodeListener listener);

    void addQRServiceInfo(String code, IQRCodeListener listener);
}
