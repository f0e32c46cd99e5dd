/*
 * Runs the print steps as blocking calls, so callers keep them off the main thread. The usual
 * order is to fetch a pin code with getPinCodeFromOurServerSync, upload the picture under that
 * code with uploadPictureFileSync, then write the code's QR image with getQRCode. Every step turns
 * a network, parse or file failure into null or false instead of throwing. The QR and screenshot
 * files share one folder, keyed by the pin code.
 */
package com.renvozo.ibon.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvozo.ibon.MYConfig;
import com.renvozo.ibon.bean.ServerDataPinCode;
import com.renvozo.ibon.bean.ServerResponse;
import com.renvozo.ibon.net.GraceHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The convenience-store print flow: a pin code from the app's server, the picture uploaded under
 * it, and the pin code's QR code saved for the store's scanner.
 */
public class SevenElevenOperationUtils {
    /**
     * The base of every endpoint; each call appends its file name to it.
     */
    static final String SERVER = "https://service.example/api/ibon/";
    /**
     * The side length asked of the encoder, in pixels; the bitmap takes the matrix's own width and
     * height.
     */
    private static final int QR_SIZE = 512;

    /** Asks the app's server for a pin code; null when the call fails. */
    public static ServerResponse<ServerDataPinCode> getPinCodeFromOurServerSync() {
        String body = GraceHttpClient.syncGet(SERVER + "pincode.json");
        // syncGet gives null on a failed or non-2xx call; isEmpty treats that and an empty body
        // alike.
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            // The TypeToken keeps the generic argument, so data is built as a ServerDataPinCode
            // and not as a plain map.
            return new Gson().fromJson(body, new TypeToken<ServerResponse<ServerDataPinCode>>() {
            }.getType());
        } catch (RuntimeException e) {
            // Malformed JSON raises a Gson runtime exception, which ends here as null.
            return null;
        }
    }

    /** Uploads the picture under the pin code; true when the server took it. */
    public static boolean uploadPictureFileSync(ServerDataPinCode pinCode, String picturePath) {
        // The checks run before any network call, so a missing code or a path that is not a
        // regular file costs nothing.
        if (pinCode == null || TextUtils.isEmpty(pinCode.getPincode()) || picturePath == null || !new File(picturePath).isFile()) {
            return false;
        }
        String body = GraceHttpClient.syncPostFile(SERVER + "upload.json?pincode=" + pinCode.getPincode(), new File(picturePath));
        if (TextUtils.isEmpty(body)) {
            return false;
        }
        try {
            // The raw class is enough because only ret and data are read. An answer with ret 0 but
            // no data still fails isSuccess.
            ServerResponse<?> response = new Gson().fromJson(body, ServerResponse.class);
            return response != null && response.isSuccess();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Saves the pin code's QR code at generateQrCodeSavePath; true when it was written. */
    public static boolean getQRCode(String pinCode) {
        if (TextUtils.isEmpty(pinCode)) {
            return false;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(pinCode, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            // RGB_565 has no alpha channel, which two opaque colours do not need.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // A set matrix cell is a dark module.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            File file = new File(generateQrCodeSavePath(pinCode));
            File parent = file.getParentFile();
            // The folder is created only here, so the first QR write also makes it for the
            // screenshot path.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect; the result is compress's
                // own success flag.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (WriterException | IOException e) {
            return false;
        }
    }

    /**
     * For pin code "123" this is <filesDir>/ibon/qrcode_123.png.
     */
    public static String generateQrCodeSavePath(String pinCode) {
        return new File(baseDir(), "qrcode_" + pinCode + ".png").getPath();
    }

    /**
     * The same folder as the QR image: pin code "123" gives ibon_123.jpg.
     */
    public static String generateScreenShotSavePath(String pinCode) {
        return new File(baseDir(), "ibon_" + pinCode + ".jpg").getPath();
    }

    /**
     * The app's internal files folder, so the files need no storage permission and are removed
     * with the app.
     */
    private static File baseDir() {
        return new File(MYConfig.getApplication().getFilesDir(), "ibon");
    }
}
