/*
 * Each test seeds the receiver list, builds the module on a Robolectric activity from a features
 * JSON, then invokes jsmethod_ methods by name. It checks the answer strings collected from the
 * page callback. An answer is the ret text, plus a space and the err text when err is present, so
 * assertions compare exact JSON text, key order included. Player events go to the list returned by
 * setMediaListener, not to the calling method's list. What the player sends to the receiver is
 * read back from the log tag "Receiver".
 */
package com.dorrobex.lbairdrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.hpplay.sdk.source.browse.api.LelinkServiceManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each JS method through LBAirDropModule as the engine builds and calls it, over the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LBAirDropModuleTest {
    /**
     * Carries both appID_android and AppSecret_android; browseWithoutCredentialsIsRefused shows
     * that dropping the secret makes browsing fail.
     */
    private static final String SIGNED_IN = "{LBAirDrop: {appID_android: 'id', AppSecret_android: 'secret'}}";
    /**
     * Rebuilt by every start(), so a test that calls start twice talks to a fresh module.
     */
    private LBAirDropModule module;

    private void start(String features, int remotePort) throws Exception {
        // Order matters: tv1 (online, loopback, pin 1234, the given port) is index 0 and tv2
        // (offline, no ip) is index 1, which connectAndDisConnect relies on through
        // searchedDevice.get(1).
        LelinkServiceManager.setReceivers(new JSONArray("[{uid: 'tv1', ip: '127.0.0.1', alias: 'Hall', pinCode: '1234',"
                + " remotePort: " + remotePort + ", online: true}, {uid: 'tv2', alias: 'Old', online: false}]"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // org.json accepts the single-quoted, unquoted-key form used in these feature and param
        // strings.
        module = new LBAirDropModule(new UZWebView(activity, new JSONObject(features)));
    }

    /** Calls jsmethod_<method> as the engine does; the list gets each answer that reaches the page. */
    private List<String> call(String method, String params) throws Exception {
        List<String> page = new ArrayList<>();
        // With no err the entry is just ret, e.g. {"status":true}; with err it reads like
        // {"status":false} {"msg":"no this devices"}.
        UZModuleContext context = new UZModuleContext(new JSONObject(params),
                (ret, err) -> page.add(ret + (err == null ? "" : " " + err)));
        // Needs a public jsmethod_<method>(UZModuleContext); a wrong name fails with
        // NoSuchMethodException, and exceptions thrown inside arrive wrapped in
        // InvocationTargetException.
        LBAirDropModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        // Runs main-looper tasks that are due now; delayed tasks need idleFor, as in the browse
        // tests.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Browses first because connect to an unknown uid answers "no this devices". It registers the
     * media listener before connecting, so the returned list collects every later player event.
     */
    private List<String> connected() throws Exception {
        start(SIGNED_IN, 7100);
        call("searchList", "{}");
        List<String> events = call("setMediaListener", "{}");
        assertEquals(Arrays.asList("{\"status\":true,\"uid\":\"tv1\",\"connectType\":\"Lelink\",\"eventType\":\"connect\"}"),
                call("connect", "{uid: 'tv1'}"));
        return events;
    }

    private String receiverLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Receiver");
        // Last message logged under the tag; throws if nothing was logged yet.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void testAnswersStatus() throws Exception {
        start(SIGNED_IN, 7100);
        assertEquals(Arrays.asList("{\"status\":true}"), call("test", "{}"));
    }

    @Test
    public void searchListKeepsReportingUntilStopBrowse() throws Exception {
        start(SIGNED_IN, 7100);
        // The first report arrives at once, before any simulated time passes.
        List<String> page = call("searchList", "{searchType: 1}");
        assertEquals(1, page.size());
        JSONArray data = new JSONObject(page.get(0)).getJSONArray("data");
        assertEquals("tv1", data.getJSONObject(0).getString("tvUID"));
        assertEquals(7100, data.getJSONObject(0).getInt("remotePort"));
        assertEquals(false, data.getJSONObject(1).getBoolean("isOnline"));

        // Three simulated seconds bring exactly one more report, so reporting repeats until
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, page.size());
        assertEquals(Arrays.asList("{\"status\":true}"), call("stopBrowse", "{}"));
        // After stopBrowse, ten more simulated seconds add no report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, page.size());
    }

    @Test
    public void browseWithoutCredentialsIsRefused() throws Exception {
        start("{LBAirDrop: {appID_android: 'id'}}", 7100);
        List<String> page = call("searchList", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A single error answer, even after ten simulated seconds.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"BROWSE_ERROR_AUTH\"}"), page);
    }

    @Test
    public void connectAndDisConnect() throws Exception {
        start(SIGNED_IN, 7100);
        // No browse has run yet, so tv1 is not known to the module.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"no this devices\"}"), call("connect", "{uid: 'tv1'}"));
        call("searchList", "{}");
        List<String> offline = call("connect", "{uid: 'tv2'}");
        // tv2 is offline, so the player reports onDisconnect(212010, 212011), which the module
        // turns into a connectError answer.
        assertTrue(offline.get(0), offline.get(0).startsWith("{\"status\":false} {")
                && offline.get(0).contains("\"eventType\":\"connectError\""));
        // that answer deleted the callback: a repeat of the event reaches no page
        module.onDisconnect(module.searchedDevice.get(1), 212010, 212011);
        assertEquals(1, offline.size());
        // The failed connect left nothing connected.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"no connected devices\"}"), call("disConnect", "{}"));

        connected();
        assertEquals(Arrays.asList("{\"status\":true}"), call("disConnect", "{}"));
        // A second disconnect finds nothing left to drop.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"no connected devices\"}"), call("disConnect", "{}"));
    }

    @Test
    public void pinAndCodeStringFindTheReceiver() throws Exception {
        start(SIGNED_IN, 7100);
        List<String> byPin = call("getDeviceByPin", "{pinCode: '1234'}");
        assertEquals("tv1", new JSONObject(byPin.get(0)).getJSONObject("device").getString("tvUID"));
        // An unknown pin is answered with this exact message, spelling included.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"erorCode - 0\"}"), call("getDeviceByPin", "{pinCode: '4321'}"));
        // The code string is matched against tv2's uid and returns its record, alias "Old".
        List<String> byCode = call("scanString", "{codeStringValue: 'tv2'}");
        assertEquals("Old", new JSONObject(byCode.get(0)).getJSONObject("device").getString("alias"));
        // the pin look-up made tv1 known, so connect needs no browse
        assertEquals(1, call("connect", "{uid: 'tv1'}").size());
    }

    @Test
    public void openMapsMediaTypeAndLoopModeToThePlayer() throws Exception {
        List<String> events = connected();
        // open answers nothing on its own callback. mediaType 6 reaches the player as type 101,
        // SingleCycle as loop mode 1, and a missing startPosition as 0.
        assertEquals(0, call("open", "{path: 'http://a/b.mp3', mediaType: 6, loopMode: 'SingleCycle'}").size());
        assertEquals("Hall plays type 101 http://a/b.mp3, loop mode 1, from 0", receiverLog());
        assertEquals(Arrays.asList("{\"status\":true,\"eventType\":\"loading\"}", "{\"status\":true,\"eventType\":\"start\"}"),
                events);
        call("open", "{videoType: 'local', path: 'fs://pic.gif', mediaType: 4, loopMode: 'All', startPosition: 5}");
        String path = new java.io.File(module.context().getFilesDir(), "pic.gif").getPath();
        assertEquals("Hall plays type 103 " + path + ", loop mode 2, from 5", receiverLog());
        // mediaType 9 becomes 102, and with no loopMode the loop mode is -1.
        call("open", "{path: 'http://a/c.mp4', mediaType: 9}");
        assertEquals("Hall plays type 102 http://a/c.mp4, loop mode -1, from 0", receiverLog());
    }

    @Test
    public void playerEventsReachTheMediaListener() throws Exception {
        List<String> events = connected();
        assertEquals(Arrays.asList("{\"status\":true}"), call("pause", "{}"));
        assertEquals(Arrays.asList("{\"status\":true}"), call("resumePlay", "{}"));
        call("seekTime", "{playProgress: 30}");
        call("setVolume", "{Volume: 60}");
        call("addVolume", "{}");
        call("reduceVolume", "{}");
        call("stop", "{}");
        // resumePlay is reported as "start" because the player's resume calls onStart. Volume
        // starts at 50 in the player: set 60, then +5 gives 65, then -5 gives 60.
        assertEquals(Arrays.asList("{\"status\":true,\"eventType\":\"pause\"}", "{\"status\":true,\"eventType\":\"start\"}",
                "{\"status\":true,\"seekPosition\":30,\"eventType\":\"seekComplete\"}",
                "{\"status\":true,\"volumePercent\":60,\"eventType\":\"volumeChanged\"}",
                "{\"status\":true,\"volumePercent\":65,\"eventType\":\"volumeChanged\"}",
                "{\"status\":true,\"volumePercent\":60,\"eventType\":\"volumeChanged\"}",
                "{\"status\":true,\"eventType\":\"stop\"}"), events);
        assertEquals("Hall stops", receiverLog());
    }

    @Test
    public void danmakuNeedsAConnectionAndAStyle() throws Exception {
        start(SIGNED_IN, 7100);
        // Support means a receiver is connected, so before connecting it fails.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"no support\"}"), call("canSupportPushBarrage", "{}"));
        connected();
        assertEquals(Arrays.asList("{\"status\":true}"), call("canSupportPushBarrage", "{}"));
        // Without a style object the call is refused before anything reaches the player.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"style parameter error\"}"), call("pushPriorityBarrage", "{}"));
        assertEquals(0, call("pushPriorityBarrage", "{style: {text: 'hi', textColor: '#f00'}}").size());
        // Only text and color were given; size 20 and the trailing 0 in the log come from
        // elsewhere.
        assertEquals("Hall shows danmaku \"hi\" color #f00 size 20 for 0", receiverLog());
    }

    @Test
    public void mirrorStreamsToTheConnectedReceiverUntilStopMirror() throws Exception {
        start(SIGNED_IN, 7100);
        // Mirroring needs a connected receiver.
        assertEquals(Arrays.asList("{\"status\":false} {\"msg\":\"no connected\"}"), call("mirror", "{}"));
        // Port 0 binds a free port; start() seeds it as tv1's remotePort, so this socket plays
        // tv1's mirror endpoint.
        try (ServerSocket tv = new ServerSocket(0)) {
            start(SIGNED_IN, tv.getLocalPort());
            call("searchList", "{}");
            call("connect", "{uid: 'tv1'}");
            List<String> events = call("setMediaListener", "{}");
            // mirror answers nothing on its own callback; the player reports start right after
            // launching the manager thread.
            assertEquals(0, call("mirror", "{}").size());
            assertEquals(Arrays.asList("{\"status\":true,\"eventType\":\"start\"}"), events);
            // Blocks until the manager thread dials in.
            Socket session = tv.accept();
            BufferedReader handshake = new BufferedReader(new InputStreamReader(session.getInputStream()));
            String mirror = handshake.readLine();
            assertTrue(mirror, mirror.startsWith("MIRROR 521"));
            // RECORD follows MIRROR directly, so no AUDIO line was sent and mirror audio is off
            // here.
            assertTrue(handshake.readLine().startsWith("RECORD "));
            // substring(7) drops the seven characters of "MIRROR " and keeps the port digits.
            int port = Integer.parseInt(mirror.substring(7));
            // the manager starts the distributor on that port once the handshake is done
            for (int tries = 0; ; tries++) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (ConnectException notYet) {
                    assertTrue(tries < 50);
                    Thread.sleep(100);
                }
            }

            assertEquals(Arrays.asList("{\"status\":true}"), call("stopMirror", "{}"));
            // After stopMirror the port must refuse connections, so the distributor's listening
            // socket is closed.
            try {
                new Socket("127.0.0.1", port).close();
                throw new AssertionError("mirror port still open");
            } catch (ConnectException expected) {
            }
        }
    }
}
