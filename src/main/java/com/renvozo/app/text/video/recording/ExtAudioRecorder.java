/*
 * Records 16-bit PCM from the microphone into a WAV file as a state machine. prepare opens the
 * file with a blank 44-byte header and an AudioRecord, then goes to READY. start spawns a writer
 * thread that copies audio into the file and tracks the peak sample while the state is RECORDING.
 * stop ends the thread and fills in the header; cancel deletes the file. Each failure sets ERROR
 * and reports to the callback from the RecordConfig.
 */
package com.renvozo.app.text.video.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a PCM WAV file with the settings of a RecordConfig (sample rate,
 * channels, 16-bit samples): setOutputFile, prepare, start, then stop (keeps the file) or cancel
 * (deletes it); release frees the microphone, and prepare may run again for the next take. The
 * loudest sample since the last call is read through getMaxAmplitude.
 */
public class ExtAudioRecorder {

    public enum State {INITIALIZING, READY, RECORDING, STOPPED, ERROR}

    /** Told when the microphone or the file fails. */
    public interface RecordCallback {
        void onRecorderFailure(FailRecorder recorder);
    }

    private final RecordConfig config;
    /**
     * Volatile because the writer thread loops on it and may set it to ERROR.
     */
    private volatile State state = State.INITIALIZING;
    private String outputFile;
    private AudioRecord audioRecord;
    private RandomAccessFile out;
    private Thread writer;
    /**
     * Written by the writer thread and reset by getMaxAmplitude on the caller's thread.
     */
    private volatile int maxAmplitude;

    public ExtAudioRecorder(RecordConfig config) {
        this.config = config;
    }

    public State getState() {
        return state;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void prepare() {
        // Frees any earlier recorder and file first, so prepare can run again for a new take.
        release();
        try {
            int channelMask = config.getChannels() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            // Bytes, not samples. At 44100 Hz the floor is 8820 bytes, which is 0.1 s of mono
            // 16-bit audio, unless the device minimum is larger.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(config.getSampleRate(), channelMask,
                    AudioFormat.ENCODING_PCM_16BIT), config.getSampleRate() / 5);
            File file = new File(outputFile);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new RandomAccessFile(file, "rw");
            // Empties a file left over from an earlier take before the placeholder header is
            // written.
            out.setLength(0);
            // Reserves the header space; audio follows at offset 44, and writeWavHeader fills
            // these bytes in at stop.
            out.write(new byte[44]);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.getSampleRate(), channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone not available");
            }
            state = State.READY;
        } catch (IOException | RuntimeException e) {
            // Any failure, including a microphone that did not initialize, leaves the state ERROR,
            // so start does nothing.
            fail(FailRecorder.FailType.NO_PERMISSION, e);
        }
    }

    public void start() {
        if (state != State.READY) {
            return;
        }
        // Copied into locals so the thread keeps its own references even after release clears the
        // fields.
        final AudioRecord record = audioRecord;
        final RandomAccessFile file = out;
        final byte[] buffer = new byte[config.getSampleRate() / 5];
        record.startRecording();
        state = State.RECORDING;
        writer = new Thread(() -> {
            try {
                while (state == State.RECORDING) {
                    int read = record.read(buffer, 0, buffer.length);
                    // A negative read is an AudioRecord error code and ends the loop.
                    if (read < 0) {
                        break;
                    } else if (read == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    for (int i = 0; i + 1 < read; i += 2) {
                        // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte
                        // keeps its sign. Example: bytes 0x10, 0xFF give -240, which counts as
                        // 240.
                        int sample = Math.abs((short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)));
                        if (sample > maxAmplitude) {
                            maxAmplitude = sample;
                        }
                    }
                    // Written straight after the previous data, since the file pointer moves on
                    // from offset 44.
                    file.write(buffer, 0, read);
                }
            } catch (IOException | InterruptedException e) {
                fail(FailRecorder.FailType.UNKNOWN, e);
            }
        }, "ExtAudioRecorder");
        writer.start();
    }

    /** The loudest sample (0..32767) since the last call. */
    public int getMaxAmplitude() {
        int value = maxAmplitude;
        // Reset on each read, so every call reports only the peak since the previous call.
        maxAmplitude = 0;
        return value;
    }

    /** Ends the take and completes the WAV file. */
    public void stop() {
        if (state != State.RECORDING) {
            return;
        }
        // Waits for the writer thread before the header is written, so no audio write overlaps the
        // seek to 0.
        endRecording();
        try {
            writeWavHeader();
            state = State.STOPPED;
        } catch (IOException e) {
            fail(FailRecorder.FailType.UNKNOWN, e);
        }
    }

    /** Ends the take and deletes its file. */
    public void cancel() {
        endRecording();
        closeFile();
        if (outputFile != null) {
            // The file is deleted only after closeFile has closed it.
            new File(outputFile).delete();
        }
        state = State.STOPPED;
    }

    public void release() {
        endRecording();
        closeFile();
        state = State.INITIALIZING;
    }

    private void endRecording() {
        // Leaving RECORDING is what makes the writer loop exit.
        if (state == State.RECORDING) {
            state = State.STOPPED;
        }
        if (audioRecord != null) {
            try {
                // Thrown when the recorder never started; that is ignored so cleanup goes on.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
        }
        if (writer != null) {
            try {
                // Waits at most two seconds for the writer thread to finish.
                writer.join(2000);
            } catch (InterruptedException ignored) {
            }
            writer = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void closeFile() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    private void writeWavHeader() throws IOException {
        int channels = config.getChannels() == 2 ? 2 : 1;
        int sampleRate = config.getSampleRate();
        // Audio bytes are everything written after the 44-byte header.
        int dataLength = (int) (out.length() - 44);
        out.seek(0);
        out.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so each value is byte-reversed to give the
        // little-endian order WAV uses; this field is the file size minus 8.
        out.writeInt(Integer.reverseBytes(36 + dataLength));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format code 1 means uncompressed PCM.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) channels));
        out.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate: for example 44100 Hz mono gives 44100 × 1 × 2 = 88200 bytes a second.
        out.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
        // Block align: the bytes in one frame of all channels, here 2 per channel.
        out.writeShort(Short.reverseBytes((short) (channels * 2)));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataLength));
        // The file is closed once the header is written, so a finished take keeps no open handle.
        closeFile();
    }

    private void fail(FailRecorder.FailType type, Throwable error) {
        state = State.ERROR;
        // The callback is optional; with none set, only the ERROR state marks the failure.
        if (config.getCallback() != null) {
            config.getCallback().onRecorderFailure(new FailRecorder(type, error));
        }
    }
}
