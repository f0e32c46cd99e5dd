/*
 * Opens a block with its first slice. The mkblk path carries the full block size, the body holds
 * the slice the controller chose, and the inherited handleResponse then continues the block with
 * bput steps.
 */
package app.upload;

import android.util.Pair;

import com.renvozo.puff.PuffModels.UploadResult;

import ds.UploadClient;

import java.util.Locale;

public class MakeBlockStep extends ChunkUploadStep {

    public MakeBlockStep(UploadClient uploader, long chunkSize, int blockIndex, long offset) {
        super(uploader, chunkSize, blockIndex, offset);
    }

    /**
     * Private, so this does not override the parent's uploadChunk. runStep below is redeclared so
     * that this request is the one used.
     */
    private Pair<UploadResult, Long> uploadChunk(UploadSession session) {
        byte[] bytes = session.readBlock(getBlockIndex(), getChunkSize());
        String requestUrl = String.format(Locale.ENGLISH, "/mkblk/%d", chunkSize);
        String finalUrl = String.format("%s%s", session.getKey(), requestUrl);

        long start = System.currentTimeMillis();
        UploadResult response = uploader.upload(finalUrl, session.buildRequest(bytes),
                session.getListener(), session.getCallback());

        long end = System.currentTimeMillis();
        boolean success = response != null && response.isSuccess();
        // Every request, successful or not, feeds the chunk-size controller.
        session.getSpeedController().onChunkUploaded(bytes.length, end - start, success);
        return new Pair<>(response, (long) bytes.length);
    }

    @Override
    public Pair<UploadResult, UploadStep> runStep(UploadSession session) {
        return handleResponse(session, uploadChunk(session));
    }
}
