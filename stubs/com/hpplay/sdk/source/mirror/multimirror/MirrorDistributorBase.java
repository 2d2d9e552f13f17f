// Replacement for the casting SDK's distributor base (outside code, not served): a thread that owns
// a MirrorEncoder and writes what it packs to every receiver connected to the mirror port.
package com.hpplay.sdk.source.mirror.multimirror;

import android.os.SystemClock;
import android.view.Surface;

import com.hpplay.sdk.source.log.SourceLog;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MirrorDistributorBase extends Thread {
    private static final String TAG = "MirrorDistributorBase";
    protected MirrorEncoder encoder;
    protected volatile boolean encoderReady;
    public volatile boolean started;
    protected final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /** The receivers' streams; MirrorDistributor adds each receiver that connects to its port. */
    List<OutputStream> receivers = new CopyOnWriteArrayList<>();
    private long timestampUs;

    /** The send time that dispatchBuffers stamps into the next packet's header. */
    protected void updateTimestamp() {
        timestampUs = SystemClock.elapsedRealtimeNanos() / 1000;
    }

    /** Writes the non-null slots to every receiver; a receiver that fails is dropped. */
    protected synchronized void dispatchBuffers(ByteBuffer[] buffers) throws IOException {
        buffers[0].putLong(8, timestampUs);
        for (OutputStream receiver : receivers) {
            try {
                for (ByteBuffer buffer : buffers) {
                    if (buffer != null) {
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.duplicate().get(bytes);
                        receiver.write(bytes);
                    }
                }
                receiver.flush();
            } catch (IOException e) {
                SourceLog.error(TAG, e);
                receivers.remove(receiver);
            }
        }
    }

    /** Stops and frees the codec; the thread stays until release. */
    public void stopEncoding() {
        encoderReady = false;
        if (encoder != null && encoder.codec != null) {
            try {
                encoder.codec.stop();
            } catch (IllegalStateException e) {
                SourceLog.error(TAG, e);
            }
            encoder.codec.release();
            encoder.codec = null;
            Surface surface = encoder.surface;
            if (surface != null) {
                surface.release();
            }
        }
    }

    /** Prepares the encoder and its source anew after stopEncoding. */
    public abstract void restart();

    /** Ends the thread and frees the encoder. */
    public void release() {
        stopRequested.set(true);
        stopEncoding();
    }
}
