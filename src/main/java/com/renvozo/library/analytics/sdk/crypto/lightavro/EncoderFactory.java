package com.renvozo.library.analytics.sdk.crypto.lightavro;

import java.io.OutputStream;

/**
 * Makes the binary encoders.
 */
public class EncoderFactory {
    private static final EncoderFactory DEFAULT = new EncoderFactory();

    public static EncoderFactory get() {
        return DEFAULT;
    }

    /** An encoder that writes straight into out; reuse, when given, is pointed at out instead. */
    public BinaryEncoder directBinaryEncoder(OutputStream out, BinaryEncoder reuse) {
        return reuse == null ? new BinaryEncoder(out) : reuse.configure(out);
    }
}
