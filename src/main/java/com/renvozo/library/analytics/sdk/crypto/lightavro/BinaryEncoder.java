/*
 * Writes values in Avro's binary form into one output stream through two private helpers that turn
 * an IOException into an unchecked one. Ints and union indexes go through writeLong, and strings
 * use it for their byte length, so each number becomes one zig-zag varint. Array and map starts
 * and items write nothing; only item counts and the closing zero reach the stream.
 */
package com.renvozo.library.analytics.sdk.crypto.lightavro;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Avro's binary encoding straight into a stream: ints and longs as zig-zag varints, doubles as 8
 * little-endian bytes, strings as their UTF-8 length and bytes, a union branch as its index, and
 * arrays and maps as one block (item count, items) closed by a zero count.
 */
public class BinaryEncoder extends Encoder {
    private OutputStream out;

    BinaryEncoder(OutputStream out) {
        this.out = out;
    }

    /**
     * Points a reused encoder at a new stream, as EncoderFactory.directBinaryEncoder does.
     */
    BinaryEncoder configure(OutputStream out) {
        this.out = out;
        return this;
    }

    private void write(int b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeInt(int n) {
        writeLong(n);
    }

    @Override
    public void writeLong(long n) {
        // Zig-zag turns small signed values into small unsigned ones: 0 gives 0, -1 gives 1, 1
        // gives 2, -2 gives 3.
        long value = (n << 1) ^ (n >> 63);
        // Seven bits a byte, low bits first, with the high bit set while more bytes follow: 300
        // zig-zags to 600 and is written as D8 04.
        while ((value & ~0x7FL) != 0) {
            write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        write((int) value);
    }

    @Override
    public void writeDouble(double d) {
        long bits = Double.doubleToRawLongBits(d);
        for (int i = 0; i < 8; i++) {
            // The lowest byte goes first, which gives the little-endian order.
            write((int) (bits >>> (8 * i)) & 0xFF);
        }
    }

    @Override
    public void writeString(String str) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars, so "é" is written as length 2 and then its two
        // bytes.
        writeLong(bytes.length);
        write(bytes);
    }

    @Override
    public void writeIndex(int unionIndex) {
        writeInt(unionIndex);
    }

    @Override
    public void writeArrayStart() {
    }

    @Override
    public void setItemCount(long itemCount) {
        // A count of zero writes nothing, so an empty array is written as the closing zero alone.
        if (itemCount > 0) {
            writeLong(itemCount);
        }
    }

    @Override
    public void startItem() {
    }

    @Override
    public void writeArrayEnd() {
        write(0);
    }

    @Override
    public void writeMapStart() {
    }

    @Override
    public void writeMapEnd() {
        write(0);
    }

    @Override
    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
