package ch.torsatec.mdc.common.printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ch.torsatec.mdc.common.R;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A Star receipt printer
 */
public class StarPrinter {
	
	private static String TAG = "StarPrinter";
	
	private static final int width = 576;

	private static final int fontB = Integer.parseInt(""    , 2);
	private static final int fontC = Integer.parseInt(""    , 2);

	private static final int bold 	= Integer.parseInt(""   , 2);
	private static final int large 	= Integer.parseInt(""    , 2);

	public static class PrinterException extends Exception {
		int msg;
		PrinterException(int msg) {
			super();
			this.msg = msg;
		}
		public int getMessageId() {
			return msg;
		}
	}
	
	public enum Size { NORMAL, LARGE }
	public enum Bold { ON, OFF }
	public enum Font { SMALL, MEDIUM, LARGE }

	private int fontWidth;
	
	StarIOPort port = null;

	public void open(String portName) throws PrinterException {
		try {
			port = StarIOPort.getPort(portName, "mini", 20000);
			StarPrinterStatus status = port.beginCheckedBlock();
			if (true == status.offline) {
				throw new PrinterException(R.string.star_printer_offline);
			}
		} catch (StarIOPortException e) {
			Log.w(TAG, e);
			throw new PrinterException(R.string.star_open_failed);
		}
	}
	
	public void close() throws PrinterException {
		try {
			StarPrinterStatus status = port.endCheckedBlock();

			if (true == status.coverOpen) {
				throw new PrinterException(R.string.star_cover_open);
			} else if (true == status.receiptPaperEmpty) {
				throw new PrinterException(R.string.star_paper_empty);
			} else if (true == status.offline) {
				throw new PrinterException(R.string.star_printer_offline);
			}
		} catch (StarIOPortException e) {
			Log.w(TAG, e);
			throw new PrinterException(R.string.star_write_failed);
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
					port = null;
				} catch (StarIOPortException e) {
				}
			}
		}
		
	}
	
	/**
	 * setzt den Drucker in die richtigen Startmodi, z.B. font
	 * @throws PrinterException 
	 */
	public void initPrinter() throws PrinterException {
		write(new byte[]{});
		
		write(new byte[]{});
		
		// make sure we are in the right mode
		setMode(Font.MEDIUM, Size.NORMAL, Bold.OFF);
	}
	
	public void center() throws PrinterException {
		write(new byte[]{});
	}
	
	public void alignLeft() throws PrinterException {
		write(new byte[]{});
	}
	
	public void alignRight() throws PrinterException {
		write(new byte[]{});
	}
	
	public void setTabs(int tabs[]) throws PrinterException {
		write(new byte[]{});
		write(new byte[]{});
		for (int t: tabs) {
			write(new byte[]{(byte) t});
		}
		write(new byte[]{});
	}

	public void fw(int value) throws PrinterException {
		byte[] l = new byte[] {0x1b, 0x4a, (byte) value};
		write(l);
	}

	public void printBitmap(InputStream bitmap) throws PrinterException {
		Bitmap x = BitmapFactory.decodeStream(bitmap);
		StarBitmap b = new StarBitmap(x, false, width);
		try {
			byte[] image = b.getImageEscPosDataForPrinting(true, false);
			write(image);
		} catch (StarIOPortException e) {
			Log.w(TAG, e);
			throw new PrinterException(R.string.star_image_write_failed);
		}
	}
	
	public void print(String text) throws PrinterException {
		try {
			byte[] lineData = text.getBytes("windows-1252");
			write(lineData);
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "unsupported encoding");
		}
	}
	
	public static String transform(String line) {
		StringBuilder b = new StringBuilder();
		for (char c: line.toCharArray()) {
			if (c == 188) {
				b.append("1/4");
			} else if (c == 189) {
				b.append("1/2");
			} else if (c == 190) {
				b.append("3/4");
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	public void println(String t) throws PrinterException {
		println(t, true);
	}
	
	public void println(String t, boolean wrap) throws PrinterException {
		String line = t;
		int chars = width / fontWidth;
		if (line.length() > chars && wrap == false) {
			line = line.substring(0, chars);
		}

		try {
			byte[] lineData = line.getBytes("windows-1252");
			write(lineData);
			newLine();
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "unsupported encoding");
		}
	}
	
	public void println(String left, String right) throws PrinterException {
		StringBuilder b = new StringBuilder();
		b.append(left);

		int remaining = (width / fontWidth) - left.length() - right.length();
		Log.d(TAG, "remaining: " + remaining);
		while (remaining-- > 0) {
			b.append(' ');
		}
		
		b.append(right);

		println(b.toString());
	}
	
	public void setMode(Font font, Size size, Bold bold) throws PrinterException {
		int l = 0;
		int w = 1;
		if (size == Size.LARGE) {
			w = 2;
			l = l + large;
		}
		switch (font) {
		case SMALL:
			l = l + fontC;
			fontWidth = 8 * w;
			break;
		case MEDIUM:
			l = l + fontB;
			fontWidth = 9 * w;
			break;
		case LARGE:
			fontWidth = 12 * w;
			break;
		default:
			break;
		}
		if (bold == Bold.ON) {
			l = l + StarPrinter.bold;
		}

		byte[] d = new byte[] {0x1b, 0x21, (byte) l};
		write(d);
		write(new byte[]{});
	}

	/**
	 * sendet verschiedene Texte
	 * 
	 * @throws PrinterException 
	 */
	public void fontTest() throws PrinterException {
		byte[] hA = new byte[] {0x1b, 0x21, (byte) Integer.parseInt("00000000", 2)};
		byte[] hB = new byte[] {0x1b, 0x21, (byte) Integer.parseInt("", 2)};
		byte[] hC = new byte[] {0x1b, 0x21, (byte) Integer.parseInt("", 2)};
		
		byte[] b = new byte[] {};
		byte[] n = new byte[] {};

		byte[] s = new byte[] {};
		byte[] l = new byte[] {};
		byte[] x = new byte[] {};
		
		write(hA);
		write(n);
		write(s);
		println("Schrift A");
		write(b);
		println("Fett");
		write(n);
		write(l);
		println("Gross");
		write(b);
		println("Fett");
		write(n);
		write(x);
		println("Sehr Gross");
		write(b);
		println("Fett");
		
		write(hB);
		write(n);
		write(s);
		println("Schrift B");
		write(b);
		println("Fett");
		write(n);
		write(l);
		println("Gross");
		write(b);
		println("Fett");
		write(n);
		write(x);
		println("Sehr Gross");
		write(b);
		println("Fett");
		
		write(hC);
		write(n);
		write(s);
		println("Schrift C");
		write(b);
		println("Fett");
		write(n);
		write(l);
		println("Gross");
		write(b);
		println("Fett");
		write(n);
		write(x);
		println("Sehr Gross");
		write(b);
		println("Fett");
	}

	public void newLine() throws PrinterException {
		write(new byte[]{});
	}

	/**
	 * horizontale Linie
	 * @throws PrinterException 
	 */
	public void hl(int defaultOffset, int appendOffset) throws PrinterException {
		write(new byte[]{});
		write(new byte[]{});
		write(new byte[]{});
		write(new byte[]{});
	}

	private void write(byte[] b) throws PrinterException {
		try {
			port.writePort(b, 0, b.length);
		} catch (StarIOPortException e) {
			Log.w(TAG, e);
			throw new PrinterException(R.string.star_write_failed);
		}
	}
}
