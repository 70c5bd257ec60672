package sk.meldelor.ekasa.chdu;

/**
 * Class to store file attributes.
 * Class to store file attributes, it provides information about format and position in CHDU.
 * \nosubgrouping
 */
public class ChduFileInfo {
	/// global numeral identifier indexing all files
	public int pos;
	/// if this is 0(zero), then attributes are valid
	public int error;
	/// file type as one of Ebox.FILETYPE_XXX
	public byte type;
	/// snippet of file content
	public byte[] snippet;
	/// count of blocks used to place file
	public int blocks;
	/// was file already printed
	public boolean isPrinted;

	public ChduFileInfo(int position) {
		pos = position;
	}
}
