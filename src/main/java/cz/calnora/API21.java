/*
 * Returns a USB device's product name, with lint's NewApi check suppressed.
 */
package cz.calnora;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;

public class API21 {
	
	@SuppressLint("NewApi")
	public static String getUsbProductName(UsbDevice usbDevice) {
		return usbDevice.getProductName();
	}

}
