package cz.calnora;

import android.graphics.Bitmap;

import cn.jaltevex.wtandroidjar.ComIO;
import cn.jaltevex.wtandroidjar.Printer;

import java.util.List;

public class JaltevexPrinter {

	/**
	 * Sends raw bytes to serial port /dev/ttySAC1 at 38400 baud. Write errors are only logged.
	 */
	public void printData(byte[] bytes) {
		ComIO.Baudrate bundrate = ComIO.Baudrate.BAUD_38400;
		ComIO comIO = new ComIO("/dev/ttySAC1");
		comIO.setSerialBaudrate(bundrate);
		try {
			comIO.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		comIO.readFinish();
	}

	/**
	 * Prints Bitmaps as images and every other element as UTF-8 text. A non-String element fails
	 * the cast and stops printing; the printer is still closed.
	 */
	public void printObjects(List<Object> objectsList) {
		try {
			ComIO.Baudrate bundrate = ComIO.Baudrate.BAUD_38400;
			Printer printer = new Printer("/dev/ttySAC1", bundrate);
			try {
			printer.PRN_DisableChinese();
			printer.PRN_SetCodePage(18);  // 0x12
			for (Object s : objectsList) {
				if (s instanceof Bitmap) {
					printer.PRN_PrintDotBitmap1((Bitmap) s,1,0);
				} else {
					printer.PRN_Print((String) s, "UTF-8", true);
				}
			}
			} finally {
				printer.PRN_Close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
