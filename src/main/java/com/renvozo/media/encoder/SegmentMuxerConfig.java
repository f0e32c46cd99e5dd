package com.renvozo.media.encoder;

/**
 * The settings of one segment that SegmentMuxer hands to its native muxer; only the native side
 * reads them.
 */
public class SegmentMuxerConfig {
}
