package sk.meldelor.ekasa.chdu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class to save and restore file from internal files.
 * Save and restore file from files in application home directory.
 * \nosubgrouping
 */
public class InternalStorage {
	protected static String homeDir;
	protected static int serialNumber;
	protected static int version = 1;
	
	/**
	 * Read file.
	 * read file with given name from internal storage.
	 * @param fname file name of file
	 * @return file content
	 * @throws IOException
	 */
	public static byte[] readFile(String fname) throws IOException {
		File file = new File(homeDir, fname);
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
		buf.read(bytes, 0, bytes.length);
	    buf.close();
		return bytes;
	}
	
	/**
	 * Set file storage home directory.
	 * @param home directory
	 */
	public static void setHomeDir(String home) {
		homeDir = home;
		File f= new File(homeDir);
	    if (!f.exists()) {
	    	f.mkdirs();
	    } 
	}

	/**
	 * Set virtual serial number.
	 * @param sn serial number
	 */
	public static void setSerialNumber(int sn) {
		serialNumber = sn;
	}
	
	/**
	 * Write data (file) to file system.
	 * File name is built from timestamp, so this makes rare probability of same file name.
	 * @param type file type used in subdirectory
	 * @param data file content
	 * @return generated file name
	 * @throws IOException
	 */
	public static String writeFile(byte type, byte[] data) throws IOException {
		String subdir = "";
	
		String ext = ".xml";
    	switch (type) {
		default: subdir = "other"; ext = ""; break;
		case Ebox.FILETYPE_XML_SENT	: subdir = "sent"; break;
		case Ebox.FILETYPE_XML_NOT_SENT	: subdir = "not_sent"; break;
		case Ebox.FILETYPE_XML_RECEIVED : subdir = "received"; break;
		case Ebox.FILETYPE_XML_AUTH: subdir = "authentication"; break;
		case Ebox.FILETYPE_XML_IDENTITY: subdir = "identity"; break;
		case Ebox.FILETYPE_PRN : subdir = ""; ext = ""; break;
		}
    	File subDir= new File(homeDir, subdir);
	    if (!subDir.exists()) {
	    	subDir.mkdir();
	    } 
	    String file = subdir  + "/" + System.currentTimeMillis() + ext;
	    File blob = new File(homeDir, file);
		FileOutputStream out = new FileOutputStream(blob);
		out.write(data);
		out.close();
    	return file;
	}

}
