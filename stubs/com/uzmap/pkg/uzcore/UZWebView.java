// Stand-in for the hybrid-app engine's web view (a host program, not served): only the Activity the
// page lives in and the app config's feature params, which is all a module reads from it.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

import org.json.JSONObject;

public class UZWebView {
    private final Activity activity;
    private final JSONObject features;

    /**
     * @param features the app config's features, e.g. {"LBAirDrop": {"appID_android": "..."}}
     */
    public UZWebView(Activity activity, JSONObject features) {
        this.activity = activity;
        this.features = features;
    }

    public Activity getActivity() {
        return activity;
    }

    public JSONObject getFeatures() {
        return features;
    }
}
