package app.barcode.datamatrix;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Map;

public final class DataMatrixWriter implements Writer {

    // 将矩阵按比例缩放到目标尺寸
    private static BitMatrix scaleMatrix(ByteMatrix matrix, int width, int height) {
        // The scale factor is the largest whole number of pixels per module that fits both axes,
        // so modules stay square. Example: 14x14 modules into 100x100 gives 7 px per module, a
        // 98x98 drawing and a 1 px margin on each side.
        int dw = matrix.getWidth(); // 矩阵宽高（模块数）
        int dh = matrix.getHeight();
        // Taking the max keeps the factor at least 1 when the target is smaller than the matrix.
        int max_w = Math.max(width, dw);
        int max_h = Math.max(height, dh);
        int ww = max_w / dw;
        int hh = max_h / dh;
        int dpi = Math.min(ww, hh); // 每个模块的像素大小（放大倍数）
        int tmpw = dpi * dw;
        int tmph = dpi * dh;
        int x = (max_w - tmpw) / 2;  // 水平居中偏移（像素）
        int y = (max_h - tmph) / 2;  // 垂直居中偏移（像素）
        BitMatrix m_bmp;
        // If either requested side is below the module count, 0 included, the image is one pixel
        // per module with no margin.
        if (height >= dh && width >= dw) { // 目标尺寸不小于原始，按目标尺寸创建画布
            m_bmp = new BitMatrix(width, height);
        } else {
            m_bmp = new BitMatrix(dw, dh);
            x = y = 0;
        }
        m_bmp.clear(); // 先填充白色背景
        int posx = x, posy = y;
        for (int a = 0; a < dh; ++a, posy += dpi) { // 行
            posx = x; // 每行都从最左侧开始
            for (int b = 0; b < dw; ++b, posx += dpi) { // 列
                  // Only set modules are drawn; the rest stays as cleared background.
                  if (matrix.get(b, a) == 1) {
                        // 黑色像素（码点）需要绘制。
                        m_bmp.setRegion(posx, posy, dpi, dpi);
                   }
            }
        }
        return m_bmp;
    }

    /**
     * Encode the DefaultPlacement into a BitMatrix.
     *
     * @param grid     the mapping from symbol coordinates to module values 二维数据矩阵
     * @param symbol   the SymbolInfo to use for the encoding 符号信息（数据尺寸、区域尺寸等）
     *
     * @param width the requested BitMatrix width in pixels
     * @param height the requested BitMatrix height in pixels
     *
     * @return the symbol in BitMatrix form
     */
    private static BitMatrix placeModules(DefaultPlacement grid, SymbolInfo symbol, int width, int height) {
        // Each data region gets a one-module frame: a solid left column and bottom row, and an
        // alternating top row and right column. Example: one 8x8 data region becomes a 10x10
        // symbol.
        int symbolWidth = symbol.getSymbolDataWidth(); // 二维码实际宽度 (列数)
        int symbolHeight = symbol.getSymbolDataHeight(); // 二维码实际高度（行数）
        ByteMatrix matrix = new ByteMatrix(symbol.getSymbolWidth(), symbol.getSymbolHeight()); // 包含边框的最终矩阵尺寸

        // matrixY runs ahead of y because border rows are inserted, so the two indexes must stay
        // separate.
        int matrixY = 0;

        for (int y = 0; y < symbolHeight; y ++) { // 遍历每一行，符号模块网格的行索引
            // Fill the top edge with alternate 0 / 1
            int matrixX;
            if ((y % symbol.matrixHeight) == 0) { // 如果当前行位于区域行边界
                matrixX = 0;
                for (int x = 0; x < symbol.getSymbolWidth(); x++) { // 整行交替写入 1/0 作为顶部边框
                    // The top row starts set at column 0 and alternates across the whole symbol
                    // width.
                    matrix.set(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            for (int x = 0; x < symbolWidth; x ++) {  // 遍历列
                // Fill the left edge with full black modules
                if ((x % symbol.matrixWidth) == 0) { // 左边框（全黑）
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                // 写入实际模块值（来自 grid）
                matrix.set(matrixX, matrixY, grid.getBit(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbol.matrixWidth) == symbol.matrixWidth - 1) { // 右边框（交替
                    // Right-edge alternation follows the data row index y, not matrixY.
                    matrix.set(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full black modules
            if ((y % symbol.matrixHeight) == symbol.matrixHeight - 1) { // 底部边框（全黑）
                matrixX = 0;
                for (int x = 0; x < symbol.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }

        return scaleMatrix(matrix, width, height);
    }


    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                              Map<EncodeHintType,?> hints) {

        // Empty input is rejected before any encoding work.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        // Zero is allowed and yields a one-pixel-per-module image.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
        }

        // Try to get the force shape & min / max size
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        // Without hints the shape is unrestricted and no size bounds apply. A hint value of the
        // wrong type fails with ClassCastException.
        if (hints != null) {
            SymbolShapeHint requestedShape =
                    (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
            if (requestedShape != null) {
                shape = requestedShape;
            }
            Dimension requestedMinSize = (Dimension) hints.get(
                    EncodeHintType.MIN_SIZE);
            if (requestedMinSize != null) {
                minSize = requestedMinSize;
            }
            Dimension requestedMaxSize = (Dimension) hints.get(
                    EncodeHintType.MAX_SIZE);
            if (requestedMaxSize != null) {
                maxSize = requestedMaxSize;
            }
        }

        //1. step: Data encodation
        String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

        // The same shape and size bounds go to the encoder and here, so the chosen symbol matches
        // the codeword stream.
        SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);

        //2. step: ECC generation（纠错码）
        String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);

        //3. step: Module placement in Matrix
        DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(),
                symbolInfo.getSymbolDataHeight());
        // Bits must be placed before placeModules reads them.
        placement.place();

        //4. step: low-level encoding
        return placeModules(placement, symbolInfo, width, height);
    }

}
