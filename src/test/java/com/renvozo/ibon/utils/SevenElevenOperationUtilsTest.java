/*
 * Calls the synchronous picture upload against a fresh local AppServer that has handed out no pin
 * codes. It uses a pin code parsed from JSON and a one-byte file in the app's cache directory, and
 * expects the upload to return false. After each test the server is stopped and the redirect
 * property cleared.
 */
package com.renvozo.ibon.utils;

import static org.junit.Assert.assertFalse;

import com.renvozo.ibon.bean.ServerDataPinCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import appserver.AppServer;
import appserver.ServerRedirect;

/** The print upload refuses a picture under a pin code that the server never handed out. */
@RunWith(RobolectricTestRunner.class)
public class SevenElevenOperationUtilsTest {
    private AppServer server;

    @Before
    public void startServer() throws IOException {
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    @Test
    public void unknownPinCodeIsRefused() throws IOException {
        ServerDataPinCode unknown = new com.google.gson.Gson().fromJson("{\"pincode\":\"0000000000\"}", ServerDataPinCode.class);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // One byte is enough, because the refusal under test comes from the unknown pin code
            // and not from the picture content.
            out.write(new byte[]{1});
        }
        assertFalse(SevenElevenOperationUtils.uploadPictureFileSync(unknown, picture.getPath()));
    }
}
