/*
 * Builds the JSON answers a module sends back through UZModuleContext. answer() makes ret from the
 * status flag plus any extra pairs. The success and error overloads then hand ret over, with err
 * built either from a message or from a map. The two-argument forms pass true, so one answer
 * closes the page's callback.
 */
package com.dorrobex.lbairdrop.Utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers to the page: ret always carries "status", err the failure details. The boolean is the
 * engine's delete flag: true ends the page's callback, false keeps it for more answers.
 */
public class MouleUtil {

    public static void succes(UZModuleContext uzModuleContext) {
        succes(uzModuleContext, null, true);
    }

    public static void succes(UZModuleContext uzModuleContext, Map<String, Object> par, boolean delete) {
        // The par pairs are put after status, so a "status" key in par overrides it: par {status:
        // false} makes a success answer read {"status":false}.
        uzModuleContext.success(answer(true, par), delete);
    }

    public static void error(UZModuleContext uzModuleContext, String msg) {
        error(uzModuleContext, msg, true);
    }

    public static void error(UZModuleContext uzModuleContext, String msg, boolean delete) {
        JSONObject err = new JSONObject();
        try {
            err.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ret holds only the failed status. error(ctx, "no support") gives ret {"status":false}
        // and err {"msg":"no support"}.
        uzModuleContext.error(answer(false, null), err, delete);
    }

    public static void error(UZModuleContext uzModuleContext, Map<String, Object> par, boolean delete) {
        uzModuleContext.error(answer(false, null), new JSONObject(par), delete);
    }

    private static JSONObject answer(boolean status, Map<String, Object> par) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            if (par != null) {
                for (Map.Entry<String, Object> entry : par.entrySet()) {
                    ret.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            // A put that throws is printed and skipped, so ret keeps whatever keys were already
            // put.
            e.printStackTrace();
        }
        return ret;
    }
}
