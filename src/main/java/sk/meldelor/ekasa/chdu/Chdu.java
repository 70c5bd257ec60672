package sk.meldelor.ekasa.chdu;

import android.content.Context;

import java.io.IOException;

/**
 * Implement common interface for communication with CHDU.
 * Implement common interface for communication with CHDU regardless of the kind of CHDU.
 * \nosubgrouping
 */
public class Chdu extends Ebox {
	/// Ebox device
	public static final int CHDU_TYPE_EBOX = 0;
	/// Swissbit memory card
	public static final int CHDU_TYPE_SWISSBIT = 1;
	/// Chdu stored internally
	public static final int CHDU_TYPE_INTERN = 9;
	
	private static Chdu instance = null;
	private int chduType;
	private ChduSwissbit chduSwissbit;

	private Chdu() {
	}
	
	public static Chdu getInstance() {
		if(instance == null) {
			instance = new Chdu();
		}
		return instance;
	}
	
	/**
	 * Type of CHDU.
	 * Type of CHDU use to keep fiscal data
	 * @return can be CHDU_TYPE_EBOX (0x00), CHDU_TYPE_SWISSBIT (0x01), CHDU_TYPE_INTERN (0x09).
	 */
	public int getChduType() {
		return chduType;
	}
	
	/**
	 * CHDU records count.
	 * Get count of records written to CHDU. For CHDU_TYPE_INTERN (internal storage) it is always -1.
	 * @return count of records written to CHDU, -1 if unknown
	 */
	@Override			   
	public synchronized int getRecordsCount() {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return super.getRecordsCount();

		case CHDU_TYPE_SWISSBIT:
			return chduSwissbit.getUsedBlocks();

		case CHDU_TYPE_INTERN:
			return -1;
		}
		return -1;
	}
	
	/**
	 * Serial number of used CHDU.
	 * @return Ebox serial number, hash of the unique Swissbit card identifier
	 *         or the serial number set for internal storage
	 */
	@Override
	public synchronized int getSerialNumber() {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return super.getSerialNumber();

		case CHDU_TYPE_SWISSBIT:
			return chduSwissbit.getUniqueCardID().hashCode() ;

		case CHDU_TYPE_INTERN:
			return InternalStorage.serialNumber;
		}
		return -1;
	}
	
	/**
	 * Version number of used CHDU.
	 * @return version number
	 */
	@Override
	public synchronized int getVersion() {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return super.getVersion();

		case CHDU_TYPE_SWISSBIT:
			return chduSwissbit.getVersion();
		
		case CHDU_TYPE_INTERN:
			return InternalStorage.version;
		}
		return -1;
	}
	/**
	 * Check if CHDU is ready.
	 * @return true if CHDU is ready
	 */
	@Override
	public boolean isInitialized() {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return super.isInitialized();

		case CHDU_TYPE_SWISSBIT:
			return chduSwissbit.readStatus() == 0;
		
		case CHDU_TYPE_INTERN:
			return true;
		}
		return false;
	}

	/**
	 * Read file from CHDU.
	 * Read file from CHDU considering type of CHDU (files from Swissbit card have special header).
	 * @param s file name or block position
	 * @return file content
	 * @throws IOException
	 */
	public synchronized byte[] readFile(String s) throws IOException {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return(super.readFile(Integer.valueOf(s)));

		case CHDU_TYPE_SWISSBIT:
			return chduSwissbit.readFile(Integer.valueOf(s));

		case CHDU_TYPE_INTERN:
			return InternalStorage.readFile(s);
		}
		return null;
	}
	
	/**
	 * Read file information from CHDU.
	 * File is selected by block position; internal storage provides no file information.
	 * @param s block position
	 * @return file info
	 */
	public synchronized ChduFileInfo readFileInfo(String s) {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return(super.readFileInfo(Integer.valueOf(s).intValue()));

		case CHDU_TYPE_SWISSBIT:
			return chduSwissbit.readFileInfo(Integer.valueOf(s)) ;

		case CHDU_TYPE_INTERN:
			return null;
		}
		return null;
	}
	
	/**
	 * Set CHDU type used for data storage.
	 * CHDU_TYPE_INTERN is mapped to CHDU_TYPE_EBOX.
	 * @param type can be CHDU_TYPE_EBOX, CHDU_TYPE_SWISSBIT, CHDU_TYPE_INTERN
	 * @param c context used for initializing the Swissbit card
	 */
	public synchronized void setChduType(int type, Context c) {
		chduType = type;
		if(chduType == CHDU_TYPE_INTERN)
			chduType = CHDU_TYPE_EBOX;
		else
			if(chduType == CHDU_TYPE_SWISSBIT) {
				chduSwissbit =  new ChduSwissbit();
				boolean s = true;
				chduSwissbit.init(c, s);			
			}
	}

	/**
	 * Set USB event listener.
	 * @param l is called to notify when some USB event occurs
	 */
	@Override
	public void setListener(UsbHost.UsbListener l) {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			super.setListener(l);
			break;
		}
	}
	
	/**
	 * Set Printer baudrate.
	 * @return 0 if successfully done, -1 otherwise
	 */
	@Override
	public synchronized int setPrinterBaudrate(int baudrate) {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return super.setPrinterBaudrate(baudrate);
		}
		return 0;
	}
	
	/**
	 * Turn on/off printer.
	 * @param enable
	 * @return 0 if successfully done, -1 otherwise
	 */
	@Override
	public synchronized int setPrinterControl(boolean enable) {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return super.setPrinterControl(enable);
		}
		return 0;
	}
	
	/**
	 * Set shared resource and start checking parameters.
	 * @param s is name of shared resource used for communication
	 */
	@Override
	public void setupUsbDevice(String s) {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			super.setupUsbDevice(s);
			break;
		}
	}
	
	/**
	 * Close all opened channels
	 */
	@Override
	public void stop() {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			super.stop();
			break;
		}
	}
	
	/**
	 * Write file to Ebox or Swissbits memory card.
	 * Write file to Ebox or Swissbits memory card or to internal storage.
	 * @param type any of file identifiers FILETYPE_UNSPECIFIED, FILETYPE_XML_SENT, FILETYPE_XML_NOT_SENT, FILETYPE_XML_RECEIVED,
	 * 									  FILETYPE_P12, FILETYPE_XML_AUTH, FILETYPE_XML_IDENTITY
	 * @param data of file content
	 * @return identifier of the written file
	 * @throws IOException
	 */
	@Override
	public synchronized String writeFile(byte type, byte[] data) throws IOException {
		switch(chduType) {
		case CHDU_TYPE_EBOX:
			return super.writeFile(type, data);

		case CHDU_TYPE_SWISSBIT:
			return chduSwissbit.writeFile(type, data)+"";

		case CHDU_TYPE_INTERN:
			return InternalStorage.writeFile(type, data);
		}
		return null;
	}
}
