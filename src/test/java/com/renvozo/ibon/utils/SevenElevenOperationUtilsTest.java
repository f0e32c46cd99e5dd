package com.renvozo.ibon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renvozo.ibon.bean.ServerDataPinCode;
import com.renvozo.ibon.bean.ServerResponse;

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

/** The print upload: a pin code from the app's server, the picture under it, the pin code's QR code. */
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
    public void pictureGoesUpUnderANewPinCodeAndItsQrCodeIsSaved() throws IOException {
        ServerResponse<ServerDataPinCode> response = SevenElevenOperationUtils.getPinCodeFromOurServerSync();
        assertNotNull(response);
        assertTrue(response.isSuccess());
        ServerDataPinCode pinCode = response.getData();
        assertEquals(10, pinCode.getPincode().length());
        assertTrue(Long.parseLong(pinCode.getDeadline()) > System.currentTimeMillis());

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        assertTrue(SevenElevenOperationUtils.uploadPictureFileSync(pinCode, picture.getPath()));
        assertTrue(SevenElevenOperationUtils.getQRCode(pinCode.getPincode()));
        assertTrue(new File(SevenElevenOperationUtils.generateQrCodeSavePath(pinCode.getPincode())).length() > 0);
    }

    @Test
    public void unknownPinCodeIsRefused() throws IOException {
        ServerDataPinCode unknown = new com.google.gson.Gson().fromJson("{\"pincode\":\"0000000000\"}", ServerDataPinCode.class);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1});
        }
        assertFalse(SevenElevenOperationUtils.uploadPictureFileSync(unknown, picture.getPath()));
    }
}
