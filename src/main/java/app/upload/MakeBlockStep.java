package app.upload;

import android.util.Pair;

import com.renvozo.puff.a_2.d_2;

import app.upload.ChunkUploader;

import java.util.Locale;

public class MakeBlockStep extends ChunkUploadStep {

    public MakeBlockStep(ChunkUploader uploader, long chunkSize, int blockIndex, long offset) {
        super(uploader, chunkSize, blockIndex, offset);
    }

    private Pair<d_2, Long> uploadChunk(UploadSession session) {
        byte[] bytes = session.readBlock(getBlockIndex(), getChunkSize());
        // The path carries the full block size even when the body is only the first slice.
        String requestUrl = String.format(Locale.ENGLISH, "/mkblk/%d", chunkSize);
        String finalUrl = String.format("%s%s", session.getKey(), requestUrl);

        long start = System.currentTimeMillis();
        d_2 response = uploader.upload(finalUrl, session.buildRequest(bytes),
                session.getListener(), session.getCallback());

        long end = System.currentTimeMillis();
        if (response != null && response.a()) {
            // Only successful requests feed the chunk-size controller.
            session.getSpeedController().onChunkUploaded(bytes.length, end - start, response.a());
        }
        return new Pair<>(response, (long) bytes.length);
    }

    @Override
    public Pair<d_2, UploadStep> runStep(UploadSession session) {
        return handleResponse(session, uploadChunk(session));
    }
}
