/*
 * Runs a JSON page script against LBAirDropModule; the script's path comes from the system
 * property page. The script's receivers are seeded into LelinkServiceManager, and each online
 * loopback receiver also gets a listening socket that prints every line it is sent. Each call is
 * printed and invoked as jsmethod_<method> by reflection, with every answer printed as it arrives.
 * After each call the host sleeps wait milliseconds of real time and then advances the main looper
 * by the same span. This lets background threads and delayed main-thread work both make progress.
 */
package com.dorrobex.lbairdrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.hpplay.sdk.source.browse.api.LelinkServiceManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: does the engine's part for a page script (see README), and is not part of the
 * normal test run: mvn -q test -Dtest=PageHost -Dpage=examples/page.json
 */
@RunWith(RobolectricTestRunner.class)
public class PageHost {

    @Test
    public void runPage() throws Exception {
        // Without -Dpage the property is null and the path lookup throws before anything runs.
        JSONObject page = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("page"))),
                StandardCharsets.UTF_8));
        // Sends Log output to stdout, including the player's "Receiver" lines.
        ShadowLog.stream = System.out;
        JSONArray receivers = page.optJSONArray("receivers");
        // receivers is optional; features below is too, while calls is required and getJSONArray
        // throws without it.
        receivers = receivers == null ? new JSONArray() : receivers;
        LelinkServiceManager.setReceivers(receivers);
        for (int i = 0; i < receivers.length(); i++) {
            listenAsReceiver(receivers.getJSONObject(i));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject features = page.optJSONObject("features");
        LBAirDropModule module = new LBAirDropModule(new UZWebView(activity, features == null ? new JSONObject() : features));

        JSONArray calls = page.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            JSONObject params = call.optJSONObject("params");
            // Calls without params are shown as {} and get an empty object.
            System.out.println("> " + method + " " + (params == null ? "{}" : params));
            UZModuleContext context = new UZModuleContext(params == null ? new JSONObject() : params,
                    (ret, err) -> System.out.println("< " + method + " ret=" + ret + (err == null ? "" : " err=" + err)));
            LBAirDropModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
            // optLong gives 0 when wait is absent, so the call gets no sleep and only due
            // main-thread tasks run.
            long wait = call.optLong("wait");
            // Real time lets socket and mirror threads run; idleFor then moves Robolectric's clock
            // for delayed main-thread tasks such as repeated browse reports.
            Thread.sleep(wait);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
    }

    /** Plays the mirror endpoint of an online receiver on this machine: prints each line it is sent. */
    private static void listenAsReceiver(JSONObject receiver) throws Exception {
        String ip = receiver.optString("ip");
        // Only loopback addresses can be listened on here, so other receivers, offline ones and
        // those without ip are skipped.
        if (!receiver.optBoolean("online") || ip.isEmpty() || !InetAddress.getByName(ip).isLoopbackAddress()) {
            return;
        }
        // A missing remotePort gives 0, which binds some free port; a port already in use throws
        // out of runPage.
        ServerSocket endpoint = new ServerSocket(receiver.optInt("remotePort"));
        Thread thread = new Thread(() -> {
            // Accepts one session only; once that session closes the thread ends.
            try (Socket session = endpoint.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(session.getInputStream()));
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("receiver " + receiver.optString("alias") + " got: " + line);
                }
            } catch (Exception e) {
                System.out.println("receiver " + receiver.optString("alias") + ": " + e);
            }
        });
        // Daemon, so a receiver that is never dialled does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
