/*
 * Checks the app's PDF417 reader on two images built in memory. A symbol drawn by ZXing's writer
 * must decode back to its text and format, and an all-white image must end in NotFoundException.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

/** The reader decodes a symbol drawn by ZXing's own writer, and reports a blank image as not found. */
public class Pdf417ReaderTest {

    /**
     * Turns a bit matrix into opaque black and white ARGB pixels, row by row, and binarizes them
     * as a camera frame would be. A null matrix gives an all-white image.
     */
    private static BinaryBitmap bitmap(int width, int height, BitMatrix matrix) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = matrix != null && matrix.get(x, y);
                pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesWrittenSymbol() throws Exception {
        BitMatrix matrix = new PDF417Writer().encode("STOP 1234", BarcodeFormat.PDF_417, 400, 150);
        // The size comes from the matrix rather than the requested 400 by 150, so every get stays
        // within its bounds.
        Result result = new Pdf417Reader().decode(bitmap(matrix.getWidth(), matrix.getHeight(), matrix));
        assertEquals("STOP 1234", result.getText());
        assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageIsNotFound() throws Exception {
        new Pdf417Reader().decode(bitmap(300, 120, null));
    }
}
