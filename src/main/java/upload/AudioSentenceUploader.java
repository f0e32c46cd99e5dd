/*
 * Records microphone audio into a WAV file and sends it to the speech service. startRecording
 * first writes a 44-byte placeholder, then starts a writer thread that appends PCM until the
 * volatile recording flag clears, and then fills in the header. finishRecording stops and joins
 * that thread before uploading, while cancelRecording deletes the take. Upload results come back
 * on a network callback and are moved to the UI thread before they touch the activity or callback.
 */
package upload;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.renvozo.app.text.video.bean.AudioSentenceBean;
import com.renvozo.app.text.video.bean.TitleContentBean;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import app.network.ApiUrls;

/**
 * Records a spoken text as a mono 16-bit 8 kHz WAV file, uploads it to the app's speech service,
 * which answers with the timed sentences it heard, and fetches the texts offered for reading
 * aloud. The recording screen gets the file and the sentences back as its result
 * (RESULT_FILE_PATH, RESULT_AUDIO_SENTIENCE), as TextVideoDesignFragment reads them.
 */
public class AudioSentenceUploader extends BaseApi {

    public static final String RESULT_FILE_PATH = "RESULT_FILE_PATH";
    public static final String RESULT_AUDIO_SENTIENCE = "RESULT_AUDIO_SENTIENCE";
    /**
     * At 16-bit mono this is 16000 bytes of audio per second, the byte rate written into the
     * header.
     */
    private static final int SAMPLE_RATE = 8000;

    /** Failures of the recording or of the upload; an upload failure counts as a recording error. */
    public abstract static class UploadCallback {
        public void onRecordError() {
        }

        public void onUploadFailed() {
            onRecordError();
        }
    }

    private Activity activity;
    private UploadCallback callback;
    private String filePath;
    private AudioRecord audioRecord;
    private Thread writer;
    private volatile boolean recording;

    public boolean isRecording() {
        return recording;
    }

    public void startRecording(Activity activity, String filePath, UploadCallback callback) {
        // Stops and joins any earlier take first, so two writer threads never append to files at
        // once.
        release();
        this.activity = activity;
        this.filePath = filePath;
        this.callback = callback;
        // getMinBufferSize returns a negative error code for unsupported settings, and the floor
        // of SAMPLE_RATE / 5 = 1600 bytes (0.1 s of audio) keeps the size positive.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        // Holds the file only until the writer thread owns it, so the catch below closes it when
        // setup fails.
        RandomAccessFile opened = null;
        try {
            File file = new File(filePath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            final RandomAccessFile out = opened = new RandomAccessFile(file, "rw");
            // Truncates any earlier content and reserves the header's 44 bytes; writeWavHeader
            // fills them once the data length is known.
            out.setLength(0);
            out.write(new byte[44]);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // The constructor does not throw when the microphone is unavailable, so the state
            // check turns that case into the shared failure path.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone not available");
            }
            audioRecord.startRecording();
            recording = true;
            final AudioRecord record = audioRecord;
            final byte[] buffer = new byte[bufferSize];
            // The thread uses the startRecording arguments, not the fields, so its error report
            // still reaches the callback after release clears the fields.
            writer = new Thread(() -> {
                try {
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        // A negative count is an error code; the loop ends and the header is still
                        // written over the audio captured so far.
                        if (read < 0) {
                            break;
                        } else if (read == 0) {
                            Thread.sleep(10);
                        } else {
                            out.write(buffer, 0, read);
                        }
                    }
                    writeWavHeader(out);
                } catch (IOException | InterruptedException e) {
                    recording = false;
                    if (callback != null && activity != null) {
                        activity.runOnUiThread(callback::onRecordError);
                    }
                } finally {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }, "AudioSentenceRecorder");
            writer.start();
            // The writer thread now owns the file and closes it in its finally block.
            opened = null;
        } catch (IOException | RuntimeException e) {
            recording = false;
            stopRecord();
            if (opened != null) {
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
            }
            if (callback != null) {
                callback.onRecordError();
            }
        }
    }

    /** Ends the take, keeps the file and uploads it; the sentences heard become the screen's result. */
    public void finishRecording() {
        // Without an active take there is nothing to upload, so a second call does nothing.
        if (!recording) {
            return;
        }
        // stopRecord waits for the writer thread so its header is normally in the file before the
        // upload reads it.
        stopRecord();
        upload(activity, filePath, callback);
    }

    /** Ends the take and deletes its file. */
    public void cancelRecording() {
        // Read before stopRecord clears the flag; only a running take has its file deleted.
        boolean wasRecording = recording;
        stopRecord();
        if (wasRecording && filePath != null) {
            new File(filePath).delete();
        }
    }

    public void release() {
        stopRecord();
        activity = null;
        callback = null;
    }

    private void stopRecord() {
        // Clearing the flag first lets the writer loop exit; stop throws IllegalStateException
        // when the record never started, and it is released either way.
        recording = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (writer != null) {
            try {
                // Waits at most 2000 ms so the caller's thread is not held indefinitely.
                writer.join(2000);
            } catch (InterruptedException ignored) {
            }
            writer = null;
        }
    }

    /**
     * RandomAccessFile writes big-endian, so each number is byte-reversed to the little-endian WAV
     * layout; for 2 s of audio dataLength is 32000 and the RIFF size is 36 + 32000 = 32036.
     */
    private static void writeWavHeader(RandomAccessFile out) throws IOException {
        int dataLength = (int) (out.length() - 44);
        int byteRate = SAMPLE_RATE * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + dataLength));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM) and 1 channel; the later shorts are block align 2 and 16 bits per sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataLength));
    }

    /**
     * Sends the WAV file to the speech service. The sentences it hears are handed back to the
     * activity as its result and the activity finishes; no sentence or a failed request is an
     * upload failure.
     */
    public void upload(final Activity activity, final String filePath, final UploadCallback callback) {
        upload(filePath, new PagerResponseCallback<AudioSentenceBean>() {
            @Override
            public void onPageResult(List<AudioSentenceBean> sentences, boolean firstPage, boolean endReached,
                    boolean isCache) {
                super.onPageResult(sentences, firstPage, endReached, isCache);
                // With no activity there is nowhere to deliver a result, so the sentences are
                // dropped.
                if (activity == null) {
                    return;
                }
                // setResult and finish must run on the UI thread, and the response may arrive on
                // another thread.
                activity.runOnUiThread(() -> {
                    if (sentences == null || sentences.isEmpty()) {
                        if (callback != null) {
                            callback.onUploadFailed();
                        }
                        return;
                    }
                    Intent data = new Intent();
                    data.putExtra(RESULT_FILE_PATH, filePath);
                    // putParcelableArrayListExtra takes only an ArrayList, so the list is copied
                    // into one.
                    data.putParcelableArrayListExtra(RESULT_AUDIO_SENTIENCE, new ArrayList<>(sentences));
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                });
            }

            @Override
            public void handleResponseFailure(ResponseBean reason) {
                // Base handling runs first, then the caller learns of the failure on the UI
                // thread.
                super.handleResponseFailure(reason);
                if (callback != null && activity != null) {
                    activity.runOnUiThread(callback::onUploadFailed);
                }
            }
        });
    }

    /** Sends the WAV file to the speech service; the callback gets the sentences it heard (the camera's recording page). */
    public void upload(String filePath, PagerResponseCallback<AudioSentenceBean> callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "audio/sentences.json");
        // The file goes as the multipart part named "file"; the request is sent through BaseApi's
        // POST.
        request.addFile("file", new File(filePath));
        POST(request, callback);
    }

    /** Fetches the texts that the recording screen offers to read aloud. */
    public void loadTextItems(PagerResponseCallback<TitleContentBean> callback) {
        HttpRequest2 request = new HttpRequest2();
        request.url(ApiUrls.getApiUrl() + "audio/sentence_texts.json");
        GET(request, callback);
    }
}
