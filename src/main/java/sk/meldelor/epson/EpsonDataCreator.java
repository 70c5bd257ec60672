/*
 * Builds one byte stream of printer commands for a receipt from a list of bitmaps and strings.
 * createData first calls setProperties, which stores the font, diacritics, cash-drawer, paper-cut
 * and hardware settings and starts an empty ByteBuffer. It then sends each item to addImage, addQr
 * or addText, and getData appends the closing commands and returns the buffer. Text goes through
 * stringToData, which picks a PrinterCommand path by the diacritics flag and the hardware code,
 * while images become GS v 0 raster bands through the static rasterBmpToSendData and getbmpdata.
 * Every add method appends to the shared buf, so setProperties must run first.
 */
package sk.meldelor.epson;

import android.graphics.Bitmap;
import cz.calnora.printer.PrinterCommand;

import java.util.ArrayList;
import java.util.List;

public class EpsonDataCreator {
        
/*************** printer hw detection constants ***************/
    public static final int HARDWARE_NOT_DETECTED = -1;
    /**
     * Hardware codes are passed as hardware to setProperties and kept in hw; stringToData and
     * getData switch on them, and addQr checks HARDWARE_IMACHINE_A5.
     */
    public static final int HARDWARE_GENERIC = 0;
    public static final int HARDWARE_JALTEVEX_IDT800 = 1;
    public static final int HARDWARE_JALTEVEX_ANYPOS100 = 2;
    public static final int HARDWARE_SUNMI_V1 = 3;
    public static final int HARDWARE_SUNMI_T1 = 4;
    public static final int HARDWARE_SUNMI = 5;
    public static final int HARDWARE_P2000 = 6;
    public static final int HARDWARE_ZKC = 7;
    public static final int HARDWARE_IMACHINE_A5 = 10;

/*************** printer hw detection constants ***************/
        
/*************** text transform rules constants ***************/
    public static final String QR_PREFIX = "";
/*************** text transform rules constants ***************/
    
    private static byte[] getbmpdata(int[] pixels, int w, int h){
    
        // Packs the pixels row by row at one bit per pixel, (w+7)/8 bytes per row, with the
        // leftmost pixel in the high bit; for w=10 each row is 2 bytes and bits 10 to 15 are
        // padding.
        byte[] data = new byte[((w+7)/8)*h];
        int k = 0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < ((w+7)/8)*8; j++) {
                if (j<w) {
                    // A bit is first set for each pixel with a non-zero red channel and for every
                    // padding bit.
                    int c = (pixels[i*w + j] & 0x00FF0000 ) >> 16;
                    if(c!=0) data[i*((w+7)/8)+j/8] |= (byte)(0x80 >> j%8);
                }
                else if (j>=w) {
                    data[i*((w+7)/8)+j/8] |= (byte)(0x80 >> j%8);
                }
            }
        }
        
        // Inverting every byte flips that, so the result has 1 for pixels whose red channel is
        // zero and 0 in the padding.
        while(k<data.length){
            data[k] = (byte) ~data[k];
            k++;
        }
        return data;
    }

    public static byte[] rasterBmpToSendData(Bitmap bitmap, int m){
            Bitmap bm = bitmap;
            int x = bm.getWidth();
            int y = bm.getHeight();
            
            // Widths above 1016 pixels are cropped to the leftmost 1016 columns; the height is
            // kept.
            if(x>1016){
                bm = Bitmap.createBitmap(bm,0,0,1016,y);
                x= 1016;
            }

            int[] pixels = new int[x*y];
            bm.getPixels(pixels,0,x,0,0,x,y);
            
            byte[] Bitmapdata = getbmpdata(pixels, x, y);
            
            // xl is the byte width of a row, sent as a low and a high byte; for x=1016, xl=127, so
            // xL=127 and xH=0.
            int xl = x+7;
            xl/=8;
            
            byte b[] = new byte[8];
            byte xL = (byte) (xl%256);
            byte xH = (byte) (xl/256);

            // l is the number of 24-row bands, rounded up; for y=50 it is 3, and the bands hold
            // 24, 24 and 2 rows.
            int l = y+23;
            l/=24;
            List<Byte> li = new ArrayList<Byte>();
            
            // This eight-byte GS v 0 header is reused for every band: m is the mode byte, followed
            // by the width in bytes and the band height, each low byte first.
            b[0] = 0X1D;        // GS
            b[1] = 0X76;        // v
            b[2] = 0X30;
            b[3] = (byte) m;
            b[4] = xL;    // xL
            b[5] = xH;    // xH
            b[6] = 0x18;    // yL
            b[7] = 0x00;    // yH

            for(int j=0;j<l;j++){

                byte[] subb = null;
                // Only the last band can be shorter, so yL is rewritten to y%24 for it, or set
                // back to 24 when the height divides evenly; each band copies its rows from offset
                // j*24*xl.
                if(j==l-1){
                    if(y%24==0){
                        b[6] = (byte) 0x18;    // yL
                        subb = new byte[24*xl];
                        System.arraycopy(Bitmapdata, j*24*xl, subb, 0,24*xl);
                    }
                    else{
                        b[6] = (byte) (y%24);    // yL
                        subb = new byte[(y%24)*xl];
                        System.arraycopy(Bitmapdata, j*24*xl, subb, 0,(y%24)*xl);
                    }
                }
                else{
                    subb = new byte[24*xl];
                    System.arraycopy(Bitmapdata, j*24*xl, subb, 0,24*xl);
                }
                
                // Each band goes out as its header followed by its raster bytes, so the output
                // holds l separate image commands.
                for(int h=0;h<8;h++){
                    li.add(Byte.valueOf(b[h]));
                }
                
                for(byte b1:subb){
                    li.add(b1);
                }
            }
            
            // Unboxes the list into the returned array.
            byte[] value = new byte[li.size()];
            
            int i = 0;
            for(Byte byte1:li){
                value[i] = byte1.byteValue();
                i++;
            }
            
            return value;
        }
    
    
    
    /**
     * With removeDiacritics set, accents are stripped and the text goes to POS_Print_Text4 for the
     * listed hardware codes and to POS_Print_Text2 for all others, with the narrow-font flag as
     * the last argument.
     */
    private byte[] stringToData(String s) {
		if (removeDiacritics) {
			s = EpsonUtils.removeDiacritics(s);
			
			switch (hw) {
			case HARDWARE_SUNMI_V1:
			case HARDWARE_SUNMI_T1:
			case HARDWARE_SUNMI:
			case HARDWARE_P2000:
			case HARDWARE_ZKC:
				return PrinterCommand.POS_Print_Text4(s, "", 0, 0, 0,
						isNarrowFont ? 1 : 0);
				
			default:
				return PrinterCommand.POS_Print_Text2(s, "", 0, 0, 0,
					isNarrowFont ? 1 : 0);

			}
		} else {
			// Without stripping, the text is split at each euro sign: the part before it is
			// encoded with getBytesAsCP852 and sent through POS_Print_Text3 with 18, a separate
			// piece built with getBytesAsCP858 and 19 follows, and start moves past the sign. "5€
			// x" thus yields "5", the 19 piece, then " x" as the remainder.
			int start = 0;
			ByteBuffer buf = new ByteBuffer();
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '€') {
					String substring = s.substring(start, i);
					buf.append(PrinterCommand.POS_Print_Text3(EpsonUtils.getBytesAsCP852(substring), 18, 0, 0, isNarrowFont ? 1 : 0));
					start = i + 1;
					substring = "";
					buf.append(PrinterCommand.POS_Print_Text3(EpsonUtils.getBytesAsCP858(substring), 19, 0, 0, isNarrowFont ? 1 : 0));
				}
			}
			// The remainder after the last euro sign, or the whole text if there is none, is
			// always sent, even when empty.
			String substring = s.substring(start);
			buf.append(PrinterCommand.POS_Print_Text3(EpsonUtils.getBytesAsCP852(substring), 18, 0, 0, isNarrowFont ? 1 : 0));
			return buf.toByteArray();
		}
	}
    
    /**
     * 黑白位图数据处理
     * @param bt  位图
     * @param alignmode  0居左，1居中，2居右
     * @return 数据，出错时为 null
     */
    public byte[] PRN_PrintDotBitmap(Bitmap bt, int alignmode){
        // Each row takes nWidth/8+1 bytes, one more than nWidth/8 even when the width is a
        // multiple of 8, so 16 pixels give 3 bytes per row with the last one all padding. The data
        // starts with ESC 3 0 and then a GS v 0 header carrying that byte width and nHeight, each
        // low byte first.
        byte[] data = null;    
        try {
            int nWidth = bt.getWidth();
            int nHeight = bt.getHeight();
            data = new byte[3+5+((nWidth / 8) + 1)*nHeight];
            data[0] = 0x1b;
            data[1] = 0x33;
            data[2] = 0x00;   
            data[3] = 0x1d;
            data[4] = 0x76;
            data[5] = 0x30;
            data[6] = (byte) alignmode; // alignment
            data[7] = (byte) (((nWidth / 8) + 1) % 256);
            data[8] = (byte) (((nWidth / 8) + 1) / 256);
            data[9] = (byte) (nHeight % 256);
            data[10] = (byte) (nHeight / 256);
            for (int i = 0; i < nHeight; i++) {
                for (int j = 0; j < (nWidth / 8) + 1; j++) {
                    for (int k = 0; k < 8; k++) {
                        int nIndex = j * 8;
                        // Columns past the width count as white, and only a pixel exactly equal to
                        // opaque black 0xff000000 sets a bit, so grey or partly transparent pixels
                        // stay blank.
                        int nTemp = (nIndex + k) < nWidth ? bt.getPixel((nIndex + k), i): 0xffffffff;
                        if (nTemp == 0xff000000) {
                            // Each bit is added at most once to a zero-filled byte, so += acts as
                            // OR here.
                            data[11 + ((nWidth / 8) + 1) * i + j] += (byte) (0x80 >> k);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }
    
    /**
     * Uses the same packing as PRN_PrintDotBitmap but without the ESC 3 0 prefix, so the raster
     * starts right after the eight-byte GS v 0 header, with pos as the mode byte.
     */
    public byte[] PRN_PrintDotBitmap0(Bitmap bt, int pos){
        byte[] data = null;
        try {
            int nWidth = bt.getWidth();
            int nHeight = bt.getHeight();
            data = new byte[8+((nWidth / 8) + 1)*nHeight];
            data[0] = 0x1d;
            data[1] = 0x76;
            data[2] = 0x30;
            data[3] = (byte) pos; // alignment
            data[4] = (byte) (((nWidth / 8) + 1) % 256);
            data[5] = (byte) (((nWidth / 8) + 1) / 256);
            data[6] = (byte) (nHeight % 256);
            data[7] = (byte) (nHeight / 256);
            for (int i = 0; i < nHeight; i++) {
                    for (int j = 0; j < (nWidth / 8) + 1; j++) {
                            for (int k = 0; k < 8; k++) {
                                    int nIndex = j * 8;
                                    
                                    int nTemp =(nIndex + k) < nWidth ? bt.getPixel((nIndex + k), i) : 0xffffffff;
                                    
                                    if (nTemp == 0xff000000) {
                                            data[8 + ((nWidth / 8) + 1) * i + j] += (byte) (0x80 >> k);
                                    }
                            }
                    }
            }
    } catch (Exception e) {
            e.printStackTrace();
            data = null;
    }
        return data;
    }
    
    public void addImage(Bitmap bitmap) {
				// Images always use raster mode 0 and are split into 24-row bands by
				// rasterBmpToSendData.
				byte[] data = rasterBmpToSendData(bitmap, 0);
				buf.append(data);
	}
    
	public void addQr(String text) {
		byte pixel = (byte) (text.length() > 40 ? 0x05 : 0x07);
		if (hw == HARDWARE_IMACHINE_A5) {
			pixel = 0x07;
		}
		// The store-data length counts the three bytes 0x31 0x50 0x30 plus the text and is sent
		// low byte first; 300 characters give 303, so pL=47 and pH=1.
		int textLength = text.length() + 3;
		byte pL = (byte) (textLength % 256);
		byte pH = (byte) (textLength / 256);
		byte[] qrAlignLeft = {};
		byte[] qrSetSize = {};
		byte[] qrPrintBuffer = {};
		byte[] qrData = {0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30};
		byte[] qrPrintData = {};
		byte[] qrAlignList = {};
		buf.append(qrAlignLeft);
		buf.append(qrSetSize);
		buf.append(qrPrintBuffer);
		buf.append(qrAlignList);
		buf.append(qrData);
		buf.append(text.getBytes());
		buf.append(qrPrintData);
	}
    
    public void addText(String text) {
        // Each text item is preceded by the init and line-spacing bytes made in setProperties.
        buf.append(init);
        buf.append(lineSpacing);
        byte[] data = stringToData(text);
        buf.append(data);
    }
    
    public byte[] createData(boolean narrowFont, boolean removeDiacritics, 
		boolean openCash, boolean cutPaper, int lineSpacingNormal, int lineSpacingNarrow,
		int hardware,  List<Object> objects) {
		// setProperties replaces buf, so each call starts from an empty buffer and earlier output
		// is dropped.
		this.setProperties(narrowFont, removeDiacritics, openCash, cutPaper, lineSpacingNormal, lineSpacingNarrow, hardware);
		
		for (Object obj : objects) {
			// Anything that is not a Bitmap is cast to String, so items of any other type raise
			// ClassCastException.
			if (obj instanceof Bitmap) {
				this.addImage((Bitmap) obj);
			} else {
				String str = (String) obj;
				// For a QR string the first four characters are dropped and newlines are removed
				// before addQr; other strings go to addText.
				if (str.startsWith(QR_PREFIX)) {
					String s = str.substring(4);
					s = s.replace("\n", "");
					this.addQr(s);
				} else  {
					this.addText(str);					
				}
			}
		}
		return this.getData();
	}

    public byte[] getData() {
			// When the cash-drawer flag is set, the drawer bytes chosen by hw are appended.
			if (isOpenCash) {
				byte[] openCashdrawer = {};
					switch (hw) {
						case HARDWARE_SUNMI_V1:
							case HARDWARE_SUNMI_T1:
							case HARDWARE_SUNMI:
					 			openCashdrawer = new byte[]{};
							break;
							case HARDWARE_P2000:

							break;
							default:
							break;
						}
						buf.append(openCashdrawer);
					}
	
					// A paper cut first feeds three blank lines through addText, which also adds
					// init and line spacing, and then the cut bytes.
					if (isCutPaper) {
						addText("\n\n\n");
						byte[] cutPaper = {};
						buf.append(cutPaper);
				}
				// A final init ends the data; buf is not reset here, so calling getData again
				// appends these closing bytes a second time.
				buf.append(init);
			return buf.toByteArray();
    }
    
    /* P R I V A T E     S T U F F */
    
    private boolean isNarrowFont;
    private boolean removeDiacritics;
    private boolean isOpenCash;
    private boolean isCutPaper;
	/**
	 * init, lineSpacing and buf stay null until setProperties runs, so the add methods and getData
	 * must come after it.
	 */
	private byte[] init;
	private byte[] lineSpacing;
	private ByteBuffer buf;
	private int hw;

    public void setProperties(boolean narrowFont, boolean removeDiacritics, 
		boolean openCash, boolean cutPaper, int lineSpacingNormal, int lineSpacingNarrow, int hardware) {
        this.isNarrowFont = narrowFont;
        this.removeDiacritics = removeDiacritics;
        this.isOpenCash = openCash;
        this.isCutPaper = cutPaper;
        this.hw = hardware;
		this.buf = new ByteBuffer();
        this.init = PrinterCommand.POS_Set_PrtInit();
		// Line spacing follows the font: the narrow value when narrowFont is set, otherwise the
		// normal one.
		this.lineSpacing = PrinterCommand.POS_Set_LineSpace(narrowFont ? lineSpacingNarrow : lineSpacingNormal);
    }

    /**
     * Growable byte array used as the output buffer; each append allocates a new array of the
     * combined length and copies both parts into it.
     */
    private class ByteBuffer {

        byte[] data = new byte[0];

        void append(byte[] b) {
            // A null chunk is ignored.
            if (b == null)
                return;
            byte[] tmp = data;
            data = new byte[tmp.length + b.length];
            System.arraycopy(tmp, 0, data, 0, tmp.length);
            System.arraycopy(b, 0, data, tmp.length, b.length);
        }

        byte[] toByteArray() {
            // Returns the internal array itself, not a copy.
            return data;
        }

    }
    
    

}
