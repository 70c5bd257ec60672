package sk.meldelor.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Tato trieda vysiela SOAP požiadavky zadane vo forme stringu na server a ziskava od neho odpoved.
 */
public class SoapCommunicator {
	/**
	 * rc and data are written by the worker thread in https2 and read by the caller.
	 */
	private volatile int rc;
	private volatile byte [] data;
	private String errorMessage="";
	private volatile HttpURLConnection conn; 
	private volatile boolean canceled;

	/**
	 * Zrušenie odosielania požiadavky na server.
	 */
	public void cancel() {
		if (conn != null){
			// Called from the waiting thread in https2 to abort the connection that https opened.
			conn.disconnect();
		}
	}
	
	/**
	 * Poskytuje ziskane data v bytovej forme.
	 * @return data v bytovej forme
	 */
	public byte[] getBytes() {
		return data;
	}

	
	/**
	 * Poskytuje data v textovej forme.
	 * @return data v textovej forme
	 */
	public String getData() {
		return data != null ? new String(data):null;
	}

	
	/**
	 * Poskytuje chybove data, ktore nastanu pri vysielani.
	 * @return chybova data
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	
	/**
	 * Odošle SOAP požiadavku na server, zadanu v parametri a ziska od nej odpoved.
	 * @param pUrl nazov servera, na ktory sa ma požiadavka poslat	
	 * @param pRequest SORP požiadavka vo forme stringu, ktora sa ma na server poslat
	 * @param pTimeout doba, po ktorej je vysielanie ukoncene
	 * @return HTTP kod odpovede, alebo -1 pri chybe
	 */
	public int https(String pUrl, String pRequest, int pTimeout) {
		int vResponseCode = -1;
		try {
			URL url = new URL(pUrl);
			
			if (pUrl.startsWith("https:")){
				HttpsURLConnection vHttpsUrlConnection = (HttpsURLConnection)url.openConnection();
				vHttpsUrlConnection.setSSLSocketFactory(new TLSSocketFactory());
				conn = vHttpsUrlConnection;
			}
			else
				conn = (HttpURLConnection)url.openConnection();
			
			// pTimeout is in milliseconds and applies separately to connecting and to each read,
			// so a whole call can take longer.
			conn.setReadTimeout(pTimeout);
			conn.setConnectTimeout(pTimeout);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			conn.setRequestProperty("accept", "application/soap+xml");
			// With a null request no body is sent, and the method stays the default GET.
			if(pRequest != null){
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream vOs = conn.getOutputStream();
				BufferedWriter vWriter = new BufferedWriter(new OutputStreamWriter(vOs, "UTF-8"));
				vWriter.write(pRequest);
				vWriter.flush();
				vWriter.close();
				vOs.close();
			}
			else
				conn.setDoOutput(false);
	
			vResponseCode = conn.getResponseCode();
			
			// For codes of 300 and above the error stream is read, so a server fault body still
			// ends up in data.
			InputStream vIs = vResponseCode < 300 ? conn.getInputStream():conn.getErrorStream();
			
			ByteArrayOutputStream vBaos = new ByteArrayOutputStream();
			byte [] vBuffer = new byte[1024];
			for(;;){
				int vRead = vIs.read(vBuffer);
				if(vRead == -1) 
					break;
				vBaos.write(vBuffer,0,vRead);
			}
			
			data = vBaos.toByteArray();
		}
		catch (Exception ex) {
			errorMessage = ex.getMessage();
		}
		
		return vResponseCode;
	}
	
	
	/**
	 * Odošle SOAP požiadavku na server, zadanu v parametri a ziska od nej odpoved.
	 * Ak odpoved nepride do uplynutia zadaneho casu, spojenie sa zrusi.
	 * @param pUrl nazov servera, na ktory sa ma požiadavka poslat
	 * @param pRequest SORP požiadavka vo forme stringu, ktora sa ma na server poslat
	 * @param pTimeout doba, po ktorej je vysielanie ukoncene
	 * @return HTTP kod odpovede, alebo -1 pri chybe alebo vyprsani casu
	 */
	public int https2(final String pUrl, final String pRequest, final int pTimeout) {
		// Reset before the worker starts, so no result from an earlier call is returned.
		rc = -1;
		data = null;
		canceled = false;

		final Thread vCurrentThread = Thread.currentThread();
		
		new Thread(){
			@Override
			public void run() {
				try {
					rc = https(pUrl,pRequest,pTimeout);
					// On failure the worker waits, so the caller's own sleep ends first and
					// reports the timeout.
					if(rc == -1) 
						sleep(pTimeout);
				} catch (Exception ex) {}
				// Wake the waiting caller unless it already timed out
				synchronized (SoapCommunicator.this) {
					if(!canceled) vCurrentThread.interrupt();
				}
			}
		}.start();
		
		try {
			// An interrupt from the worker ends this sleep early and skips the timeout handling
			// below.
			Thread.sleep(pTimeout);
			synchronized (this) {
				canceled = true;
			}
			// Clear an interrupt from a worker that finished just after the sleep ended
			Thread.interrupted();
			cancel();
			errorMessage = "Timeout "+pTimeout+" milliseconds.";
		}
		catch (Exception ex) { 
		}
		
		return rc;
	}	
}
