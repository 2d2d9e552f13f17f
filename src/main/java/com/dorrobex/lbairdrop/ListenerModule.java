/*
 * Receives the LeLink SDK's browse, connection and playback callbacks and forwards them as JSON
 * events to the JavaScript contexts stored by LBAirDropModule. The constructor creates the single
 * player and registers itself as its player and connect listener; the browse listener is
 * registered by the subclass. searchedDevice caches devices by uid, and connectedDevice is set in
 * onConnect and cleared on a matching disconnect. Each forwarder does nothing while its context
 * field is null, so events that arrive before JavaScript calls search, connect or setMediaListener
 * are dropped.
 */
package com.dorrobex.lbairdrop;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dorrobex.lbairdrop.Utils.MouleUtil;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayer;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenerModule extends LeBoBaseModule implements IBrowseListener, IConnectListener, ILelinkPlayerListener {
    /**
     * Devices from browse, PIN and QR results, at most one per uid; connect searches this list.
     */
    List<LelinkServiceInfo> searchedDevice = new ArrayList<>();
    /**
     * Set by searchList, connect and setMediaListener respectively, and replaced on each new call.
     */
    UZModuleContext searchListener;
    LelinkServiceInfo connectedDevice;
    UZModuleContext connectListener;
    UZModuleContext playerListener;

    public ListenerModule(UZWebView webView) {
        super(webView);

        leLinkPlayer = new LelinkPlayer(context());
        leLinkPlayer.setPlayerListener(this);
        leLinkPlayer.setConnectListener(this);
    }

    // Called with the browse result of LeLink auto-discovery service
    @Override
    public void onBrowse(int status, List<LelinkServiceInfo> list) {
        if (searchListener != null) {
            // A status of -1 gives an auth error, 1 caches the devices and reports them, and any
            // other status is ignored.
            if (status == -1) {
                MouleUtil.error(searchListener, "BROWSE_ERROR_AUTH");
            } else if (status == 1) {

                // 添加到发现的设备列表中
                addAllList(list);
                // Reports only the list from this callback, not the whole cache, so a device seen
                // in an earlier callback is reported again.
                callBackBrowsers(list);
            }
        }
    }

    // 把发现的设备 添加都设备列表中
    private void addAllList(List<LelinkServiceInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            addDevices(list.get(i));
        }
    }

    protected  void addDevices(LelinkServiceInfo info) {
        // A linear scan keeps the first entry: a later info with the same uid is not stored, so
        // the cached object is not refreshed. TextUtils.equals treats two null uids as equal.
        for (LelinkServiceInfo dev: searchedDevice) {
            if (TextUtils.equals(dev.getUid(), info.getUid())) {
                return;
            }
        }
        searchedDevice.add(info);
    }

    // 回调发现的设备的信息
    private void callBackBrowsers(List<LelinkServiceInfo> list) {
        JSONArray data = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            LelinkServiceInfo info = list.get(i);
            JSONObject device = getDeviceObject(info);

            data.put(device);
        }
        HashMap<String, Object> par = new HashMap<>();
        par.put("data", data);
        MouleUtil.succes(searchListener, par, false);
    }

    @NonNull
    protected JSONObject getDeviceObject(LelinkServiceInfo info) {
        JSONObject device = new JSONObject();
        // A JSONException from any put stops the remaining puts, so the caller gets a partial
        // object instead of an exception.
        try {
            device.put("tvUID", info.getUid());
            device.put("ipAddress", info.getIp());
            device.put("remotePort", info.getRemotePort());
            device.put("port", info.getPort());
            device.put("receviverPackageName", info.getPackageName());
            device.put("hasNewVersion", info.hasNewVersion());
            device.put("alias", info.getAlias());
            device.put("isConnected", info.isConnect());
            device.put("isOnline", info.isOnLine());
            device.put("isLocalWifi", info.isLocalWifi());
            device.put("types", info.getTypes());
            device.put("channel", info.getChannel());
            device.put("pinCode", info.getPinCode());
            device.put("w", info.getW());
            device.put("h", info.getH());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device;
    }

    // 连接相关回调
    @Override
    public void onConnect(LelinkServiceInfo lelinkServiceInfo, int extra) {
        // Set even when no listener is registered, so mirror and disConnect work after any
        // successful connect.
        connectedDevice = lelinkServiceInfo;
        // extra 连接类型
        if (connectListener != null) {
            String connectType;
            // Maps extra 1 to "Lelink", 3 to "DLNA" and 5 to "NEW_LELINK"; every other value
            // becomes "IM".
            if (extra == 1) {
                connectType = "Lelink";
            } else if (extra == 3) {
                connectType = "DLNA";
            } else if (extra == 5) {
                connectType = "NEW_LELINK";
            } else {
                connectType = "IM";
            }
            HashMap<String, Object> par = new HashMap<>();
            par.put("eventType", "connect");
            par.put("connectType", connectType);
            par.put("uid", lelinkServiceInfo.getUid());
            MouleUtil.succes(connectListener, par, true);
        }
    }

    @Override
    public void onDisconnect(LelinkServiceInfo lelinkServiceInfo, int what, int extra) {
        // A disconnect of the connected device clears connectedDevice, whether or not JS listens.
        if (what == 212000 && connectedDevice != null
                && TextUtils.equals(connectedDevice.getUid(), lelinkServiceInfo.getUid())) {
            connectedDevice = null;
        }
        if (connectListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("uid", lelinkServiceInfo.getUid());
            // 212000: disconnected, 212010: connection failed
            if (what == 212000) {
                par.put("eventType", "disConnect");
                MouleUtil.error(connectListener, par, true);
            } else if (what == 212010) {
                par.put("eventType", "connectError");
                par.put("errorCode", extra);
                MouleUtil.error(connectListener, par, true);
            }
        }
    }

    // playback state callbacks
    @Override
    public void onLoading() {
        playCallback("loading");
    }

    @Override
    public void onStart() {
        playCallback("start");
    }

    @Override
    public void onPause() {
        playCallback("pause");
    }

    @Override
    public void onCompletion() {
        playCallback("completion");
    }

    @Override
    public void onStop() {
        playCallback("stop");
    }


    /**
     * seek完成的回调
     *
     * @param position seek position
     */
    @Override
    public void onSeekComplete(int position) {
        if (playerListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("eventType", "seekComplete");
            par.put("seekPosition", position);
            MouleUtil.succes(playerListener, par, false);
        }
    }

    @Override
    public void onInfo(int what, int extra) {
    }

    @Override
    public void onError(int what, int extra) {
        if (playerListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("eventType", "error");
            par.put("errorCode1", what);
            par.put("errorCode2", extra);
            // Player errors are sent through the success path with eventType "error", so
            // JavaScript must check eventType rather than the call's status.
            MouleUtil.succes(playerListener, par, false);
        }
    }

    @Override
    public void onVolumeChanged(float percent) {
        if (playerListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("eventType", "volumeChanged");
            par.put("volumePercent", percent);
            MouleUtil.succes(playerListener, par, false);
        }
    }

    @Override
    public void onPositionUpdate(long duration, long position) {
        if (playerListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("eventType", "PositionUpdate");
            // Both values are passed as received from the SDK, with no unit conversion.
            par.put("duration", duration);
            par.put("position", position);
            MouleUtil.succes(playerListener, par, false);
        }
    }

    /**
     * Shared by the five state callbacks above; it sends only the eventType, with no extra fields.
     */
    private void playCallback(String type) {
        if (playerListener != null) {
            HashMap<String, Object> par = new HashMap<>();
            par.put("eventType", type);
            MouleUtil.succes(playerListener, par, false);
        }
    }
}
