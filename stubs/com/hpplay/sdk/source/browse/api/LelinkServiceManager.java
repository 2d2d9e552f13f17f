// Stand-in for the casting SDK's service manager (outside code, not served). The vendor's app
// sign-in is a plain stand-in: it is refused only when the appId or the secret is empty or missing.
// The receivers on the network are devices: the host hands them in with setReceivers.
package com.hpplay.sdk.source.browse.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hpplay.sdk.source.log.SourceLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LelinkServiceManager implements ILelinkServiceManager {
    private static final String TAG = "LelinkServiceManager";
    /** While browsing, the receivers are reported again at this interval. */
    private static final long BROWSE_INTERVAL_MS = 3000;
    private static final int RESULT_FOUND = 1;
    private static final int RESULT_NOT_FOUND = 0;
    private static LelinkServiceManager instance;
    private static final List<LelinkServiceInfo> receivers = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LelinkSetting setting;
    private IBrowseListener browseListener;
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (setting == null || TextUtils.isEmpty(setting.appId) || TextUtils.isEmpty(setting.appSecret)) {
                SourceLog.warn(TAG, "sign-in refused: appId or appSecret missing");
                browseListener.onBrowse(-1, new ArrayList<LelinkServiceInfo>());
                return;
            }
            SourceLog.info(TAG, "browse found " + receivers.size() + " receivers");
            browseListener.onBrowse(1, new ArrayList<>(receivers));
            handler.postDelayed(this, BROWSE_INTERVAL_MS);
        }
    };

    public static synchronized LelinkServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new LelinkServiceManager();
        }
        return instance;
    }

    /** The host's way in: the receivers on the network, each a JSON object of LelinkServiceInfo's fields. */
    public static void setReceivers(JSONArray list) {
        receivers.clear();
        for (int i = 0; i < list.length(); i++) {
            receivers.add(new LelinkServiceInfo(list.optJSONObject(i)));
        }
    }

    @Override
    public void setLelinkSetting(LelinkSetting setting) {
        this.setting = setting;
    }

    @Override
    public void setOnBrowseListener(IBrowseListener listener) {
        browseListener = listener;
    }

    /** Reports every receiver on the main looper, now and again while browsing, whatever the type. */
    @Override
    public void browse(int type) {
        SourceLog.info(TAG, "browse type " + type);
        handler.removeCallbacks(report);
        handler.post(report);
    }

    @Override
    public void stopBrowse() {
        handler.removeCallbacks(report);
    }

    @Override
    public void addPinCodeServiceInfo(String pinCode, IPinCodeListener listener) {
        LelinkServiceInfo info = find(pinCode, true);
        listener.onParceResult(info == null ? RESULT_NOT_FOUND : RESULT_FOUND, info);
    }

    /** The code string names the receiver's uid. */
    @Override
    public void addQRServiceInfo(String code, IQRCodeListener listener) {
        LelinkServiceInfo info = find(code, false);
        listener.onParceResult(info == null ? RESULT_NOT_FOUND : RESULT_FOUND, info);
    }

    private LelinkServiceInfo find(String code, boolean byPin) {
        for (LelinkServiceInfo info : receivers) {
            if (!TextUtils.isEmpty(code) && TextUtils.equals(code, byPin ? info.getPinCode() : info.getUid())) {
                return info;
            }
        }
        return null;
    }
}
