/*
 * Screen-capture video source for multi-device mirroring: a MediaProjection virtual display draws
 * into the MirrorEncoder input surface, and each encoded output is packed and sent to the
 * receivers through the base class dispatchBuffers. The constructor prepares the encoder with
 * codecCallback and then creates the display, so encoded data can arrive either through that
 * callback or through the polling loop in run. Display and projection callbacks run on the main
 * looper and toggle displayActive, which gates the draining in run. releaseProjectionCallbacks
 * tears the display down for both stopEncoding and release, and restart rebuilds the encoder and
 * the display.
 */
package com.hpplay.sdk.source.mirror.multimirror;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;

import com.hpplay.sdk.source.log.SourceLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@SuppressLint("WrongConstant")
@TargetApi(21)
public class MultiMirrorSRDistributor extends MirrorDistributorBase {

    private static final String TAG = "MultiMirrorSRDistributor";
    private Context context;
    /**
     * Capture size in pixels, given both to the encoder and to the virtual display.
     */
    private int width;
    private int height;
    private int bitrate;
    private int frameRate;
    private MediaProjection mediaProjection;
    private Handler handler;
    /**
     * Three slots that packFrame fills for each encoded frame, sent together in one dispatch.
     */
    private ByteBuffer[] dataBuffers;
    /**
     * Two slots that packFormat fills when the output format is reported.
     */
    private ByteBuffer[] formatBuffers;
    /**
     * Set on display pause and cleared on resume; run never reads it, because displayActive is the
     * gate.
     */
    private boolean paused;
    private VirtualDisplay virtualDisplay;
    private int dpi = 1;
    private MediaProjectionCallback mediaProjectionCallback;
    private VirtualDisplayCallback virtualDisplayCallback;
    /**
     * Written by the display and projection callbacks on the main looper and read by run; while it
     * is false, run only sleeps.
     */
    private boolean displayActive;
    /**
     * Encoder output comes here on the callback thread. packFrame fills dataBuffers and signals
     * skipped frames with NO_DATA or CONFIG_FRAME; those are neither dispatched nor released here.
     */
    private MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            SourceLog.debug(TAG, "------------->onInputBufferAvailable " + index);
        }

        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
            // 在这里获取数据
            SourceLog.debug(TAG, "------------->onOutputBufferAvailable " + index);
            ByteBuffer outputBuffer = codec.getOutputBuffer(index);
            int ret = encoder.packFrame(dataBuffers, outputBuffer, index, bufferInfo);
            if (ret != MirrorEncoder.CONFIG_FRAME
                    && ret != MirrorEncoder.NO_DATA
                    && index >= 0) {
                try {
                    // The timestamp is refreshed before every dispatch, for frames and format data
                    // alike.
                    updateTimestamp();
                    dispatchBuffers(dataBuffers);
                    // Dispatch comes before releaseOutputBuffer because, once an output buffer is
                    // released, MediaCodec may overwrite it.
                    encoder.releaseOutputBuffer(codec, index);
                } catch (Exception e) {
                    SourceLog.error(TAG, e);
                }
            }
        }

        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            SourceLog.debug(TAG, "------------->onError " + e.toString());
            // A codec error stops encoding, and that also releases the virtual display and the
            // projection callback.
            stopEncoding();
        }

        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            SourceLog.debug(TAG, "------------->onOutputFormatChanged  ");
            // Each format change is packed into its own two-slot array and dispatched at once,
            // apart from frame data.
            encoder.packFormat(formatBuffers, format);
            try {
                SourceLog.debug(TAG, "----------------------------------->INFO_OUTPUT_FORMAT_CHANGED ");
                updateTimestamp();
                dispatchBuffers(formatBuffers);
            } catch (Exception e) {
                SourceLog.error(TAG, e);
            }
        }
    };

    public MultiMirrorSRDistributor(int width, int height, int bitrate,
                                    int frameRate, MediaProjection mediaProjection, Context context
    ) {
        super();
        this.context = context;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.mediaProjection = mediaProjection;
        // createEncoder must run before startScreenRecord, which hands encoder.surface to the
        // virtual display.
        encoder = new MirrorEncoder();
        createEncoder();
        dataBuffers = new ByteBuffer[3];
        formatBuffers = new ByteBuffer[2];
        startScreenRecord();

    }

    /**
     * encoderReady records whether prepare succeeded; it gates both startScreenRecord and the
     * draining in run.
     */
    private void createEncoder() {
        encoderReady = encoder.prepare(width, height, bitrate, frameRate,
                codecCallback);
    }

    /**
     * Returns false, with no display created, if the encoder is not ready, the projection is null
     * or creation throws. On success the display renders into encoder.surface, and display and
     * projection callbacks arrive on the main looper through handler.
     */
    private boolean startScreenRecord() {
        if (!encoderReady) {
            SourceLog.warn(TAG, "startEncoder failed");
            return false;
        } else if (mediaProjection == null) {
            SourceLog.warn(TAG, "mMediaProjection is null");
            return false;
        } else {
            try {
                SourceLog.debug(TAG, "startEncoder create screen record function");
                handler = new Handler(context.getMainLooper());
                virtualDisplayCallback = new VirtualDisplayCallback(this);
                virtualDisplay = mediaProjection
                        .createVirtualDisplay(
                                TAG + "-display",
                                width,
                                height,
                                dpi,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                encoder.surface, virtualDisplayCallback, handler);
                mediaProjectionCallback = new MediaProjectionCallback();
                mediaProjection.registerCallback(mediaProjectionCallback, handler);
            } catch (Exception e) {
                SourceLog.error(TAG, e);
                return false;
            }
            return true;
        }
    }

    /**
     * Polling loop. It sleeps 10 ms while the display is paused or stopped or the encoder is not
     * ready. Otherwise it drains output with the standard dequeue codes: a format change, changed
     * buffers, or 0 or more for a frame index.
     */
    public void run() {
        started = true;
        super.run();
        while (!stopRequested.get()) {
            if (!displayActive || !encoderReady) {
                try {
                    SourceLog.debug(TAG, "------------> waite ");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep is only logged; the loop still ends only
                    // through stopRequested or the break below.
                    SourceLog.error(TAG, e);
                }
            } else {
                try {
                    // After encoder.timeoutUs the call returns INFO_TRY_AGAIN_LATER, which matches
                    // no branch, so the loop rechecks its flags and dequeues again.
                    int index = encoder.codec.dequeueOutputBuffer(encoder.bufferInfo, encoder.timeoutUs);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = encoder.codec.getOutputFormat();
                        encoder.packFormat(formatBuffers, format);
                        try {
                            updateTimestamp();
                            dispatchBuffers(formatBuffers);
                        } catch (IOException e) {
                            SourceLog.error(TAG, e);
                        }
                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Keeps the cached encoder.outputBuffers array current after the
                        // buffers-changed signal; frames here still read through getOutputBuffer.
                        encoder.outputBuffers = encoder.codec.getOutputBuffers();
                    } else if (index >= 0) {
                        ByteBuffer outputBuffer = encoder.codec.getOutputBuffer(index);
                        // Same skip rule as the async callback: NO_DATA and CONFIG_FRAME mean
                        // nothing is sent or released.
                        int ret = encoder.packFrame(dataBuffers, outputBuffer, index, encoder.bufferInfo);
                        if (ret != MirrorEncoder.CONFIG_FRAME
                                && ret != MirrorEncoder.NO_DATA
                                && index >= 0) {
                            try {
                                updateTimestamp();
                                dispatchBuffers(dataBuffers);
                                encoder.releaseOutputBuffer(encoder.codec, index);
                            } catch (Exception e) {
                                SourceLog.error(TAG, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    SourceLog.error(TAG, e);
                    // A failing call ends the loop only once release has cleared encoderReady;
                    // otherwise the error is logged and polling goes on.
                    if (!encoderReady) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Releases the display first, then calls onStop directly so that displayActive goes false and
     * run stops draining, and only then unregisters the projection callback. Each step nulls its
     * field, so a second call does nothing.
     */
    private void releaseProjectionCallbacks() {
        SourceLog.debug(TAG, "releaseMediaProjectionCallbacks");
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjectionCallback != null) {
            mediaProjectionCallback.onStop();
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjectionCallback = null;
        }
    }

    @Override
    public void stopEncoding() {
        // Besides the base stop, it tears down the display and projection callback so that restart
        // can build new ones.
        super.stopEncoding();
        releaseProjectionCallbacks();
    }

    @Override
    public void restart() {
        SourceLog.debug(TAG, "restartEncoder");
        // Prepares the encoder again and creates a new virtual display on its new surface, reusing
        // the same MediaProjection.
        createEncoder();
        startScreenRecord();
    }

    @Override
    public void release() {
        super.release();
        // With encoderReady cleared, run goes to the sleeping branch, and a call failing
        // mid-dequeue breaks the loop.
        encoderReady = false;
        SourceLog.debug(TAG, "---> release");
        releaseProjectionCallbacks();
    }

    @SuppressLint("NewApi")
    private class MediaProjectionCallback extends MediaProjection.Callback {
        public void onStop() {
            SourceLog.debug(TAG, "MediaProjectionCallback onStop");
            displayActive = false;
        }
    }

    @SuppressLint("NewApi")
    private static class VirtualDisplayCallback extends VirtualDisplay.Callback {
        private static final String TAG = "VirtualDisplayCallback";
        private WeakReference<MultiMirrorSRDistributor> owner;

        public VirtualDisplayCallback(MultiMirrorSRDistributor screenCast) {
            owner = new WeakReference<MultiMirrorSRDistributor>(screenCast);
        }

        public void onResumed() {
            if (owner == null) {
                SourceLog.debug(TAG, "onResumed mReference is null");
                return;
            }
            MultiMirrorSRDistributor screenCast = owner.get();
            if (screenCast == null) {
                SourceLog.debug(TAG, "onResumed screenCast is null");
                return;
            }
            // A resume clears paused and starts output again.
            if (screenCast.paused) {
                screenCast.paused = false;
            }
            screenCast.displayActive = true;
        }

        public void onPaused() {
            if (owner == null) {
                SourceLog.debug(TAG, "onPaused mReference is null");
                return;
            }
            SourceLog.debug(TAG, "VirtualDisplayCallback onPaused");
            MultiMirrorSRDistributor screenCast = owner.get();
            if (screenCast == null) {
                SourceLog.debug(TAG, "onResumed screenCast is null");
                return;
            }
            // paused only records the pause; clearing displayActive is what halts draining in run.
            screenCast.paused = true;
            screenCast.displayActive = false;
        }

        public void onStopped() {
            if (owner == null) {
                SourceLog.debug(TAG, "onPaused mReference is null");
                return;
            }
            SourceLog.debug(TAG, "VirtualDisplayCallback onPaused");
            MultiMirrorSRDistributor screenCast = owner.get();
            if (screenCast == null) {
                SourceLog.debug(TAG, "onResumed screenCast is null");
                return;
            }
            // Unlike onPaused, a stop leaves paused as it is.
            screenCast.displayActive = false;
            SourceLog.debug(TAG, "VirtualDisplayCallback onStop");
        }
    }
}
