package cz.calnora;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Odešle požadavek (SOAP nebo JSON) na server a vrátí text odpovědi, i když server odpoví chybovým
 * HTTP kódem (EET posílá eet:Chyba s kódem 500). Spojení obstará sk.meldelor.utils.SoapCommunicator.
 */
public class SoapCommunicator {
	private sk.meldelor.utils.SoapCommunicator communicator;

	/**
	 * @param seconds časový limit pro spojení a pro každé čtení, v sekundách
	 */
	public String https(String url, String body, int seconds) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		communicator = new sk.meldelor.utils.SoapCommunicator();
		return getResponse(communicator.https(url, body, seconds * 1000));
	}

	/**
	 * Jako https, ale celé odeslání skončí nejpozději po zadaném počtu sekund.
	 */
	public String https2(String url, String body, int seconds) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		communicator = new sk.meldelor.utils.SoapCommunicator();
		return getResponse(communicator.https2(url, body, seconds * 1000));
	}

	public void cancel() {
		if (communicator != null)
			communicator.cancel();
	}

	// The sk communicator swallows failures: -1 (no connection, timeout) or no body at all is an error.
	private String getResponse(int code) throws IOException {
		String data = communicator.getData();
		if (code == -1 || data == null)
			throw new IOException(code == -1 ? communicator.getErrorMessage() : "HTTP " + code);
		return data;
	}
}
