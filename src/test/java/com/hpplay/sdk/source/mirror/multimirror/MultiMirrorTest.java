/*
 * Drives MultiMirrorRtspManager against loopback ServerSockets that act as receivers, and checks
 * Mockito listener callbacks with timeouts because the manager works on its own thread. The
 * handshake is read as text lines from the accepted socket. Holding and notifying the manager's
 * lock hands it the next batch of clients. The distributor tests use a mocked MediaProjection and
 * read the mirror stream's framing: an int length, an int kind, a long, then length payload bytes.
 */
package com.hpplay.sdk.source.mirror.multimirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import com.hpplay.sdk.source.api.IConferenceMirrorListener;
import com.hpplay.sdk.source.mirror.MirrorRtspClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's multi-receiver mirroring: MultiMirrorRtspManager and MultiMirrorSRDistributor. */
@RunWith(RobolectricTestRunner.class)
public class MultiMirrorTest {
    /**
     * The ip list every callback is expected to report, since all receivers here are loopback.
     */
    private static final List<String> LOOPBACK = Collections.singletonList("127.0.0.1");
    /**
     * JUnit makes a new instance per test, so each test gets fresh mocks and a fresh activity.
     */
    private final IConferenceMirrorListener listener = mock(IConferenceMirrorListener.class);
    private final MediaProjection projection = mock(MediaProjection.class);
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static List<MirrorRtspClient> receiver(int port) {
        return Collections.singletonList(new MirrorRtspClient("127.0.0.1", port));
    }

    /**
     * accept blocks until the manager connects; readLine gives null for lines never sent before
     * the socket closed.
     */
    private static List<String> handshake(ServerSocket tv, int lines) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(tv.accept().getInputStream()));
        String[] read = new String[lines];
        for (int i = 0; i < lines; i++) {
            read[i] = in.readLine();
        }
        return Arrays.asList(read);
    }

    @Test
    public void refusedReceiverIsReportedAndReleaseEndsTheThread() throws Exception {
        int closedPort;
        // Binding then closing leaves a port with no listener, so the manager's connect is
        // refused.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        MultiMirrorRtspManager manager = new MultiMirrorRtspManager(listener, false);
        manager.addClients(receiver(closedPort));
        manager.start();
        verify(listener, timeout(5000)).onError(211010, 211011, "127.0.0.1");
        verify(listener, timeout(5000)).onConnectFailedDevs(LOOPBACK);
        verify(listener, never()).onConnectedDevs(any());
        // The manager is a thread: release must let it finish within the join's five seconds.
        manager.release();
        manager.join(5000);
        assertFalse(manager.isAlive());
    }

    private static MirrorRtspClient receiverThat(Runnable duringConnect) {
        MirrorRtspClient client = mock(MirrorRtspClient.class);
        when(client.getIp()).thenReturn("127.0.0.1");
        // connect and getMirrorInfo succeed, so the client fails only at record, by throwing
        // rather than returning a code.
        when(client.connect()).thenAnswer(call -> {
            duringConnect.run();
            return 1;
        });
        when(client.getMirrorInfo(anyInt())).thenReturn(1);
        when(client.record()).thenThrow(new UncheckedIOException(new SocketException("Connection reset")));
        return client;
    }

    @Test
    public void aClientThatThrowsIsReportedFailedAndOneQueuedMeanwhileConnectsNextPass() throws Exception {
        try (ServerSocket tv = new ServerSocket(0)) {
            // Makes accept fail after five seconds instead of hanging the test.
            tv.setSoTimeout(5000);
            MultiMirrorRtspManager manager = new MultiMirrorRtspManager(listener, false);
            manager.addClients(Collections.singletonList(
                    receiverThat(() -> manager.addClients(receiver(tv.getLocalPort())))));
            manager.start();
            verify(listener, timeout(5000)).onConnectFailedDevs(LOOPBACK);
            // Notifying under the lock wakes the manager to take the queued client.
            synchronized (manager.getLock()) {
                manager.getLock().notify();
            }
            assertEquals("MIRROR " + manager.port, handshake(tv, 1).get(0));
            manager.release();
        }
    }

    @Test
    public void releaseWhileConnectingEndsTheThreadWithoutACrash() throws Exception {
        MultiMirrorRtspManager manager = new MultiMirrorRtspManager(listener, false);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        manager.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        manager.addClients(Collections.singletonList(receiverThat(() -> {
            // connect starts release on another thread and spins until that thread finishes or is
            // BLOCKED on a monitor, so release is under way when connect returns.
            Thread releaser = new Thread(manager::release);
            releaser.start();
            while (releaser.isAlive() && releaser.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
        })));
        manager.start();
        manager.join(5000);
        assertFalse(manager.isAlive());
        assertNull(crash.get());
    }

    @Test
    public void projectionManagerHandsEachBatchToTheDistributorAndRestarts() throws Exception {
        try (ServerSocket tv1 = new ServerSocket(0); ServerSocket tv2 = new ServerSocket(0)) {
            // Audio on, with a projection and activity, so the manager also runs a distributor.
            MultiMirrorRtspManager manager = new MultiMirrorRtspManager(listener, true, projection, activity);
            manager.addClients(receiver(tv1.getLocalPort()));
            manager.start();
            List<String> lines = handshake(tv1, 3);
            // With audio on the handshake is MIRROR with the manager's port, AUDIO, then RECORD
            // with its start time.
            assertEquals(Arrays.asList("MIRROR " + manager.port, "AUDIO", "RECORD " + manager.startTime), lines);
            verify(listener, timeout(5000)).onConnectedDevs(LOOPBACK);

            // holding the lock means the manager waits for the next batch
            synchronized (manager.getLock()) {
                manager.addClients(receiver(tv2.getLocalPort()));
                manager.getLock().notify();
            }
            assertEquals("MIRROR " + manager.port, handshake(tv2, 1).get(0));
            // Each batch reports its own connected ips, so the loopback list arrives twice.
            verify(listener, timeout(5000).times(2)).onConnectedDevs(LOOPBACK);

            // The restart builds a second virtual display, so the projection has seen two in all.
            manager.clearAllForRestart();
            verify(projection, times(2)).createVirtualDisplay(any(), anyInt(), anyInt(), anyInt(), anyInt(), any(),
                    any(), any());
            manager.stopDistributor();
            // Two unregistrations in total, matching the two displays created.
            verify(projection, times(2)).unregisterCallback(any());
            manager.release();
            manager.join(5000);
            assertFalse(manager.isAlive());
        }
    }

    @Test
    public void formatThenFramesReachAReceiverOnTheMirrorPort() throws Exception {
        int port;
        // A port known to be free: bound, then closed, for the distributor to listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MirrorDistributor distributor = new MirrorDistributor(listener, false, projection, activity);
        distributor.setPort(port);
        distributor.start();
        MirrorEncoder encoder = distributor.source.encoder;
        // The display, with density 1 and the public flag, draws into the encoder's input surface.
        verify(projection).createVirtualDisplay(eq("MultiMirrorSRDistributor-display"), anyInt(), anyInt(), eq(1),
                eq(DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC), eq(encoder.surface), any(), any(Handler.class));
        try (Socket tv = new Socket("127.0.0.1", port)) {
            // Waits until the distributor has taken the connection.
            while (distributor.source.receivers.isEmpty()) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            DataInputStream in = new DataInputStream(tv.getInputStream());
            // The format block comes first; its payload is skipped after the kind and long are
            // read.
            int length = in.readInt();
            assertEquals(MirrorEncoder.KIND_FORMAT, in.readInt());
            in.readLong();
            in.skipBytes(length);

            MediaCodec codec = encoder.codec;
            // Robolectric's codec passes queued input through as output, so the same three bytes
            // should arrive as one frame.
            codec.getInputBuffer(0).put(new byte[] {7, 8, 9});
            codec.queueInputBuffer(0, 0, 3, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, in.readInt());
            assertEquals(MirrorEncoder.KIND_FRAME, in.readInt());
            in.readLong();
            byte[] frame = new byte[3];
            in.readFully(frame);
            assertEquals("[7, 8, 9]", Arrays.toString(frame));
        }
        distributor.release();
    }

    @Test
    public void displayPauseAndResumeFollowTheCallbackRulesUntilRelease() throws Exception {
        MultiMirrorSRDistributor distributor = new MultiMirrorSRDistributor(320, 240, 1000000, 30, projection, activity);
        ArgumentCaptor<VirtualDisplay.Callback> display = ArgumentCaptor.forClass(VirtualDisplay.Callback.class);
        ArgumentCaptor<MediaProjection.Callback> stop = ArgumentCaptor.forClass(MediaProjection.Callback.class);
        verify(projection).createVirtualDisplay(any(), eq(320), eq(240), anyInt(), anyInt(), any(), display.capture(),
                any());
        verify(projection).registerCallback(stop.capture(), any());
        // displayActive is private, so it is read by reflection.
        Field active = MultiMirrorSRDistributor.class.getDeclaredField("displayActive");
        active.setAccessible(true);

        // The flag follows the display callback: resumed sets it, paused clears it, any number of
        // times.
        display.getValue().onResumed();
        assertEquals(true, active.get(distributor));
        display.getValue().onPaused();
        assertEquals(false, active.get(distributor));
        display.getValue().onResumed();
        assertEquals(true, active.get(distributor));

        // Release clears the flag and unregisters the very callback that was registered.
        distributor.release();
        assertEquals(false, active.get(distributor));
        verify(projection).unregisterCallback(stop.getValue());
    }
}
