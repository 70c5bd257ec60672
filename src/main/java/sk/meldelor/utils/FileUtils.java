package sk.meldelor.utils;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Trieda poskytuje staticke metody pre pracu so subormi.
 */
public class FileUtils {

	/**
	 * Zisti, ci je cela sucasna aplikacia spustena na fiskalnom zariadeni.
	 * @return <code>true</code> ak beziaca aplikacia je nasadena na fiskalnom zariadeni, inak <code>false</code>
	 */
	public static boolean isFiscalDevice() {
		// Only device models whose name starts with "AX" plus a space count as fiscal; a null
		// model means false.
		return (Build.MODEL != null) && Build.MODEL.startsWith("AX ");
	}
	
	
	/**
	 * Vytvori zadany adresar, ktory je zaroven vstupnym parametrom.
	 * @param pDirectoryPath nazov  adresara, ktory sa ma vytvorit
	 * @return 0, ak sa adresar podarilo vytvorit alebo uz existuje, v opacnom pripade 1
	 */
	public static int createDir(String pDirectoryPath){
		// Stays 1 unless the directory already exists or mkdirs succeeds; exceptions are logged
		// and never thrown.
		int vStatus = 1;
		try{
			File vDir = new File(pDirectoryPath);
			
			if(!vDir.exists()){
					// mkdirs also creates missing parent directories, so a nested path is made in
					// one call.
					if(vDir.mkdirs())
						vStatus = 0;
			}
			else
					vStatus = 0;
		}
		catch(Exception e){
			Log.d("", "Chyba: " + e);
		}
		
		return vStatus;
	}
	
	/**
	 * Vytvori novy subor v zadanom adresari a zapise do neho zadany string.
	 * @param pDirectoryPath nazov adresara, v ktorom sa ma subor nachadzat
	 * @param pFilename nazov suboru, ktory sa ma vytvorit
	 * @param pData data, ktore sa maju do suboru zapisat
	 * @param pAppend atribut vyjadrujuci, ci sa maju doterajsie data zachovat
	 * @return 0, ak sa uspesne vytvoril a zapisal subor v adresari, v opacnom pripade 1
	 */
	private static int save(String pDirectoryPath, String pFilename, String pData, boolean pAppend) {
		int vStatus = 1;
		try{
			// The result is ignored; if the directory cannot be made, opening the stream throws
			// and the status stays 1.
			createDir(pDirectoryPath);
			File vFile = new File(pDirectoryPath, pFilename);
			// With pAppend true, existing content is kept and data goes at the end; with false,
			// the file is truncated first.
			FileOutputStream vOutput = new FileOutputStream(vFile, pAppend);
			try {
				// The string is encoded with the platform default charset.
				vOutput.write(pData.getBytes());
			} finally {
				vOutput.close();
			}
			vStatus = 0;
		}
		catch(Exception e){
			Log.d("", "Chyba: " + e);
		}
		return vStatus;
	}
	
	/**
	 * Vytvori novy subor v zadanom adresari a do neho zapise zadany string.
	 * @param pDirectoryPath nazov adresara, v ktorom sa ma subor vytvorit
	 * @param pFilename nazov vytvorenmo suboru, do ktory sa ma string ulozit
	 * @param pData data, ktore sa maju do suboru zapisat
	 * @return 0, ak sa uspesne vytvoril a zapisal subor v adresari, v opacnom pripade 1 		
	 */
	public static int saveToTextFile(String pDirectoryPath, String pFilename, String pData) {
		return save(pDirectoryPath, pFilename, pData, false);
	}

	/**
	 * Vytvori (alebo prepise) subor so zadanou cestou a zapise do neho zadane bajty.
	 * @param pDirectoryPath uplna cesta k suboru, ktory sa ma vytvorit
	 * @param pData data, ktore sa maju do suboru zapisat
	 * @return 0, ak sa uspesne vytvoril a zapisal subor, v opacnom pripade 1
	 */
	public static int saveToFile(String pDirectoryPath, byte[] pData) {
		int vStatus = 1;
		try{
			// Here the argument is the full file path, and no parent directory is created, unlike
			// in save.
			File vFile = new File(pDirectoryPath);
			FileOutputStream vOutput = new FileOutputStream(vFile);
			try {
				vOutput.write(pData);
			} finally {
				vOutput.close();
			}
			vStatus = 0;
		}
		catch(Exception e){
			Log.d("", "Chyba: " + e);
		}
	return vStatus;
	}

	/**
	 * Do suboru zapise zadany obsah, ale ak zadany subor neexistuje, tak ho vytvori.
	 * @param pDirectoryPath nazov adresara, v ktorom sa ma subor nachadzat
	 * @param pFilename nazov suboru, do ktory sa ma doplna data ulozit
	 * @param pData data, ktore sa maju do suboru doplnit
	 * @return 0, ak sa uspesne doplnil a zapisal subor v adresari, v opacnom pripade 1
	 */
	public static int appendToTextFile(String pDirectoryPath, String pFilename, String pData) {
		return save(pDirectoryPath,pFilename,pData, true);
	}
	


	/**
	 * Zmaze vsetky subory v zadanom adresari; ak adresar neexistuje, vytvori ho.
	 * @param pDirectoryPath nazov adresara, ktorýmu sa maju vymazať súbory
	 */
	public static void deleteAllFiles(String pDirectoryPath)
	{
	    File vDir = new File(pDirectoryPath);
	    // If the directory is missing, mkdir creates only the last path level, not its parents.
	    if(vDir.exists()){
	    	File[] vFiles = vDir.listFiles();
		    for (File vFile: vFiles) {
		        // Only direct entries are deleted; a subdirectory is removed only when empty, and
		        // failed deletes are ignored.
		        vFile.delete();
		    }
	    }
	    else
	    	vDir.mkdir();
	}
		
	/**
	 * Z aktualneho casu vyskytne retazec vo formate rrrr-mm-dd_hh-mm-ss vhodny pre pouzitie v nazvoch suborov
	 * @return aktualny datum a cas ako retazec pre nazov suboru
	 */
	public static String getDatetimeAsFilename() {
		 // HH gives 24-hour time, and hyphens replace colons so the result is usable in file
		 // names; the default time zone is used.
		 return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(System.currentTimeMillis());
	}

	/**
	 * Method for reading file content as a byte array.
	 * @param pFilename Name of the file.
	 * @return Retrieved byte array. Size reflects the actual file size.
	 * @throws IOException
	 */
	public static byte[] readFile(String pFilename) throws IOException {
		File vFile = new File(pFilename);

		// Create the byte array to hold the data
		byte[] vBytes = new byte[(int) vFile.length()];

		// Read in the bytes
		BufferedInputStream vStream = new BufferedInputStream(new FileInputStream(vFile));
		try {
			vStream.read(vBytes, 0, vBytes.length);
		} finally {
			vStream.close();
		}

		return vBytes;
	}
}
