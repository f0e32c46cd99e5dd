/*
 * Concrete client that installs the Puff log adapter and builds the interceptor chain for
 * token-based uploads. It creates beans and command uploads whose options carry the caller's
 * access token, which TokenFetcher signs and sends.
 */
package com.renvozo.puff.meitu;

import com.renvozo.puff.PuffClient;
import com.renvozo.puff.PuffConfig;
import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffOption;
import com.renvozo.puff.interceptor.PuffCommand;

import java.util.List;

import app.upload.interceptor.DefaultUploadInterceptor;
import app.upload.interceptor.RetryInterceptor;
import app.upload.interceptor.TokenSortInterceptor;
import app.upload.interceptor.UploadInterceptor;
import logging.Logger2;

public class TokenPuffClient extends PuffClient {

    public TokenPuffClient(PuffConfig config) {
        super(config);
    }

    public static TokenPuffClient create(PuffConfig config) {
        // Each call replaces Logger2's logger with a new adapter, and that adapter registers the
        // shared LogHandler with LogCenter again.
        installLogger();
        return new TokenPuffClient(config);
    }

    private static void installLogger() {
        Logger2.setLogger(new PuffLogAdapter());
    }

    @Override
    protected List<UploadInterceptor> createInterceptors() {
        // Runs from the PuffClient constructor. The interceptors are added in this fixed order,
        // and getInterceptors returns them in the same order.
        interceptors.add(new RetryInterceptor());
        interceptors.add(new TokenFetcher());
        interceptors.add(new TokenSortInterceptor());
        interceptors.add(new TimeoutCallbackProvider());
        interceptors.add(new DefaultUploadInterceptor());
        return interceptors;
    }

    public MPuffBean createBean(String app, String uploadPath, PuffFileType fileType, String feature, String accessToken) {
        PuffOption puffOption = getDefaultOption();
        // TokenFetcher reads this accessToken extra for the signature and for the Access-Token
        // header.
        puffOption.putExtra("accessToken", accessToken);
        puffOption.setUserAgent(UploadReportUtils.buildUserAgent(app, feature));
        return new MPuffBean(app, uploadPath, fileType, puffOption);
    }

    public void uploadCommand(String app, PuffFileType fileType, String accessToken, String commandParams) {
        String uploadPath = String.format("xxxxx.%s", commandParams);
        PuffOption puffOption = getDefaultOption();
        puffOption.setKeepSuffix(true);
        // The token is stored through putCommandValue under the same accessToken extra that
        // createBean sets.
        PuffCommand puffCommand = new PuffCommand(app, uploadPath, fileType, puffOption);
        puffCommand.putCommandValue("accessToken", accessToken);
        UploadCall uploadCall = createTask(puffCommand);
        uploadCall.execute(null);
    }
}
