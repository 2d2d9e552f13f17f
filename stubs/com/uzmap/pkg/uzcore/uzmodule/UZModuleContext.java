// Stand-in for the hybrid-app engine's call context (a host program, not served): the page's JSON
// params of one call, and its callback, which each answer reaches until an answer deletes it.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject params;
    private final BiConsumer<JSONObject, JSONObject> page;
    private boolean deleted;

    /**
     * @param page the page's callback, given (ret, err) for each answer
     */
    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, JSONObject> page) {
        this.params = params;
        this.page = page;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        answer(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer(ret, err, delete);
    }

    /** Once an answer deletes the callback, later answers reach no page. */
    private synchronized void answer(JSONObject ret, JSONObject err, boolean delete) {
        if (deleted) {
            return;
        }
        deleted = delete;
        page.accept(ret, err);
    }
}
