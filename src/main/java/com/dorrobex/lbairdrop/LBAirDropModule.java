/*
 * Exposes LeLink casting to JavaScript: device discovery, connection, media push, playback and
 * volume control, on-screen barrage text and screen mirroring. The constructor reads the app
 * credentials from the feature config, configures the shared service manager and registers the
 * module as its browse listener. Discovery, PIN and QR lookups fill searchedDevice, and connect
 * looks devices up there by uid. connect stores its context so that ListenerModule.onConnect can
 * reply to it and set connectedDevice, which disConnect, mirror and stopMirror need. Playback
 * calls drive the single leLinkPlayer, and playback events go to the context stored by
 * setMediaListener.
 */
package com.dorrobex.lbairdrop;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.dorrobex.lbairdrop.Utils.MouleUtil;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DanmakuBean;
import com.hpplay.sdk.source.browse.api.IPinCodeListener;
import com.hpplay.sdk.source.browse.api.IQRCodeListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceManager;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.json.JSONObject;

public class LBAirDropModule extends ListenerModule {

    public LBAirDropModule(UZWebView webView) {
        super(webView);

        // Both credentials are read from the "LBAirDrop" feature entry and go into the SDK
        // settings before the manager is used.
        String appId = getFeatureValue("LBAirDrop", "appID_android");
        String appSecret = getFeatureValue("LBAirDrop", "AppSecret_android");
        LelinkSetting lelinkSetting = new LelinkSetting.LelinkSettingBuilder(appId, appSecret)
                .build();

        // Assigns the manager field declared in LeBoBaseModule; setOnBrowseListener(this) routes
        // browse results to ListenerModule.onBrowse, which replies to searchListener.
        lelinkServiceManager = LelinkServiceManager.getInstance(context());
        lelinkServiceManager.setLelinkSetting(lelinkSetting);
        lelinkServiceManager.setOnBrowseListener(this);
    }

    public void jsmethod_test(final UZModuleContext uzModuleContext) {
        MouleUtil.succes(uzModuleContext);
    }

    public void jsmethod_searchList(UZModuleContext uzModuleContext) {
        // The context is kept so that every later onBrowse result is sent to it; a new search
        // replaces the old context and empties the device cache, so uids from an earlier search
        // cannot be connected until they are found again.
        searchListener = uzModuleContext;
        int searchType = uzModuleContext.optInt("searchType");

        searchedDevice.clear();
        // A searchType of 1 browses with 1; any other value, including a missing one (optInt gives
        // 0), browses with 0.
        if (searchType == 1) {
            lelinkServiceManager.browse(1);
        } else {
            lelinkServiceManager.browse(0);
        }
    }

    public void jsmethod_stopBrowse(UZModuleContext uzModuleContext) {
        lelinkServiceManager.stopBrowse();
        MouleUtil.succes(uzModuleContext);
    }

    public void jsmethod_connect(UZModuleContext uzModuleContext) {
        String uid = uzModuleContext.optString("uid");
        Log.i("lbdebug", "uid -- " + uid );
        if (uid != null) {
            for (int i = 0; i < searchedDevice.size(); i++) {
                // Only devices already cached by search, PIN or QR can match. On a match,
                // connectListener is replaced and the reply arrives later through onConnect or
                // onDisconnect; with no match, the error is immediate and connectListener keeps
                // its old context.
                if (TextUtils.equals(searchedDevice.get(i).getUid(), uid)) {
                    connectListener = uzModuleContext;
                    leLinkPlayer.connect(searchedDevice.get(i));
                    return;
                }
            }
            MouleUtil.error(uzModuleContext, "no this devices");
        } else {
            MouleUtil.error(uzModuleContext, "no uid parameter");
        }
    }

    /**
     * Here connectedDevice is cleared only when disConnect reports success; on failure it stays
     * set and the error is sent as a kept callback.
     */
    public void jsmethod_disConnect(UZModuleContext uzModuleContext) {
        if (connectedDevice != null) {
            if (leLinkPlayer.disConnect(connectedDevice)) {
                connectedDevice = null;
                MouleUtil.succes(uzModuleContext);
            } else {
                MouleUtil.error(uzModuleContext, "disconnect error", true);
            }
        } else {
            MouleUtil.error(uzModuleContext, "no connected devices", true);
        }
    }

    public void jsmethod_getDeviceByPin(final UZModuleContext uzModuleContext) {
        String pinCode = uzModuleContext.optString("pinCode");
        if (pinCode == null) {
            MouleUtil.error(uzModuleContext, "no pin parameter");
        } else {
            lelinkServiceManager.addPinCodeServiceInfo(pinCode, new IPinCodeListener() {
                @Override
                public void onParceResult(int resultCode, LelinkServiceInfo lelinkServiceInfo) {
                    // A resultCode of 1 means success: the device is cached (deduplicated by uid)
                    // so that connect can find it, then returned as a device JSON object; any
                    // other code is reported as "erorCode - <code>".
                    if (resultCode == 1) {
                        addDevices(lelinkServiceInfo);
                        HashMap<String, Object> par = new HashMap<>();
                        par.put("device", getDeviceObject(lelinkServiceInfo));
                        MouleUtil.succes(uzModuleContext, par, true);
                    } else {
                        MouleUtil.error(uzModuleContext, "erorCode - " + resultCode, true);
                    }
                }
            });
        }
    }


    public void jsmethod_open(UZModuleContext uzModuleContext) {
        // Defaults: videoType "online", mediaType 1 (video), startPosition 0; the path goes
        // through makeRealPath before use.
        String videoType = uzModuleContext.optString("videoType", "online");
        String path = makeRealPath(uzModuleContext.optString("path"));
        int mediaType = uzModuleContext.optInt("mediaType", 1);
        int startPosition = uzModuleContext.optInt("startPosition", 0);
        String loopMode = uzModuleContext.optString("loopMode");
        LelinkPlayerInfo lelinkPlayerInfo = new LelinkPlayerInfo();
        // Mapping: 2 and 6 give 101, 3 and 4 give 103; 1, 5 and any unlisted value fall through to
        // 102.
        switch (mediaType) {
            case 2: // audio
            case 6: // live audio
                lelinkPlayerInfo.setType(101);
                break;
            case 3: // image
            case 4: // gif
                lelinkPlayerInfo.setType(103);
                break;
            case 1: // video
            case 5: // live video
            default:
                lelinkPlayerInfo.setType(102);
                break;
        }

        // 判断本地还是在线
        if (TextUtils.equals(videoType, "local")) {
            lelinkPlayerInfo.setLocalPath(path);
        } else {
            lelinkPlayerInfo.setUrl(path);
        }

        // 判断循环模式
        if (TextUtils.equals("Default", loopMode)) {
            lelinkPlayerInfo.setLoopMode(0);
        } else if (TextUtils.equals("SingleCycle", loopMode)) {
            lelinkPlayerInfo.setLoopMode(1);
        } else if (TextUtils.equals("All", loopMode)) {
            lelinkPlayerInfo.setLoopMode(2);
        } else {
            lelinkPlayerInfo.setLoopMode(-1);
        }

        lelinkPlayerInfo.setStartPosition(startPosition);
        // The data source must be set before start, and playback runs on the player's current
        // connection; progress and state come back as events to playerListener, not to this
        // context.
        leLinkPlayer.setDataSource(lelinkPlayerInfo);
        leLinkPlayer.start();
    }

    public void jsmethod_pause(UZModuleContext uzModuleContext) {
        leLinkPlayer.pause();
        MouleUtil.succes(uzModuleContext);
    }

    public void jsmethod_resumePlay(UZModuleContext uzModuleContext) {
        leLinkPlayer.resume();
        MouleUtil.succes(uzModuleContext);
    }

    public void jsmethod_seekTime(UZModuleContext uzModuleContext) {
        // A missing playProgress seeks to 0.
        int playProgress = uzModuleContext.optInt("playProgress", 0);
        leLinkPlayer.seekTo(playProgress);
    }

    public void jsmethod_stop(UZModuleContext uzModuleContext) {
        leLinkPlayer.stop();
    }

    public void jsmethod_setVolume(UZModuleContext uzModuleContext) {
        // The key is capitalized "Volume"; a missing value sets volume 0.
        int volume = uzModuleContext.optInt("Volume", 0);
        leLinkPlayer.setVolume(volume);
    }

    public void jsmethod_addVolume(UZModuleContext uzModuleContext) {
        leLinkPlayer.addVolume();
    }

    public void jsmethod_reduceVolume(UZModuleContext uzModuleContext) {
        leLinkPlayer.subVolume();
    }

    public void jsmethod_scanString(final UZModuleContext uzModuleContext) {
        String codeStringValue = uzModuleContext.optString("codeStringValue");
        // Same flow as the PIN lookup: a resultCode of 1 caches the device and returns it, and any
        // other code is reported as an error.
        lelinkServiceManager.addQRServiceInfo(codeStringValue, new IQRCodeListener() {
            @Override
            public void onParceResult(int resultCode, LelinkServiceInfo lelinkServiceInfo) {
                if (resultCode == 1) {
                    addDevices(lelinkServiceInfo);
                    HashMap<String, Object> par = new HashMap<>();
                    par.put("device", getDeviceObject(lelinkServiceInfo));
                    MouleUtil.succes(uzModuleContext, par, true);
                } else {
                    MouleUtil.error(uzModuleContext, "erorCode - " + resultCode, true);
                }
            }
        });
    }

    public void jsmethod_canSupportPushBarrage(UZModuleContext uzModuleContext) {
        if (leLinkPlayer.isSupportDanmuku()) {
            MouleUtil.succes(uzModuleContext);
        } else {
            MouleUtil.error(uzModuleContext, "no support", true);
        }
    }

    public void jsmethod_pushPriorityBarrage(UZModuleContext uzModuleContext) {
        // The style object is required; inside it, text defaults to "", fontSize to 20, textColor
        // to "#fff" and displayTime to 0.
        JSONObject style = uzModuleContext.optJSONObject("style");
        if (style == null) {
            MouleUtil.error(uzModuleContext, "style parameter error", true);
        } else {
            String text = style.optString("text");
            int fontSize = style.optInt("fontSize", 20);
            String textColor = style.optString("textColor", "#fff");
            style.optInt("danmukuId", -1);
            int displayTime = style.optInt("displayTime", 0);
            DanmakuBean danmakuBean = new DanmakuBean();
            danmakuBean.setContent(text);
            danmakuBean.setFontColor(textColor);
            danmakuBean.setDisplayTime(displayTime);
            danmakuBean.setFontSize(fontSize);
            leLinkPlayer.sendDanmaku(danmakuBean);
        }
    }

    public void jsmethod_setMediaListener(UZModuleContext uzModuleContext) {
        playerListener = uzModuleContext;
    }

    public void jsmethod_mirror(UZModuleContext uzModuleContext) {
        // connectedDevice is set only by onConnect, so mirroring needs a completed connect first.
        if (connectedDevice == null) {
            MouleUtil.error(uzModuleContext, "no connected", true);
        } else {
            // Defaults: resolution level 3, bit-rate level 5, audio off.
            int resolutionLevel = uzModuleContext.optInt("resolutionLevel", 3);// 分辨率等级
            int bitRateLevel = uzModuleContext.optInt("bitRateLevel", 5);// 码率等级
            boolean audioEnable = uzModuleContext.optBoolean("audioEnable", false); // 是否输出声音
            LelinkPlayerInfo lelinkPlayerInfo = new LelinkPlayerInfo();
            lelinkPlayerInfo.setType(2);
            // The module context is cast to Activity and handed to the SDK as the mirroring
            // source.
            lelinkPlayerInfo.setActivity((Activity) context());
            lelinkPlayerInfo.setLelinkServiceInfo(connectedDevice);
            lelinkPlayerInfo.setMirrorAudioEnable(audioEnable);
            lelinkPlayerInfo.setResolutionLevel(resolutionLevel);
            lelinkPlayerInfo.setBitRateLevel(bitRateLevel);
            leLinkPlayer.setDataSource(lelinkPlayerInfo);
            leLinkPlayer.start();
        }
    }

    public void jsmethod_stopMirror(UZModuleContext uzModuleContext) {
        if (connectedDevice == null) {
            MouleUtil.error(uzModuleContext, "no connected", true);
        } else {
            // This stops the shared player, so anything it is currently playing stops as well, not
            // only a mirror session.
            leLinkPlayer.stop();
            MouleUtil.succes(uzModuleContext);
        }
    }
}
