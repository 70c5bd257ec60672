/*
 * Prints to a serial thermal printer through a lazily created single instance that holds one
 * pending job: raw bytes, or a list of bitmaps and strings. The first print powers the printer,
 * registers an observer once and connects. The job is then printed from the observer callback when
 * it reports state 1. After that, later calls print immediately, because the printer is marked
 * initialized. Setting one kind of job clears the other, so print sends whichever was set last.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Bitmap;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.enumerate.BarcodeStringPosition;
import com.rt.printerlibrary.enumerate.BarcodeType;
import com.rt.printerlibrary.enumerate.BmpPrintMode;
import com.rt.printerlibrary.enumerate.EscBarcodePrintOritention;
import com.rt.printerlibrary.exception.SdkException;
import com.rt.printerlibrary.factory.cmd.CmdFactory;
import com.rt.printerlibrary.factory.connect.SerailPortFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.setting.BarcodeSetting;
import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;
import com.rt.printerlibrary.setting.TextSetting;
import com.rt.printerlibrary.utils.PrinterPowerUtil;

import java.util.List;

public class DeviceImachine {
	private List<Object> objects;
	private byte[] data;
	
	private static DeviceImachine instance;
	public static DeviceImachine getInstance() {
        if (null == instance) {
            instance = new DeviceImachine();
        }
        return instance;
    }
	
	private RTPrinter rtPrinter = null;
	private boolean isInitialized = false;
	/**
	 * Stops the observer from being added twice if initPrinter runs again, e.g. after a connect
	 * that never reported state 1.
	 */
	private boolean observerAdded = false;

	/**
	 * Until the observer has seen state 1, every call repeats the whole power-up and connect
	 * sequence, and the pending job is printed from the callback.
	 */
	private void initAndPrint(Context context) {
		if (isInitialized) {
			print();
		} else {
			initPrinter(context);
		}
	}
	
	private void initPrinter(final Context context) {
		try {
			rtPrinter = new ThermalPrinterFactory().create();
			new PrinterPowerUtil(context).setPrinterPower(true);
			
			Thread.sleep(200);

			if (!observerAdded) {
			observerAdded = true;
			PrinterObserverManager.getInstance().add(new PrinterObserver() {
				@Override
				public void printerObserverCallback(PrinterInterface printerInterface, int state) {
					if (state == 1) {
						isInitialized = true;
						// The interface passed to the callback replaces the one set during init,
						// and only then is the pending job written.
						rtPrinter.setPrinterInterface(printerInterface);
						print();
					}
				}

				public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] bytes) {
					System.out.println("Read bytes from printer: " + bytes.length);
				}
			});
			}
			
			SerialPortConfigBean mSerialPortConfigBean = new SerialPortConfigBean().getDefaultConfig();

			PrinterInterface serialPortInterface = new SerailPortFactory().create();
			serialPortInterface.setConfigObject(mSerialPortConfigBean);
			rtPrinter.setPrinterInterface(serialPortInterface);
			rtPrinter.connect(mSerialPortConfigBean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void print() {
		if (objects != null) {
			printObjects();
		} else if (data != null) {
			rtPrinter.writeMsgAsync(data);
		}
	}
	
	private void printBitmap(Bitmap bitmap) {
		CmdFactory escFac = new EscFactory();
		Cmd escCmd = escFac.create();
		escCmd.append(escCmd.getHeaderCmd());

		CommonSetting csetting = new CommonSetting();
		csetting.setAlign(1);
		escCmd.append(escCmd.getCommonSettingCmd(csetting));
		
		BitmapSetting bmsetting = new BitmapSetting();
		bmsetting.setBmpPrintMode(BmpPrintMode.MODE_SINGLE_COLOR);
		int printWidth = bitmap.getWidth();
		// The width in pixels is capped at 72 and multiplied by 8 to give the limit, e.g. a
		// 300-pixel bitmap gives 576 and a 50-pixel one gives 400.
		if (printWidth > 72) {
			printWidth = 72;
		}
		bmsetting.setBimtapLimitWidth(printWidth * 8);
		try {
			escCmd.append(escCmd.getBitmapCmd(bmsetting, bitmap));
		} catch (SdkException e) {
			e.printStackTrace();
		}
		
		// Bitmaps go through the synchronous writeMsg, while text and QR codes use writeMsgAsync.
		rtPrinter.writeMsg(escCmd.getAppendCmds());
	}

	private void printObjects() {
		try {
			// Each element must be a Bitmap or a String; anything else fails the cast, and the
			// exception stops the rest of the list.
			for (Object object : objects) {
				if (object instanceof Bitmap) {
					printBitmap((Bitmap) object);
				} else {
					String line = (String) object;
					// Lines that start with "QR: " become a QR code of the rest of the line with
					// newlines removed, e.g. "QR: abc\n" encodes "abc"; every other string prints
					// as plain text.
					if (line.startsWith("QR: ")) {
						printQr(line.substring(4).replace("\n", ""));
					} else {
						printText(line);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void printQr(String data) {
		try {
			CmdFactory escFac = new EscFactory();
			Cmd cmd = escFac.create();
			
			cmd.append(cmd.getHeaderCmd());
			BarcodeSetting setting = new BarcodeSetting();
			setting.setBarcodeStringPosition(BarcodeStringPosition.BELOW_BARCODE);
			setting.setEscBarcodePrintOritention(EscBarcodePrintOritention.Rotate0);
			setting.setHeightInDot(96);
			setting.setBarcodeWidth(3);
			setting.setQrcodeDotSize(5);
			// A failure while building the barcode is only logged, so the header command is still
			// sent on its own.
			try {
				cmd.append(cmd.getBarcodeCmd(BarcodeType.QR_CODE, setting, data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			rtPrinter.writeMsgAsync(cmd.getAppendCmds());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void printText(String data) {
		try {
			CmdFactory escFac = new EscFactory();
			Cmd cmd = escFac.create();
			
			cmd.append(cmd.getHeaderCmd());
			
			TextSetting tsetting = new TextSetting();
			cmd.append(cmd.getTextCmd(tsetting, data));
			rtPrinter.writeMsgAsync(cmd.getAppendCmds());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Replaces any pending job with these bytes, which are written to the printer as they are.
	 */
	public void printData(Context context, byte[] bytes) {
		data = bytes;
		objects = null;
		
		initAndPrint(context);
	}

	/**
	 * Replaces any pending job with this list, whose elements are printed in order by
	 * printObjects.
	 */
	public void printObjects(Context context, List<Object> objects) {
		this.objects = objects;
		data = null;
		
		initAndPrint(context);
	}
}
