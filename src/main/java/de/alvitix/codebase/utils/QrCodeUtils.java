package de.alvitix.codebase.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Hilfsklasse für die Erzeugung von Qr-Codes.
 * 
 */
public class QrCodeUtils {

	/**
	 * Erzeugt ein Bitmap der 200x200 QR-Codes mit dem übergebenen Inhalt.
	 * 
	 * @param qrCodeContent
	 *            Der Inhalt des QR-Codes
	 * @return QR-Code als Bitmap
	 */
	public static Bitmap getQrCodeBitmap(String qrCodeContent) {

		if ((qrCodeContent == null) || qrCodeContent.trim().equals("")) {
			return null;
		}

		qrCodeContent = qrCodeContent.trim();

		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix bitMatrix = null;
		try {
			// 200x200 is the requested size. ZXing returns a larger matrix when the content needs
			// more modules, so the bitmap can exceed 200 px.
			bitMatrix = writer.encode(qrCodeContent, BarcodeFormat.QR_CODE, 200, 200);
		} catch (WriterException e1) {
			// On failure bitMatrix stays null and toBitmap returns null. Callers get null both for
			// blank input and for encoding errors.
			e1.printStackTrace();
		}
		return toBitmap(bitMatrix);
	}

	/**
	 * Erzeugt ein Bitmap aus einer Bit-Matrix.
	 * 
	 * @param matrix
	 *            Eine Bit-Matrix
	 * @return Bitmap, erzeugt aus der Bit-Matrix
	 */
	private static Bitmap toBitmap(BitMatrix matrix) {

		if (matrix == null) {
			return null;
		}

		int height = matrix.getHeight();
		int width = matrix.getWidth();
		// RGB_565 has no alpha channel. Every pixel is set explicitly to black or white.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bmp;
	}
}
