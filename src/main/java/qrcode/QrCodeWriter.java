/*
 * Implements the ZXing Writer interface for QR codes only. encode validates its arguments, reads
 * the error correction level and margin from the hints, and lets ZXing's Encoder build the module
 * matrix. scaleMatrix then enlarges that matrix by a whole-number factor and centres it in an
 * output bitmap at least as large as the requested size.
 */
package qrcode;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * Encodes QR codes and scales the module matrix to the requested size, keeping a quiet zone.
 */
public final class QrCodeWriter implements Writer {

    private static BitMatrix scaleMatrix(QRCode qr, int width, int height, int quietZone) {
        ByteMatrix originalMatrix = qr.getMatrix();
        if (originalMatrix == null) {
            throw new IllegalStateException();
        }
        int matrixWidth = originalMatrix.getWidth();
        int matrixHeight = originalMatrix.getHeight();
        // The quiet zone is counted on both sides of each dimension.
        int codeWidth = matrixWidth + (quietZone << 1);
        int codeHeight = matrixHeight + (quietZone << 1);
        // Requests smaller than the code plus quiet zone, including 0, are raised to that minimum.
        int outputWidth = Math.max(width, codeWidth);
        int outputHeight = Math.max(height, codeHeight);

        // Whole-number scale that fits both dimensions. For example, a 21-module matrix with a
        // quiet zone of 4 needs 29, so a 200x200 request gives 200 / 29 = 6.
        int multiple = Math.min(outputWidth / codeWidth, outputHeight / codeHeight);

        // Padding centres the scaled modules, so the quiet zone appears as padding rather than as
        // drawn modules; continuing the example, (200 - 126) / 2 = 37.
        int leftPadding = (outputWidth - (matrixWidth * multiple)) / 2;
        int topPadding = (outputHeight - (matrixHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < matrixHeight; inputY++, outputY += multiple) {
            for (int inputX = 0, outputX = leftPadding; inputX < matrixWidth; inputX++, outputX += multiple) {
                // Only dark modules, stored as 1, are drawn, each as a multiple-by-multiple
                // square.
                if (originalMatrix.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + "x" + height);
        }

        // These defaults apply when no hints are given: the lowest error correction level and a
        // quiet zone of four modules.
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Going through toString lets the hint be either the enum value or its name.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        // The hints are also passed to ZXing's Encoder, which reads its own keys from them.
        QRCode qrMatrix = Encoder.encode(contents, errorCorrectionLevel, hints);
        return scaleMatrix(qrMatrix, width, height, quietZone);
    }

}
