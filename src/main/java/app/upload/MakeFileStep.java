/*
 * Final step of a chunked upload. It builds the mkfile path from the file size, the Base64-encoded
 * MIME type and file name, an optional key and extra fields. It posts the stored block contexts
 * joined by commas and returns the result with no next step.
 */
package app.upload;

import android.text.TextUtils;
import android.util.Pair;

import com.renvozo.puff.PuffOption;
import com.renvozo.puff.PuffManager;
import com.renvozo.puff.PuffModels.UploadResult;

import ds.UploadClient;
import app.upload.db.BlockDao;
import logging.Logger2;
import util2.Base64Util;
import util2.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MakeFileStep extends UploadStep {

    private final UploadClient uploader;

    public MakeFileStep(UploadClient uploader) {
        this.uploader = uploader;
    }

    @Override
    public Pair<UploadResult, UploadStep> runStep(UploadSession session) {
        File file = new File(session.getBean().getFilePath());
        PuffOption option = session.getBean().getPuffOption();

        // 文件名和mimeType
        String encodedMimeType = Base64Util.encodeBase64(option.mimeType);
        String encodedFileName = Base64Util.encodeBase64(file.getName());
        String mkfileUrl = String.format(Locale.ENGLISH,
                "/mimeType/%s/fname/%s", encodedMimeType, encodedFileName);

        String keySegment = "";
        if (!TextUtils.isEmpty(session.getToken().key)) {
            String anotherKey = session.getToken().key;
            // Only a non-empty token key adds the /key/<base64> segment; otherwise the segment is
            // omitted and a warning is logged.
            keySegment = String.format("/key/%s", Base64Util.encodeBase64(anotherKey));
        } else {
            Logger2.warnFormat("Token key == null or empty! %s", session.getToken());
        }

        // 附加字段
        String magicField = "";
        if (option.getExtraFields().size() != 0) {
            String[] magicVariables = new String[option.getExtraFields().size()];
            int index = 0;
            for (Map.Entry<?, ?> et : option.getExtraFields().entrySet()) {
                String encodedKey = Base64Util.encodeBase64(String.valueOf(et.getValue()));
                // Field names go into the path as they are and only values are Base64-encoded, so
                // an entry x -> a adds /x/<base64 of a>.
                magicVariables[index] = String.format(Locale.ENGLISH, "%s/%s", et.getKey(), encodedKey);
                index++;
            }
            // With no extra fields magicField stays empty and nothing is appended.
            magicField = "/" + StringUtil.join(magicVariables, "/");
        }
        // /mkfile/<fileSize>/mimeType/<mimeType>/fname/<fname>(/key/<key>)(/<var>/<value>)*
        String url = String.format(Locale.ENGLISH, "/mkfile/%d%s%s%s",
                session.getFileSize(), mkfileUrl, keySegment, magicField);

        // 上传合成文件的请求
        BlockDao.updateUploadState(PuffManager.getContext(), session.computeFileHash(), 1);
        List<String> cacheContexts = BlockDao.queryContexts(PuffManager.getContext(), session.computeFileHash());
        // Contexts are joined in the order the database query returns them, and a null list is
        // treated as empty.
        if (cacheContexts == null) {
            cacheContexts = new ArrayList<>();
        }

        String[] temps = new String[cacheContexts.size()];
        for (int i = 0; i < cacheContexts.size(); i++) {
            String context = cacheContexts.get(i);
            temps[i] = context;
        }
        byte[] bytes = StringUtil.join(temps, ",").getBytes();
        String finalUrl = String.format("%s%s", session.getKey(), url);
        UploadResult result = uploader.upload(finalUrl, session.buildRequest(bytes),
                session.getListener(), session.getCallback());
        // A null next step ends the loop in StrategyUploader, so this becomes the upload's result.
        return new Pair<>(result, null);
    }
}
