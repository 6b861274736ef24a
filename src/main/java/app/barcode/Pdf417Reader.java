/*
 * Finds PDF417 symbols in a binary bitmap and turns each into a ZXing Result. ZXing's Detector
 * first locates the symbols and their corner points. PDF417ScanningDecoder then decodes each
 * symbol, using codeword-width bounds estimated from the horizontal distances between those
 * points. Each Result carries the text, raw bytes, corner points, error-correction level and any
 * extra PDF417 metadata. The public decode overloads ask only for the first symbol. The reader
 * keeps no state between calls.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;
import com.google.zxing.pdf417.PDF417Common;
import com.google.zxing.pdf417.PDF417ResultMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** This implementation can detect and decode PDF417 codes in an image.  */
public final class Pdf417Reader implements Reader {

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        // A null hint map means the detector runs with no hints.
        return decode(image, null);
    }

    /**
     * Decodes the first PDF417 code found in the image.
     */
    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws ChecksumException, FormatException, NotFoundException {
        // Passing false asks the detector for a single symbol; an empty array or a null first
        // entry both become NotFoundException.
        Result[] result = decodeAll(image, hints, false);
        if (result == null || result.length == 0 || result[0] == null) {
        	throw NotFoundException.getNotFoundInstance();
        }
        return result[0];
    }

	/**
	 * Each detected point set yields exactly one Result, in detector order. A decode failure on
	 * any symbol throws out of the whole call, so no partial list is returned.
	 */
	private static Result [] decodeAll(BinaryBitmap image, Map<DecodeHintType, ?> hints,
		boolean multiple) throws ChecksumException, FormatException, NotFoundException
	{
		List<Result> results = new ArrayList<Result>();
		PDF417DetectorResult detect = Detector.detect(image, hints, multiple);
		for (ResultPoint [] points : detect.getPoints()) {
			// Points 4 to 7 are the corners the decoder scans from. The width bounds come from all
			// eight points.
			DecoderResult decodeResult = PDF417ScanningDecoder.decode(detect.getBits(),
                    points[4], points[5], points[6], points[7],
					minCodewordWidth(points), maxCodewordWidth(points));
			Result result = new Result(
				decodeResult.getText(), decodeResult.getRawBytes(), points, BarcodeFormat.PDF_417);
			result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decodeResult.getECLevel());

			PDF417ResultMetadata metadata = (PDF417ResultMetadata) decodeResult.getOther();
			if (metadata != null)
				result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, metadata);
			results.add(result);
		}
		return results.toArray(new Result[results.size()]);
	}

	/**
	 * Returns the largest of four horizontal width estimates: points 0 to 4 and 1 to 5 taken as
	 * one codeword, and points 6 to 2 and 7 to 3 scaled from stop-pattern modules to codeword
	 * modules. Multiplying before dividing keeps integer precision; for example, 36 px with 17 and
	 * 18 modules gives 36*17/18 = 34.
	 */
	private static int maxCodewordWidth(ResultPoint[] p) {
		return Math.max(
		   Math.max(pointDistance(p[0], p[4]), pointDistance(p[6], p[2]) * PDF417Common.MODULES_IN_CODEWORD / PDF417Common.MODULES_IN_STOP_PATTERN),
		   Math.max(pointDistance(p[1], p[5]), pointDistance(p[7], p[3]) * PDF417Common.MODULES_IN_CODEWORD / PDF417Common.MODULES_IN_STOP_PATTERN));
	}

	/**
	 * Only the x difference counts, truncated to int. A missing point gives 0, so it cannot raise
	 * the maximum.
	 */
	private static int pointDistance(ResultPoint a, ResultPoint b) {
		if (a == null || b == null)
			return 0;
		return (int) Math.abs(a.getX() - b.getX());
	}

	private static int minCodewordWidth(ResultPoint[] p) {
		return Math.min(
		   Math.min(minPointDistance(p[0], p[4]), minPointDistance(p[6], p[2]) * PDF417Common.MODULES_IN_CODEWORD / PDF417Common.MODULES_IN_STOP_PATTERN),
		   Math.min(minPointDistance(p[1], p[5]), minPointDistance(p[7], p[3]) * PDF417Common.MODULES_IN_CODEWORD / PDF417Common.MODULES_IN_STOP_PATTERN));
	}

	/**
	 * A missing point yields Integer.MAX_VALUE here, the opposite of pointDistance, so that it
	 * does not pull the minimum down to 0.
	 */
	private static int minPointDistance(ResultPoint a, ResultPoint b) {
		if (a == null || b == null)
			return Integer.MAX_VALUE;
		return (int) Math.abs(a.getX() - b.getX());
	}

	/**
	 * There is no per-decode state to clear.
	 */
	@Override
	public void reset() {
	}

}
