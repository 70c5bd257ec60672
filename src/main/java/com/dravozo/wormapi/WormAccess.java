/*
 * Finds a storage folder that holds the info file, builds a native context for it, and forwards
 * calls to the WormAPI native methods through fixed-size buffers. init must run first. It stores
 * the Context and asks isInstalled for a mount point, checking fixed paths, then a saved
 * preference, then a scan of the app's external files roots. Only on success does it create
 * wormContext; otherwise install recreates folders and init returns -1 or -2. Each public wrapper
 * copies data into fixed-size short arrays and passes one-element int arrays for lengths the
 * native side may change, then copies results back, clipped to the buffer size.
 */
package com.dravozo.wormapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WormAccess {
  
	 /**
	  * Set only by a successful init, and every wrapper passes it to WormAPI, so a wrapper called
	  * before that passes null.
	  */
	 private WORM_CONTEXT wormContext;
	 private final String infoFileName = "WORMINFO.DAT";
	 private final String hiddenDirName = ".SwissbitWorm";
	 private final String blankValue = "";  
	 /**
	  * When isInstalled sets it, it always ends in a slash, e.g. "/mnt/usb_storage/", which is the
	  * form given to WORM_CONTEXT.
	  */
	 private String mountPoint = blankValue;
	 /**
	  * The same string names both the preferences file and the key; storeMount writes this pair
	  * and readMount reads it.
	  */
	 private final String mountPrefsFile = "WORMMOUNT";
	 private final String mountPrefKey = "WORMMOUNT";
	 String logTag = "WormAccess : ";
	 private Context context;
	 
	 static {
		    Log.d( "Static:", "Before loadLibrary");
		    // Runs once when the class is first initialized, so no instance exists before the
		    // library load has been attempted; a load failure stops class initialization.
		    Runtime.getRuntime().loadLibrary("wormapiplugin");
		    Log.d( "Static:", "After loadLibrary");
		  }


	 /**
	  * Depth-first, so children go before their parent, because File.delete removes only empty
	  * directories. The results of delete are ignored, so an entry that can't be removed stays in
	  * place without notice.
	  */
	 private void deleteRecursively(File file) 
	   {
		 
		 // Delete directory recursively
		 if (file.isDirectory())
		 {
			 File[] children = file.listFiles();
			 for (File child : children) deleteRecursively(child);
		 }
		 // The directory is now empty so delete it
		 file.delete();
	   } 
	 
	 /**
	  * listFiles returns null for a non-directory or on an I/O error; the empty array lets callers
	  * loop without a null check.
	  */
	 private File[] listOrEmpty(File dir)
	 {
		 File[] list = dir.listFiles();
		 return (list != null) ? list : new File[0];
	 }

	 private void storeMount(File mountDir)
	 {
		Log.d(logTag, "storeMount " + mountDir.getAbsolutePath());
		SharedPreferences prefs = context.getSharedPreferences(mountPrefsFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(mountPrefKey, mountDir.getAbsolutePath());
		// commit writes synchronously and its boolean result is ignored, so a failed write only
		// means the next isInstalled falls back to scanning.
		editor.commit();		 
	 }
	 
	 private boolean isInstalled()
	 {
		 Log.d(logTag, "Enter isInstalled");
		 boolean installed = false;
			 // Search order: the two fixed paths, then the saved mount, then the external roots.
			 // The first hit sets mountPoint, so a later hit is never considered.
			 File sdDirSpecial = new File("/mnt/usb_storage/" + infoFileName);
			 File sdDirSpecial2 = new File("/storage/usbcard1/" + infoFileName);
			 // Fixed mount points are checked first
			 if ((sdDirSpecial.exists()) && (sdDirSpecial.isFile()))
			 {
				 mountPoint = "/mnt/usb_storage/";
				 Log.d(logTag, "isInstalled: mountPoint set to:" + mountPoint);
				 installed = true;
			 }
			 else if ((sdDirSpecial2.exists()) && (sdDirSpecial2.isFile()))
			 {
				 mountPoint = "/storage/usbcard1/";
				 Log.d(logTag, "isInstalled: mountPoint set to:" + mountPoint);
				 installed = true;
			 }
			 else
			 {
				  String oldMountPoint = readMount();
				  Log.d(logTag, "isInstalled: retrieveMount() found:" + oldMountPoint);
				  // readMount returns blankValue when nothing is stored, so this lookup runs only
				  // after storeMount has saved a path.
				  if (!oldMountPoint.equals(blankValue))
				  {
					  File sdDir = new File(oldMountPoint + "/" + infoFileName);
					  if ((sdDir.exists()) && (sdDir.isFile()))
					  {
						  installed = true;
						  // mountPoint needs to be member variable
						  mountPoint = oldMountPoint + "/";
						  Log.d(logTag, "isInstalled: mountPoint set to:" + mountPoint);
					  }
				  }
				  else
				  {
					  Log.d(logTag, "isInstalled: oldMountPoint not set");				  					  					   
				  }
				   
				  if (installed == false)
				  {
					  // Searches one level below each root: every child directory is checked for a
					  // file named infoFileName. The first match returns at once and saves the
					  // directory, so the next call finds it through the preference.
					  for (File root : getExternalFilesDirectories()) // Check whether a Worm folder with the info file is there
					  {
						  if (root != null)
						  {
							  Log.d(logTag, root.getAbsolutePath());
							  for (File dir : listOrEmpty(root))
							  {
								  Log.d(logTag, dir.toString());	   
								  if (dir.isDirectory())
								  {										   
									  for (File file : listOrEmpty(dir))
									  {
										  Log.d(logTag, file.getAbsolutePath());												   
										  Log.d(logTag, file.getName());					   
										  if (file.getName().equals(infoFileName))
										  {
											  Log.d(logTag, "Exit isInstalled returns true and stores preferences");
											  // mountPoint needs to be member variable
											  mountPoint = dir.getAbsolutePath() + "/";
											  // Store mountPoint in case it was not called before
											  storeMount(dir);
											  return true;
										  }
									  }
								  }
							  }
						  }
				  	  	}
				  }
			 }		 
			 if (installed == true)
			 {
				 Log.d(logTag, "Exit isInstalled returns true");
			 }
			 else
			 {
				 Log.d(logTag, "Exit isInstalled returns false");									 
			 }
		 return installed;
	 }
	 
	 /**
	  * Returns 1 if at least one external root was non-null and got the folder treatment, 0
	  * otherwise. The calling thread is blocked for five seconds per such root.
	  */
	 private int install()
	 {
		 	Log.d(logTag, "Enter install");
		 	File[] arrExt = getExternalFilesDirectories();
		 	// Delete older folders
			for (File root : arrExt)
			{	 
			  
			  if ((root != null) && (root.isDirectory()))
			  {	   
			   // Every subdirectory directly under each root is removed, including folders from
			   // earlier install runs.
			   File[] children = root.listFiles();
			   for (File child : children)
			   {
			    if (child.isDirectory())
			    {
			     this.deleteRecursively(child);
			    }
			   }
			  }
			}	 	
		 	
            // Format new folder name
			String format = "yyyyMMdd_HHmmss";
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date currentTime = new Date();
			// The stamp uses the default locale and time zone. Appending "Worm" gives a folder
			// directly under the root, the level that isInstalled later scans.
			String folderName = sdf.format(currentTime);
			Log.d(logTag, folderName);
		 	
		 	
		 	boolean rebootRequired = false;
			for (File root : arrExt) // Create new directory, wait five seconds, then delete it again
			  {
				  if (root != null)
				  {	   
				   String directoryName = root.getAbsolutePath() + "/" + folderName + "Worm";
				   new File(directoryName).mkdir();
				   directoryName = directoryName + "/" + hiddenDirName;
				   File dir = new File(directoryName);
				   dir.mkdir();
				   SystemClock.sleep( 5000 );
				   // Delete the directory again
				   dir.delete();
				   rebootRequired = true;
				  }
			  }
			Log.d(logTag, "Exit install");
			if (rebootRequired == true)
			{
				return 1;			
			}
			else
			{
				return 0;
			}
	 }
	 
	 /**
	  * The native call fills a 65535-element buffer. Then lengthRead * 512 elements are copied,
	  * clipped at 65535: lengthRead 2 copies 1024, and lengthRead 128 copies 65535 of 65536.
	  * bufferRead must be at least that long.
	  */
	 public WORM_ERROR DataRead(short[] bufferRead, int offset, int lengthRead)
	 {
		short[] buffer = new short[65535];
		WORM_ERROR result = WormAPI.worm_DataRead(wormContext, buffer, offset, lengthRead);
		for (int i = 0; i < lengthRead * 512; i++)
		{
			if (i < 65535)
			{
		      bufferRead[i] = buffer[i];
			}
		}
		return result;
	 }

	 public WORM_ERROR DataReadStatus(short[] bufferRead, int[] lengthRead)
	 {
		WORM_ERROR result = WORM_ERROR.WORM_ERROR_NOERROR;
		short[] buffer = new short[512];
		int[] length = new int[1];
		// The caller's length goes in and is replaced by the native value. The copy stops at 512
		// even when that value is larger.
		length[0] = lengthRead[0];
		result = WormAPI.worm_DataReadStatus(wormContext, buffer, length);
		lengthRead[0] = length[0];
		for (int i = 0; i < lengthRead[0]; i++)
		{
			if (i < 512)
			{
		      bufferRead[i] = buffer[i];
			}
		}
		return result;
	 }
	 
	 /**
	  * The native variant is chosen by lengthIn. Up to 512 uses Tiny, up to 65535 uses Small, and
	  * up to 5 * 1024 * 1024 = 5242880 uses the full call; e.g. lengthIn 600 takes Small. Beyond
	  * that, no native call runs and the result stays WORM_ERROR_UNKNOWN.
	  */
	 public WORM_ERROR DataTransact(byte[] in, int lengthIn, short[] out, int[] lengthOut, byte[] tag, int lengthTag)
	 {
      short[] outbuffer = new short[512];
		int[] tempLengthOut = new int[1];
		// Tells the native side the output capacity is 512; it writes back the actual output
		// length.
		tempLengthOut[0] = 512;
		short[] tagBuffer = new short[16];
		for (int i = 0; i < lengthTag; i++)
		{
			if ((i < 16) && (tag != null))
			{
				// A byte cast to short keeps its sign, so (byte)0x80 arrives as -128; only the
				// first 16 tag bytes are copied.
				tagBuffer[i] = (short)tag[i];
			}
		}
		// Without a tag, a zero-filled tag of 16 elements is passed
		if (tag == null)
		{
			lengthTag = 16;
		}
		WORM_ERROR result = WORM_ERROR.WORM_ERROR_UNKNOWN;
        short[]	buffer;
		if (lengthIn <= 512)
		{
		  buffer = new short[512];
		  for (int i = 0; i < lengthIn; i++)
			{
				if (i < 512)
				{
		          buffer[i] = (short)in[i];
				}
			}
		  result = WormAPI.worm_DataTransactTiny(wormContext, buffer, lengthIn, outbuffer, tempLengthOut, tagBuffer, lengthTag);
		}
		else if (lengthIn <= 65535)
		{
		  buffer = new short[65535];
		  for (int i = 0; i < lengthIn; i++)
			{
				if (i < 65535)
				{
		          buffer[i] = (short)in[i];
				}
			}
		  result = WormAPI.worm_DataTransactSmall(wormContext, buffer, lengthIn, outbuffer, tempLengthOut, tagBuffer, lengthTag);
		}
		else if (lengthIn <= 5 * 1024 * 1024)
		{
			 // This branch allocates 5242880 shorts, about 10 MB, on every call.
			 buffer = new short[5 * 1024 * 1024];
			  for (int i = 0; i < lengthIn; i++)
				{
					if (i < 5 * 1024 * 1024)
					{
			          buffer[i] = (short)in[i];
					}
				}
			  result = WormAPI.worm_DataTransact(wormContext, buffer, lengthIn, outbuffer, tempLengthOut, tagBuffer, lengthTag); 
		}
		lengthOut[0] =  tempLengthOut[0];	
		// out must hold min(lengthOut[0], 512) elements.
		for (int i = 0; i < lengthOut[0]; i++)
		{
			if (i < 512)
			{
			   out[i] = outbuffer[i];
			}
		}
		return result;
	 }
	 
	 /**
	  * Only the first 8 bytes of each PIN are copied, but both caller lengths are forwarded
	  * unchanged.
	  */
	 public WORM_ERROR PINChange(byte[] oldPin, int oldPinLen, byte[] newPin, int newPinLen)
	 {
		 short[] bufferNewPin = new short[8];
		 short[] bufferOldPin = new short[8];
			for (int i = 0; i < oldPinLen; i++)
			{
				if (i < 8)
				{
					bufferOldPin[i] = (short)oldPin[i];
				}
			}
			for (int i = 0; i < newPinLen; i++)
			{
				if (i < 8)
				{
					bufferNewPin[i] = (short)newPin[i];
				}
			}
		 return WormAPI.worm_PINChange(wormContext, bufferOldPin, oldPinLen, bufferNewPin, newPinLen);
	 }
	 
	 public WORM_ERROR PINLogin(byte[] pin, int length)
	 {
		 short[] bufferPin = new short[8];
			// As in PINChange, at most 8 bytes are copied while length is passed on as given.
			for (int i = 0; i < length; i++)
			{
				if (i < 8)
				{
					bufferPin[i] = (short)pin[i];
				}
			}
		return WormAPI.worm_PINLogin(wormContext, bufferPin, length);
	 }
	 
	 public WORM_ERROR PINLogoff()
	 {
		return WormAPI.worm_PINLogoff(wormContext);
	 }

	 public WORM_ERROR PolicyDeleteAllPolicies(boolean wipe)
	 {
		 return WormAPI.worm_PolicyDeleteAllPolicies(wormContext, wipe);
	 }	 

	 public WORM_ERROR PolicyEnableCBCMacKey(WORM_SYMKEY_TYPE keyType, byte[] key, int keySize, boolean ctrMac, boolean activateImmediately)
	 {
		 	WORM_ERROR result = WORM_ERROR.WORM_ERROR_NOERROR;
			short[]	buffer = new short[512];
			// At most 512 key bytes are copied, each sign-extended to short; keySize is forwarded
			// unchanged.
			for (int i = 0; i < keySize; i++)
			{
				if (i < 512)
				{
					buffer[i] = (short)key[i];
				}
			}
			
			result = WormAPI.worm_PolicyEnableCBCMacKey(wormContext, keyType, buffer, keySize, ctrMac, activateImmediately);
			return result;
	 }

	 public WORM_ERROR PolicyFuse()
	 {
		 return WormAPI.worm_PolicyFuse(wormContext);
	 }
	 

	 public WORM_ERROR PolicyGetEncryptionActivationKey(int[] keyActivated, short[] key, int[] keyLength, short[] data, int[] dataLength)
	 {
		 	short[]	bufferKey = new short[512];
		 	int[] keyLengthInternal = new int[1];
		 	short[]	bufferData = new short[512];
		    int[] dataLengthInternal = new int[1];		    
		    // Both capacities start at 512 and the native call overwrites them with the actual
		    // lengths. The status, lengths and clipped copies are then written back to the
		    // caller's arrays.
		    dataLengthInternal[0] = 512;
		 	keyLengthInternal[0] = 512;
		 	int[]	statusInternal = new int[1];
		 	statusInternal[0] = 0;
			WORM_ERROR result = WORM_ERROR.WORM_ERROR_NOERROR;
		 	result = WormAPI.worm_PolicyGetEncryptionActivationKey(wormContext, statusInternal,  bufferKey, keyLengthInternal,  bufferData, dataLengthInternal);

			for (int i = 0; i < keyLengthInternal[0]; i++)
			{
				if (i < 512)
				{
		          key[i] = bufferKey[i];
				}
			}
			for (int i = 0; i < dataLengthInternal[0]; i++)
			{
				if (i < 512)
				{
		          data[i] = bufferData[i];
				}
			}
		    dataLength[0] = dataLengthInternal[0];
		    keyLength[0] = keyLengthInternal[0];
		    keyActivated[0] = statusInternal[0];
		    return result;
	 }

	 public WORM_ERROR StoreGetECDSASignature(short[] signature_r,int[] sizeSignature_r,short[] signature_s, int[] sizeSignature_s)
	 {
	        // r gets 32 elements (256 / 8) and s gets 256. The caller's sizes go in and come back
	        // as the native values.
	        short[]	bufferR = new short[256 / 8];
	        short[]	bufferS = new short[256];
	    	int[] s1 = new int[1];
	    	int[] s2 = new int[1];
	    	s1[0] = sizeSignature_r[0];
	    	s2[0] = sizeSignature_s[0];
		 	WORM_ERROR result = WORM_ERROR.WORM_ERROR_NOERROR;
		 	result = WormAPI.worm_StoreGetECDSASignature(wormContext, bufferR, s1, bufferS, s2);
		    sizeSignature_r[0] = s1[0];
		    sizeSignature_s[0] = s2[0];			 
			for (int i = 0; i < sizeSignature_r[0]; i++)
			{
				if (i < 256 / 8)
				{
		          signature_r[i] = bufferR[i];
				}
			}
			// Reads signature_r[0..7], so signature_r must have at least 8 elements; the same
			// holds for signature_s below.
			Log.d(logTag, signature_r[0] + " " + signature_r[1] + " " + signature_r[2] + " " + signature_r[3] + " " + signature_r[4] + " " + signature_r[5] + " " + signature_r[6] + " " + signature_r[7]);
			for (int i = 0; i < sizeSignature_s[0]; i++)
			{
				if (i < 256)
				{
		          signature_s[i] = bufferS[i];
				}
			}
		    Log.d(logTag, signature_s[0] + " " + signature_s[1] + " " + signature_s[2] + " " + signature_s[3] + " " + signature_s[4] + " " + signature_s[5] + " " + signature_s[6] + " " + signature_s[7]);
		    
		    return result;
	 }
	 
	 public WORM_ERROR StoreGetECDSASignatureKey(short[] crtStream, int[] crtLen)
	 {
	 	// The caller's crtLen[0] is the capacity passed in, but the copy is capped at the
	 	// 139-element buffer.
	 	short[]	bufferCrt = new short[139];
	 	int[] tempCrtLen = new int[1];
	 	tempCrtLen[0] = crtLen[0];
	 	WORM_ERROR result = WORM_ERROR.WORM_ERROR_NOERROR;
	 	result = WormAPI.worm_StoreGetECDSASignatureKey(wormContext, bufferCrt, tempCrtLen);
	 	crtLen[0] = tempCrtLen[0];
		for (int i = 0; i < crtLen[0]; i++)
		{
			if (i < 139)
			{
		      crtStream[i] = bufferCrt[i];
			}
		}
		return result;
	 }

	 public WORM_ERROR StoreGetSignatureParameters(int[] parameters)
	 {
		 	WORM_ERROR result = WORM_ERROR.WORM_ERROR_WRONG_LENGTH;
		 	int params1[] = new int[1];
		 	int params2[] = new int[1];
		 	int params3[] = new int[1];
		 	// Returns WORM_ERROR_WRONG_LENGTH without a native call unless the array has exactly
		 	// three elements.
		 	if (3 == parameters.length)
		 	{			 
		 	  result =  WormAPI.worm_StoreGetSignatureParameters(wormContext, params1, params2, params3);
		 	  parameters[0] = params1[0];
			  parameters[1] = params2[0];
			  parameters[2] = params3[0];
		 	}
		 	return result;
	 }

	 
	 public WORM_ERROR exit()
	 {
		// Passes the same wormContext, so it is null if init never succeeded.
		return WormAPI.worm_exit(wormContext);       
	 }
	 
	 
	 public int init(Context cont)
	 {
		 Log.d(logTag, "Enter init");
		 // Stored before isInstalled because the preference lookup and external directory queries
		 // both need it.
		 this.context = cont;
		 int retVal = 0;
	     boolean libTransactionsSuccessful = isInstalled();
	     // Install on demand
		 if (libTransactionsSuccessful == false)
		 {
	         // Return codes: 0 means found and context created, -1 means install touched at least
	         // one root, and -2 means no external root was available.
	         if (1 == install())
	         {
	        	 retVal = -1;
	        	 Log.d(logTag, "Exit init: reboot required");
	         }
	         else
	         {
	        	 retVal = -2;
	        	 Log.d(logTag, "Exit init: no card found");
	         }
		 }
		 else
		 {
			 
             Log.d(logTag, mountPoint);
			 wormContext = new WORM_CONTEXT(mountPoint);			    
			 // after successful Installation set return value    
			 Log.d(logTag, "Exit init");
			 retVal = 0;
		 }
		 return retVal;		 
	 }    
		
	 public String version() {
		 String version = "";
		 version = WormAPI.worm_getVersion();
		return version;
	}
	 
	 
	 private String readMount()
	 {		
		String oldMountPoint = blankValue;
		Log.d(logTag, "readMount enter");
		// Retrieve the old mount point from Shared Preferences
		SharedPreferences prefs = this.context.getSharedPreferences(mountPrefsFile, Context.MODE_PRIVATE);
		// Returns blankValue when no mount has been stored yet.
		oldMountPoint  = prefs.getString(mountPrefKey, blankValue);

		return oldMountPoint;
	 }	 
	 
	 private File[] getExternalFilesDirectories()
	 {
		 Log.d(logTag, "Enter getExternalFilesDirectories");
		 int SDKversion = Build.VERSION.SDK_INT;
		if(SDKversion >= 19) {  //4.4
			Log.d(logTag, "Exit getExternalFilesDirectories");
			// On API 19+ entries may be null for unavailable storage, which is why callers skip
			// null roots.
			return this.context.getExternalFilesDirs(null);
		}
		else if(SDKversion >= 8){    //2.2
			Log.d(logTag, "Exit getExternalFilesDirectories");
			File[] minArr = new File[1];
			// The single entry may be null when external storage is unavailable.
			minArr [0] = this.context.getExternalFilesDir(null);
			  return minArr;
		}
		else{
			Log.d(logTag, "Exit getExternalFilesDirectories: SDK version too small");
			// Below API 8 an empty array is returned, so isInstalled's scan finds nothing and
			// install returns 0.
			File[] minArr = new File[0];
			return minArr;
		}
	 }	 

		
}
