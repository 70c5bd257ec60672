/*
 * Static helpers that prepare images and text for the receipt printer and pull text back out of
 * command data. normalizeImage scales small images up, pads them with white to multiples of 8 and
 * thresholds them to pure black and white with monochromeToBW. removeDiacritics and the getBytesAs
 * methods turn strings into bytes for the text path in EpsonDataCreator, and removeEpsonCommands
 * walks a command stream, skipping the command bytes and keeping the rest.
 */
package sk.meldelor.epson;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import cz.calnora.printer.Other;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;

public class EpsonUtils {
	
	private static Bitmap creteMonochromeBitmap(Bitmap src) {
		// Draws src through a zero-saturation colour matrix into a new ARGB_8888 bitmap, which
		// gives greyscale output, not two-level output.
		int width = src.getWidth(), height = src.getHeight();
		Bitmap bmpMonochrome = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpMonochrome);
		ColorMatrix ma = new ColorMatrix();
		ma.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(ma));
		canvas.drawBitmap(src, 0, 0, paint);
		return bmpMonochrome;
	}
    
    public static byte[] getBytesAsCP852(String s) {
		try {
			return s.getBytes("");
		} catch (UnsupportedEncodingException ex) {
			// When the charset is unavailable, this fallback emits one byte per character: ASCII
			// unchanged, the listed accented letters mapped to fixed bytes, and any other
			// character replaced by a space (32).
			byte[] b = new byte[s.length()];
			for (int i = 0; i < b.length; i++) {
				char c = s.charAt(i);
				if (c < 128) {
					b[i] = (byte) c;
				} else {
					switch (c) {
					// 144 = 0x90 = 0000 0000 0000 0000 0000 0000 1001 0000
					case 'Á':b[i] = (byte)181;break;// 181 = 0xb5 = 0000 0000 0000 0000 0000 0000 1011 0101
					case 'É':b[i] = (byte)144;break;	
					case 'Í':b[i] = (byte)214;break;// 214 = 0xd6 = 0000 0000 0000 0000 0000 0000 1101 0110
					case 'Ó':b[i] = (byte)224;break;
					case 'Š':b[i] = (byte)230;break;
					case 'Č':b[i] = (byte)172;break;
					case 'Ž':b[i] = (byte)166;break;
					case 'Ú':b[i] = (byte)233;break;
					case 'Ý':b[i] = (byte)237;break;
					case 'Ř':b[i] = (byte)252;break;
					
					case 'á':b[i] = (byte)160;break;
					case 'í':b[i] = (byte)161;break;
					case 'ó':b[i] = (byte)162;break;
					case 'š':b[i] = (byte)231;break;
					case 'ž':b[i] = (byte)167;break;
					case 'ú':b[i] = (byte)163;break;
					case 'ý':b[i] = (byte)236;break;
					case 'ř':b[i] = (byte)253;break;

					case 'Ü':b[i] = (byte)154;break;
					case 'ü':b[i] = (byte)129;break;
					case 'Ö':b[i] = (byte)153;break;
					case 'ö':b[i] = (byte)148;break;
					case 'ß':b[i] = (byte)225;break;
					case 'Ä':b[i] = (byte)142;break;
					case 'ä':b[i] = (byte)132;break;
					
					case 'č':b[i] = (byte)159;break;
					case 'é':b[i] = (byte)130;break;
					case 'ě':b[i] = (byte)216;break;
					case 'ů':b[i] = (byte)133;break;
					case 'ň':b[i] = (byte)229;break;
					case 'ď':b[i] = (byte)212;break;
					case 'Ď':b[i] = (byte)210;break;
					case 'Ň':b[i] = (byte)213;break;
					case 'Ť':b[i] = (byte)155;break;
					case 'ť':b[i] = (byte)156;break;
					case 'Ě':b[i] = (byte)183;break;
					case 'Ů':b[i] = (byte)222;break;

					default:
						b[i] = 32;
					}
				}
			}
			return b;
		}
	}

    public static byte[] getBytesAsCP858(String s) {
		try {
			return s.getBytes("");
		} catch (UnsupportedEncodingException ex) {
			return "".getBytes();
		}
	}
    
    public static void monochromeToBW(Bitmap bmpOriginal) {        
        if (bmpOriginal != null) {
	        int width = bmpOriginal.getWidth();
	        int height = bmpOriginal.getHeight();
	        
	        for(int y = 0; y < height; ++y) {
	        	for(int x = 0; x < width; ++x) {
	        		int color = bmpOriginal.getPixel(x, y);
	                // The weights sum to 1000, so 128000 is level 128 scaled up; mid grey
	                // (128,128,128) gives exactly 128000 and becomes white, while pure red gives
	                // 76245 and becomes black.
	                int lum = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
	                int alpha = Color.alpha(color);
	                // Pixels with alpha of 128 or less become white whatever their colour;
	                // setPixel works in place, so the bitmap must be mutable.
	                bmpOriginal.setPixel(x, y, lum < 128000 && alpha > 128 ? 0xFF000000 : 0xFFFFFFFF);
	            }
	        }
        }
    }
	
	
    public static Bitmap normalizeImage(Bitmap bitmap, int scale) {
		if (bitmap != null) {
			// Scaling up happens only if the result stays within 384 pixels wide: with scale 2 a
			// 192-pixel image becomes 384, while a 200-pixel one is left alone.
			if (scale != 1 && bitmap.getWidth() <= (384 / scale)) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, false);
			}
			int rest = bitmap.getWidth() % 8;
			int restY = bitmap.getHeight() % 8;
			if (rest != 0 || restY != 0) {
				// Pads both sides up to the next multiple of 8 on a white canvas; a 100-pixel
				// width gives rest 4, a 104-pixel canvas and the image drawn 2 pixels in.
				Bitmap padBitmap = Bitmap.createBitmap((bitmap.getWidth() + 7) / 8 * 8, (bitmap.getHeight() + 7) / 8 * 8, Bitmap.Config.ARGB_8888);
				padBitmap.eraseColor(0xFFFFFFFF);
				Canvas c = new Canvas(padBitmap);
				c.drawBitmap(bitmap, rest / 2, restY / 2, null);
				bitmap = padBitmap;
			}
			// Thresholding runs on the padded copy when one was made, otherwise on the caller's
			// bitmap itself.
			EpsonUtils.monochromeToBW(bitmap);
        }
        return bitmap;
    }

    private static Bitmap resizeBitmap(Bitmap bitmap, int width) {
        // The width is rounded up to a multiple of 8, and the height is scaled to match and
        // rounded up too; a 760x500 bitmap with width 380 gives 384x256.
        int newWidth = ((width+7)/8)*8;
        int newHeight = bitmap.getHeight() * newWidth / bitmap.getWidth();
        newHeight = ((newHeight+7)/8)*8;

        // Only a width change triggers Other.resizeImage; if the width already matches, the height
        // is left as is even when it is not a multiple of 8.
        if(bitmap.getWidth()!=newWidth) {
            bitmap = Other.resizeImage(bitmap, newWidth, newHeight);
        }
        return bitmap;
    }
    
    public static String removeDiacritics(String s) {
		// Splits letters into a base plus combining marks and deletes the marks, so "Č" becomes
		// "C"; letters with no decomposition, such as "ß", stay, and the euro sign becomes "e".
		return Normalizer
			.normalize(s, Normalizer.Form.NFD)
			.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
			.replace('€','e');
	}
	
	/**
	 * Skips the printer control sequences in the data and returns the remaining text.
	 */
	public static String removeEpsonCommands(byte[] data) throws IOException {
        // Java bytes are signed, so values of 128 and up are negative, never match these cases and
        // are copied through.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = data.length;
		for (int i = 0; i < len; i++) {
			switch (data[i]) {
			case 27:// Esc
				// ESC followed by '@' is taken as two bytes long; any other ESC command is taken
				// as three bytes.
				if (data[i + 1] == 0x40) {
					i += 1;
				} else {
					i += 2;
				}
				break;
			// Byte 28 drops itself and one following byte; byte 30 drops itself and two.
			case 28:
				i += 1;
				break;
			case 30:
				i += 2;
				break;
			case 29:
				// GS followed by '(' drops eight bytes in all, and other GS commands drop three; a
				// zero byte right after is also consumed.
				if (data[i + 1] == 40) {
					i += 7;
				} else {
					i += 2;
				}
				if (i + 1 < len && data[i + 1] == 0) {
					byte[] cancel = "".getBytes();
					bos.write(cancel);
					i += 1;
				}
				break;
			default:
				bos.write(data[i]);
			}
		}
		return bos.toString("");
    }

}
