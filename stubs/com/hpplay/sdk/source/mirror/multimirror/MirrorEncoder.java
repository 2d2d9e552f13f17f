// Replacement for the casting SDK's mirror encoder (outside code, not served): H.264 on
// android.media.MediaCodec, fed by an input surface, with its output packed into slots for the
// receivers. Each packet is a 16-byte header (int payload length, int kind, long timestamp that
// MirrorDistributorBase stamps) followed by its payload slots.
package com.hpplay.sdk.source.mirror.multimirror;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.hpplay.sdk.source.log.SourceLog;

import java.nio.ByteBuffer;

public class MirrorEncoder {
    private static final String TAG = "MirrorEncoder";
    static final int HEADER_SIZE = 16;
    static final int KIND_FRAME = 0;
    static final int KIND_FORMAT = 1;
    /** packFrame: nothing to send (no buffer or an empty one). */
    static final int NO_DATA = -10000;
    /** packFrame: codec config, already sent through packFormat. */
    static final int CONFIG_FRAME = -10001;

    public MediaCodec codec;
    public Surface surface;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public long timeoutUs = 10000;
    public ByteBuffer[] outputBuffers;
    /** SPS and PPS of the current format; sent again before each key frame for late receivers. */
    private ByteBuffer config = ByteBuffer.allocate(0);

    /** Starts the encoder with output to callback; false when the codec can't be had. */
    public boolean prepare(int width, int height, int bitrate, int frameRate, MediaCodec.Callback callback) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.setCallback(callback);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            codec.start();
            return true;
        } catch (Exception e) {
            SourceLog.error(TAG, e);
            return false;
        }
    }

    /** slots[0] the header, slots[1] the codec config (csd-0 then csd-1). */
    public void packFormat(ByteBuffer[] slots, MediaFormat format) {
        ByteBuffer sps = format.getByteBuffer("csd-0");
        ByteBuffer pps = format.getByteBuffer("csd-1");
        config = ByteBuffer.allocate((sps == null ? 0 : sps.remaining()) + (pps == null ? 0 : pps.remaining()));
        if (sps != null) {
            config.put(sps.duplicate());
        }
        if (pps != null) {
            config.put(pps.duplicate());
        }
        config.flip();
        slots[0] = header(config.remaining(), KIND_FORMAT);
        slots[1] = config.duplicate();
    }

    /**
     * slots[0] the header, slots[1] the codec config before a key frame (else null), slots[2] the
     * frame. Returns the payload length, or NO_DATA / CONFIG_FRAME for a buffer that is not sent,
     * which is then released here.
     */
    public int packFrame(ByteBuffer[] slots, ByteBuffer output, int index, MediaCodec.BufferInfo info) {
        int skip = output == null || info.size <= 0 ? NO_DATA
                : (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? CONFIG_FRAME : 0;
        if (skip != 0) {
            if (index >= 0) {
                releaseOutputBuffer(codec, index);
            }
            return skip;
        }
        ByteBuffer frame = output.duplicate();
        frame.limit(info.offset + info.size).position(info.offset);
        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        slots[1] = key ? config.duplicate() : null;
        slots[2] = frame.slice();
        int length = (key ? config.remaining() : 0) + info.size;
        slots[0] = header(length, KIND_FRAME);
        return length;
    }

    public void releaseOutputBuffer(MediaCodec codec, int index) {
        codec.releaseOutputBuffer(index, false);
    }

    private static ByteBuffer header(int length, int kind) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        header.putInt(length).putInt(kind).putLong(0).flip();
        return header;
    }
}
