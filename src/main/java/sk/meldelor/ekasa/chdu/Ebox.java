package sk.meldelor.ekasa.chdu;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implement communication with Ebox.
 * Provides communication with EBox via USB or a user provided device driver.
 * \nosubgrouping
 */
public class Ebox implements UsbHost.UsbListener {
	/// file isn't of allowed type
	public static final byte FILETYPE_UNSPECIFIED = 0x00; 
	/// fiscal xml sent to financial administration
	public static final byte FILETYPE_XML_SENT = 0x01; 
	/// xml which wasn't sent to financial administration
	public static final byte FILETYPE_XML_NOT_SENT = 0x02; 
	/// any other received xml file
	public static final byte FILETYPE_XML_RECEIVED = 0x03; 
	/// xml with request for Idenity CHDU
	public static final byte FILETYPE_XML_AUTH = 0x04; 
	/// xml with Idenity CHDU
	public static final byte FILETYPE_XML_IDENTITY = 0x05;
	/// any file with extension p12
	public static final byte FILETYPE_P12 = 0x20;
	/// any prn file
	public static final byte FILETYPE_PRN = 0x40;
	
	private UsbHost.UsbListener l;
	private UsbHost usb;

	/// true when the device is connected and initialized
	protected boolean ready = false;

	public class FisboxData {
		int index;
		char type;
		byte[] header;
		byte[] data;
		int length;
		
		public int error; /* <0 -> error; >= 0 -> data */
		@Override
		public String toString() {
			String x = "record " + index + ": type=" + type + "" + new String(header) + " len=" + length;
			if(data != null) {
				x += " data=";
				x += "'";
				for(int i=0;i<data.length && i < EBOX_BLOCKSIZE;i++) {
					char c = (char)data[i];
					x += ((c >= 32 && c < 128) ? c : '?');
				}
				if(data.length > EBOX_BLOCKSIZE)
					x += "";
				x += "";	
			}
			return x;
		}
	}

	private static final int MAX_RETRIES = 3;
	private DeviceDriver deviceDriver;

	private byte[] comm(byte[] request) {
		byte[] optionalRet = null;
		
		if(ready) { 
		   int writen = -1;
		   if(usb != null)
		      writen = usb.sendData(request);
		   else
			  writen = deviceDriver.sendData(request);
		   if(writen == request.length)
		      for(int b = 0;b < MAX_RETRIES && optionalRet == null; b++) {
		      	byte[] buffer = new byte[1532];
		      	int readed = -1;
		      	if(usb != null)
		      	   readed = usb.recvData(buffer);
		      	else
		      	   readed = deviceDriver.recvData(buffer);
		      	if(readed >= 7) {
		      	   optionalRet = new byte[readed];
		      	   System.arraycopy(buffer, 0, optionalRet, 0, readed);
		      	}
			}		
		}
		return optionalRet;
	}

	private FisboxData readData(int index, boolean withData) {
		FisboxData optionalRet = new FisboxData();
		optionalRet.index = index;
		byte[] tmp = new byte[] {};
		byte[] stat = comm(tmp);
		if(stat != null) {
		   if(stat[0] == '+' && ((stat[1] == (byte) 'S') || (stat[1] == (byte) 'P'))) {
		      optionalRet.type = (char) stat[1];
		      optionalRet.header = new byte[] { stat[4], stat[5], stat[6], stat[7]};
		      optionalRet.length = (stat[2] & 0xff) |
			   	                   ((stat[3] & 0xff) << 8);
		      if(withData) {
		    	  if(optionalRet.length == stat.length-8) {
		    		  optionalRet.data = new byte[optionalRet.length];
		    		  System.arraycopy(stat, 8, optionalRet.data, 0, optionalRet.length);
		    	  } else {
		    		  // length field does not match received data
		    		  optionalRet.error = -2; 
		    	  }
		      }
		   } else {
				if(stat[0] == (byte)'E') {
			       optionalRet.error = (char) stat[1];
				} else {
				   // unknown response
				   optionalRet.error = -1;
				}
		   }
		}
		return optionalRet;
	}

	static final int EBOX_BLOCKSIZE = 500;
	/**
	 * Get Ebox record count.
	 * The response must be 8 bytes long and start with '+'; bytes 4 to 7 hold
	 * the count as a little-endian 32 bit integer.
	 * @return Ebox record count or -1
	 */
	public int getRecordsCount() {
		int ret = -1;
		byte[] tmp = comm("".getBytes());
		if(tmp != null && tmp.length == 8 && tmp[0] == '+') {
		   ret = (tmp[4] & 0xff) |
			     ((tmp[5] & 0xff) << 8) | 
			     ((tmp[6] & 0xff) << 16) |
			     ((tmp[7] & 0xff) << 24);
		}
		return ret;
	}
	/**
	 * Ebox serial number.
	 * @return Ebox serial number or -1
	 */
	public int getSerialNumber() {
		int optionalRet = -1;
		byte[] response = comm("".getBytes());
		if(response != null && response.length == 8 && response[0] == '+' && (response[1] == '0' || response[1] == '1')) {
		    optionalRet = (response[4] & 0xff) |
		                  ((response[5] & 0xff) << 8) | 
		                  ((response[6] & 0xff) << 16) |
		                  ((response[7] & 0xff) << 24);
		}
		return optionalRet;
	}

	/**
	 * Get user defined device driver
	 * @return user defined device driver.
	 */
	public DeviceDriver getUserDeviceDriver() {
		return deviceDriver;
	}
	/**
	 * Ebox version number.
	 * Return embedded program version number.
	 * @return version number or -1
	 */
	public int getVersion() {
		int optionalRet = -1;
		byte[] response = comm("".getBytes());
		if(response != null && response.length == 8 && response[0] == '+') {
		   optionalRet = (response[2] & 0xff)| 
			             ((response[3] & 0xff) << 8);
		}
		return optionalRet;
	}
	
	/**
	 * Return embedded software name.
	 * @return embedded software name
	 */
	public String getSwName() {
		return "";
	}
	
	/**
	 * Return embedded software version.
	 * @return embedded software version
	 */
	public String getSwVersion() {
		return "";
	}

	/**
	 * Check if Ebox is ready.
	 * @return true if Ebox is ready
	 */
	public boolean isInitialized() {
		return ready;
	}
	
	/**
	 * Check if printer in Ebox is ready.
	 * @return true if printer is ready
	 */
	public boolean isPrinterReady() {
		boolean optionalRet = false;
		byte[] response = comm("".getBytes());
		if(response != null && response.length == 8 && response[0] == '+' && (response[1] == '1')) {
	       optionalRet = true;
		}
		return optionalRet;
	}
	
	/**
	 * Process event generated by USB.
	 * Process event generated by USB. The event is then transferred to user by listener.
	 * @param event is string representation of USB event
	 */
	@Override
	public void onUsbEvent(String event) {
		if(event.endsWith("USB_PERMISSION")) {
			usb.setSerialParams(); 
			ready = true;
		} else {
			if(event.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
				ready = false;
		}
		if(l != null)
			l.onUsbEvent(event);
	}
	
	/**
	 * Read file from Ebox.
	 * Read all blocks of the file starting at the given position and fill the file information.
	 * @param fi File information (position, blocks)
	 * @return file (one request) content, long file is stored in multiple blocks, 
	 *         but blocks are reassembled to one long file
	 */

	public byte[] readFile(ChduFileInfo fi) {
		try {
		int pos = fi.pos;
		FisboxData info = readData(pos, true);
		byte[] header = info.header;
		if (info.error != 0 || header[1] != 0 || header[2] == 0) {
			throw new Exception("Invalid id of sentence number "+pos+"");
		}

		fi.type = header[0];
		fi.blocks = header[2];
		fi.isPrinted = info.type == 'P' ? true : false;
			
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(info.data, 0, info.length-0);
		for (int j=1; j<fi.blocks; j++) {
			info = readData(pos+j, true);
			out.write(info.data, 0, info.length);
		}
		fi.error = 0;
		return out.toByteArray();
		} 
		catch(Throwable tmp) {
    		throw sneakyThrow(tmp);
		}
	}
	
	/**
	 * Read file header from Ebox.
	 * Read file header from Ebox. This is needed for showing frame information to user
	 * and for getting system information about later processing of file.
	 * @param pos position of block (count from 0)
	 * @return record metatag
	 */
	public ChduFileInfo readFileInfo(int pos) {
		ChduFileInfo ret = new ChduFileInfo(pos);
		FisboxData info = readData(pos, false);
		byte[] header = info.header;
		if(header != null && header[2] != 0) {
			ret.type = header[0];
		   	ret.pos = pos - header[1];
		   	ret.blocks = header[2];
	    	ret.isPrinted = info.type == 'P' ? true : false;
		}			
		return ret;
	}

	/**
	 * Set USB event listener.
	 * @param l is called to notify when some USB event occurs
	 */
	public void setListener(UsbHost.UsbListener l) {
		this.l = l;			
	}

	/**
	 * Set Printer baudrate.
	 * @param br {9600, 19200, 38400, 57600, 115200}
	 * @return 0 if successfully done, -1 otherwise
	 */
	public int setPrinterBaudrate(int br) {
		int optionalRet = -1;
		String str = null;
		
		switch(br) {
			case 9600:
				str = "";
				break;
			case 19200:
				str = "";
				break;
			case 38400:
				str = "";
				break;
			case 57600:
				str = "";
				break;
			case 115200:
				str = "";
				break;
			default:
				break;
		}
		if(str != null) {
			byte[] response = comm(str.getBytes());
			if(response != null && response.length == 8) {
				optionalRet = 0;
			}
		}
		return optionalRet;
	}
	
	/**
	 * Turn on/off printer.
	 * @param en
	 * @return 0 if successfully done, -1 otherwise
	 */
	public int setPrinterControl(boolean en) {
		int optionalRet = -1;
		String str = null;
		
		if(en)
			str = "";
		else
			str = "";
			
		if(str != null) { 
			byte[] response = comm(str.getBytes());
			if(response != null && response.length == 8)
				optionalRet = 0;
		}
		return optionalRet;
	}
	
	/**
	 * Set shared resource and start checking parameters.
	 * @param s is name of shared resource used for communication
	 */
	public void setupUsbDevice(String s) {
		usb.init(s);
	}
	
	/**
	 * Set and initialize up user shared resource
	 * @param dr is user implementation of communication via shared resource
	 */
	public void setupUserDevice(DeviceDriver dr) {
		deviceDriver = dr;
		ready = deviceDriver.init();
	}
	
	/**
	 * Start USB interface for communication with Ebox.
	 * @param ctx application context
	 * @param l listener for USB events
	 */
	public void startUsb(Context ctx, UsbHost.UsbListener l) {
		this.l = l;
		usb = new UsbHost(ctx, this);
	}
	/**
	 * Close all opened channels
	 */
	public void stop() {
		ready = false;
		if(usb != null) {
			usb.stop();
			usb = null;
		}
		if(deviceDriver != null) {
			deviceDriver.stop();
			deviceDriver = null;
		}
	}
	
	/**
	 * Write data to Ebox.
	 * Write header and data to Ebox as one block.
	 * @param c block type ('S' or 'P')
	 * @param header 4-byte block header
	 * @param data block data
	 * @return position of the written block on Ebox, or -1
	 * @throws IOException
	 */
	public int writeData(char c, byte[] header, byte[] data) throws IOException {
		return writeData(c, header, data, 0, data.length);
	}

	/**
	 * Write file to Ebox.
	 * Split file data into blocks of at most 500 bytes and store each block in Ebox.
	 * @param type any of file identifiers FILETYPE_UNSPECIFIED, FILETYPE_XML_SENT, FILETYPE_XML_NOT_SENT, FILETYPE_XML_RECEIVED,
	 * 									  FILETYPE_P12, FILETYPE_XML_AUTH, FILETYPE_XML_IDENTITY
	 * @param src file content
	 * @return position of the first written block, or null when a block is not written
	 * @throws IOException
	 */
	public String writeFile(byte type, byte[] src) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(src);
		byte[] data = out.toByteArray();
		int offset = 0;
		int optionalRet = -1;
		char postype = (type == FILETYPE_PRN)?'P':'S'; 
		byte blocks = (byte) (((out.size() - 1) / EBOX_BLOCKSIZE) + 1);
		for (byte i=0; i<blocks; i++) {
			int size = data.length - offset;
            byte[] head = new byte[4];
            head[0] = type;
            head[1] = i;
            head[2] = blocks;
            head[3] = 0;
            optionalRet = writeData(postype, head, data, offset, size > EBOX_BLOCKSIZE ? EBOX_BLOCKSIZE : data.length - offset);
            if (optionalRet < 0) {
                return null;
            }
			offset += EBOX_BLOCKSIZE;
		}
		return String.valueOf(optionalRet - blocks + 1);
	}
	
	/**
	 * Write data to Ebox.
	 * Write header and data to Ebox as one block.
	 * @param c block type ('S' or 'P')
	 * @param data 4-byte block header
	 * @param header block data
	 * @param offset offset in block data
	 * @param len length of data to write
	 * @return position of the written block on Ebox, or -1
	 * @throws IOException
	 */	
	public int writeData(char c, byte[] data, byte[] header, int offset, int len) throws IOException {
		int optionalRet = -1;
		if(c == 'S' || c == 'P' || 
		                         data != null && data.length == 4 &&
			   	                 header != null && header.length >= 1 && header.length <= EBOX_BLOCKSIZE) {
			ByteArrayOutputStream outArray = new ByteArrayOutputStream();
			outArray.write(new byte[] {});
			outArray.write(data);
			outArray.write(header, offset, len);
			byte[] rsp = comm(outArray.toByteArray());
			if(rsp != null && rsp.length == 8 && rsp[0] == '+' && rsp[1] == (byte) c) {
			    optionalRet = (rsp[4] & 0xff) |
				              ((rsp[5] & 0xff) << 8) | 
				              ((rsp[6] & 0xff) << 16) |
				              ((rsp[7] & 0xff) << 24);
			}
		} else
			throw new IllegalArgumentException("Neplatný nebo prázdný paramter 'type', 'id' nebo 'data'.");
		return optionalRet;
	}

	/**
	 * Read file from Ebox.
	 * Read all blocks of the file starting at the given position.
	 * @param fd block index
	 * @return file (one request) content, long file is stored in multiple blocks, 
	 *         but blocks are reassembled to one long file
	 */
	public byte[] readFile(int fd) {
		try {
			FisboxData info = readData(fd, true);
			byte[] header = info.header;
			if (info.error != 0 || header[1] != 0 || header[2] == 0) {
				throw new Exception("Invalid id of sentence number "+fd+"");
			}
			byte blks = header[2];
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(info.data, 0, info.length-0);
			for (int j=1; j<blks; j++) {
				info = readData(fd+j, true);
				out.write(info.data, 0, info.length);
			}
			return out.toByteArray();
		} 
		catch(Throwable tmp) {
	    	throw sneakyThrow(tmp);
		}
	}
	
	/**
	 * Check if file type is valid.
	 * @param type file type
	 * @return true if file type is valid
	 */
	public boolean isValidFileType(byte type) {
		if(type == FILETYPE_UNSPECIFIED || type == FILETYPE_XML_SENT || 
		   type == FILETYPE_XML_NOT_SENT || type == FILETYPE_XML_RECEIVED || type == FILETYPE_P12 ||
		   type == FILETYPE_XML_AUTH || type == FILETYPE_XML_IDENTITY || type == FILETYPE_PRN)
			return true;
	    return false;			
	}

	/**
	 * Rethrow any throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
