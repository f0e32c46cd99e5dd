/*
 * Finds the device's video decoders for one MIME format by scanning the codecs the platform
 * reports, skipping encoders, and returns their names wrapped in a CodecInfo. An empty list means
 * the device has no decoder for that format.
 */
package com.renvozo.chaos.dispatcher;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/** The video decoders of the device, by format (H264 = video/avc, H265 = video/hevc). */
public final class CodecRegistry {

    /** The names of the decoders of one format. */
    public static final class CodecInfo {
        public final List<String> codecs;

        CodecInfo(List<String> codecs) {
            this.codecs = codecs;
        }
    }

    private CodecRegistry() {
    }

    public static CodecInfo getH264CodecInfo() {
        return decodersOf("video/avc");
    }

    public static CodecInfo getH265CodecInfo() {
        return decodersOf("video/hevc");
    }

    private static CodecInfo decodersOf(String mime) {
        List<String> names = new ArrayList<>();
        // ALL_CODECS lists every codec, not only the regular ones. The list is built anew on each
        // call, with nothing cached.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // The MIME match ignores case. The break adds each decoder's name only once, even
                // if it lists the type twice.
                if (type.equalsIgnoreCase(mime)) {
                    names.add(info.getName());
                    break;
                }
            }
        }
        return new CodecInfo(names);
    }
}
