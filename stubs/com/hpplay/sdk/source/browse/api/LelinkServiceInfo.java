// Stand-in for the casting SDK's receiver description (outside code, not served): a receiver on the
// network (a TV, a device) as the host describes it in JSON, e.g. {"uid": "tv1", "ip": "127.0.0.1",
// "alias": "Hall", "pinCode": "1234", "remotePort": 7100, "online": true}.
package com.hpplay.sdk.source.browse.api;

import org.json.JSONObject;

public class LelinkServiceInfo {
    private final JSONObject fields;
    private boolean connect;

    public LelinkServiceInfo(JSONObject fields) {
        this.fields = fields;
    }

    public String getUid() {
        return fields.optString("uid", null);
    }

    public String getIp() {
        return fields.optString("ip", null);
    }

    public int getRemotePort() {
        return fields.optInt("remotePort");
    }

    public int getPort() {
        return fields.optInt("port");
    }

    public String getPackageName() {
        return fields.optString("packageName", null);
    }

    public boolean hasNewVersion() {
        return fields.optBoolean("hasNewVersion");
    }

    public String getAlias() {
        return fields.optString("alias", null);
    }

    /** True while a player is connected to this receiver. */
    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isOnLine() {
        return fields.optBoolean("online");
    }

    public boolean isLocalWifi() {
        return fields.optBoolean("localWifi");
    }

    public String getTypes() {
        return fields.optString("types", null);
    }

    public String getChannel() {
        return fields.optString("channel", null);
    }

    public String getPinCode() {
        return fields.optString("pinCode", null);
    }

    public int getW() {
        return fields.optInt("w");
    }

    public int getH() {
        return fields.optInt("h");
    }
}
