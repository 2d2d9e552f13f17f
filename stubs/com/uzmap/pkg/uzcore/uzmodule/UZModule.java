// Stand-in for the hybrid-app engine's module base class (a host program, not served): the members
// that the module calls, over the plain UZWebView stand-in.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

import org.json.JSONObject;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The Activity the page lives in. */
    public Context context() {
        return webView.getActivity();
    }

    /** A param of a feature in the app config, or null when either is absent. */
    public String getFeatureValue(String feature, String param) {
        JSONObject params = webView.getFeatures().optJSONObject(feature);
        return params == null ? null : params.optString(param, null);
    }

    /** fs:// is the app's files folder, widget:// the app's widget folder; other paths stay. */
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return new File(context().getFilesDir(), path.substring(5)).getPath();
        }
        if (path.startsWith("widget://")) {
            return new File(context().getDir("widget", Context.MODE_PRIVATE), path.substring(9)).getPath();
        }
        return path;
    }
}
