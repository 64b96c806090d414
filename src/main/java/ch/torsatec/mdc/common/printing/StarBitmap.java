package ch.torsatec.mdc.common.printing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.stario.StarIOPortException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A picture as black and white dots for a receipt printer: scaled down to at most maxWidth dots,
 * transparent counts as white, darker than mid grey prints black (optionally with Floyd-Steinberg
 * dithering for photos).
 */
class StarBitmap {

	private final int bytesPerRow;
	/** one row of dots each, 8 dots a byte, leftmost in the high bit; 1 = black */
	private final byte[][] rows;

	StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
		Bitmap b = picture.getWidth() <= maxWidth ? picture : Bitmap.createScaledBitmap(picture, maxWidth,
				Math.max(1, picture.getHeight() * maxWidth / picture.getWidth()), true);
		int w = b.getWidth();
		bytesPerRow = (w + 7) / 8;
		rows = new byte[b.getHeight()][bytesPerRow];
		float[] err = new float[w + 2];
		float[] nextErr = new float[w + 2];
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < w; x++) {
				int p = b.getPixel(x, y);
				float lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000f;
				float v = 255 - Color.alpha(p) * (255 - lum) / 255 + err[x + 1];
				boolean black = v < 128;
				if (black) {
					rows[y][x >> 3] |= 0x80 >> (x & 7);
				}
				if (dithering) {
					float e = v - (black ? 0 : 255);
					err[x + 2] += e * 7 / 16;
					nextErr[x] += e * 3 / 16;
					nextErr[x + 1] += e * 5 / 16;
					nextErr[x + 2] += e / 16;
				}
			}
			float[] t = err;
			err = nextErr;
			nextErr = t;
			Arrays.fill(nextErr, 0);
		}
	}

	/**
	 * The picture as ESC/POS raster images (GS v 0) of up to 255 rows each. With compress, runs of
	 * blank rows are sent as paper feeds (ESC J n) instead. Page mode is not supported.
	 */
	byte[] getImageEscPosDataForPrinting(boolean compress, boolean pageMode) throws StarIOPortException {
		if (pageMode) {
			throw new StarIOPortException("page mode is not supported for images");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int y = 0; y < rows.length;) {
			boolean blank = compress && isBlank(rows[y]);
			int end = y + 1;
			while (end < rows.length && end - y < 255 && (!compress || isBlank(rows[end]) == blank)) {
				end++;
			}
			if (blank) {
				out.write(new byte[] {0x1b, 0x4a, (byte) (end - y)}, 0, 3);
			} else {
				out.write(new byte[] {0x1d, 0x76, 0x30, 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8),
						(byte) (end - y), 0}, 0, 8);
				for (int i = y; i < end; i++) {
					out.write(rows[i], 0, bytesPerRow);
				}
			}
			y = end;
		}
		return out.toByteArray();
	}

	private static boolean isBlank(byte[] row) {
		for (byte b : row) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}
}
