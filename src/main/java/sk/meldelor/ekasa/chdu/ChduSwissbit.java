package sk.meldelor.ekasa.chdu;

import android.content.Context;

public class ChduSwissbit extends Swissbit {
	private static final String EYE_CATCHER = "* FILE *";
	
	/**
	 * Get CHDU capacity.
	 * Get CHDU capacity in bytes, computed from the block count with blocks of 512 bytes.
	 * @return CHDU capacity in bytes
	 */
	public long getSize() {
		maxBlocks = 0;
		super.readStatus();
		return maxBlocks * 512L;
	}
	/**
	 * Get unique card identificator.
	 * @return unique swissbit identificator
	 */
	public String getUniqueCardID() {
		serialNumber = "";
		super.readStatus();
		return serialNumber;
	}
	/**
	 * Get used CHDU blocks.
	 * @return used CHDU blocks
	 */
	public int getUsedBlocks() {
		counter = 0;
		super.readStatus();
		return counter;
	}
	/**
	 * Get content version.
	 * @return version number
	 */		 
	public int getVersion() {
		wormBlocks = 0;
		super.readStatus();
		return wormBlocks;
	}
	/**
	 * Initialize communication with smart chip reader.
	 * Initialize communication with smart chip reader and check smart chip status.
	 * @param context context
	 * @param checkUsePinPad a flag marks a PIN should be entered on PIN pad
	 * @return 0 on success, otherwise an error code
	 */
	public int init(Context context, boolean checkUsePinPad) {
		int optionalRet = super.initialize(context);
		if(optionalRet == 0) {
			super.readStatus();
			if((keyType & 2) == 0) {
			   super.enableCbcMacKey(checkUsePinPad);
			}
		}
		return optionalRet;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Read file from smart chip.
	 * Read file from smart chip. The file content is returned without the file header.
	 * @param pos position of block (count from 0)
	 * @return content of block with given identifier without file header, or null
	 */
	public byte[] readFile(int pos) {
		byte[] ret = null;
	    byte[] tmp = super.readData(pos);
	    if(tmp != null && EYE_CATCHER.equals(new String(tmp, 0, 8))) {
	       ret = new byte[tmp.length-16];
	       System.arraycopy(tmp, 16, ret, 0, tmp.length-16);
	    }
		return ret;
	}
	/**
	 * Read file header from smart chip.
	 * @param pos position of block (count from 0)
	 * @return record metatag, or null
	 */
	public ChduFileInfo readFileInfo(int pos) {
		ChduFileInfo ret = null;
	    byte[] tmp = super.readInfo(pos);
	    if(tmp != null && EYE_CATCHER.equals(new String(tmp, 0, 8))) {
	       ret = new ChduFileInfo(pos);
	       ret.blocks = transactionBlocks;
	       ret.type = tmp[8];
	    }
		return ret;
	}
	/**
	 * Write file to smart chip.
	 * The data is prefixed with a 16 byte header: eye catcher followed by the file type
	 * and zero padding.
	 * @param fileType file type as Ebox.FILETYPE_XXX
	 * @param data content to be written
	 * @return result of the smart chip write
	 */
	public int writeFile(byte fileType, byte[] data) {
		byte[] tmp = new byte[data.length+16];
	    byte[] header = new byte[8];
	    header[0] = fileType;
	    for(int i=1;i<8;i++)
		  header[i]=0;
	    System.arraycopy(EYE_CATCHER.getBytes(), 0, tmp, 0, 8);
	    System.arraycopy(header, 0, tmp, 8, 8);
	    System.arraycopy(data, 0, tmp, 16, data.length);
	   
		return super.transactData(tmp);
	}
}
