/*
 * Holds the signing identity read from an XML document: the text of its KeyStoreType, Data and
 * CertificateAlias elements is read first. If a password is given, Data is Base64-decoded and
 * loaded as a PKCS#12 keystore. The certificate stored under the alias then supplies the serial
 * number, the validity window and the subject name. getValue cuts the dic and the cash register
 * code out of that subject name. Without a password, only the three XML strings are set.
 */
package sk.meldelor.ekasa.datamessages;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuthData {
	/**
	 * Like name, serial and keystore, these four stay null unless the constructor received a
	 * non-null password.
	 */
	Date dateFrom;
	Date dateUntil;
	String dic;
	String cashRegisterCode;
	
	String name;
	
	String certificateAlias;
	String data;
	String keyStoreType;
	BigInteger serial;
	KeyStore keystore;
	
	public AuthData(String xml, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, XmlPullParserException 
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    
	    XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));

		int eventType = parser.getEventType();
		// Start tags are matched by local name, and nextText reads the element's text. If an
		// element appears more than once, the last occurrence wins.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) 
			{
				switch (parser.getName())
				{
					case "KeyStoreType":
						this.keyStoreType = parser.nextText();
					break;
					case "Data":
						this.data = parser.nextText();
					break;
					case "CertificateAlias":
						this.certificateAlias = parser.nextText();
					break;
				}
			}
			eventType = parser.next();
		}
		
		if(password != null)
		{
			byte[] decodedBase64Keystore = Base64.decode(data, Base64.DEFAULT);

			InputStream inputStream = new ByteArrayInputStream(decodedBase64Keystore);
			// The keystore type is always pkcs12; the KeyStoreType value read above only feeds its
			// getter.
			this.keystore = KeyStore.getInstance("pkcs12");
			this.keystore.load(inputStream, password.toCharArray());
			
			// The cast needs the aliased entry to be an X.509 certificate.
			X509Certificate xx509Certificate = (X509Certificate)this.keystore.getCertificate(this.certificateAlias);
			
			this.serial = xx509Certificate.getSerialNumber();
			this.dateFrom = xx509Certificate.getNotBefore();
			this.dateUntil = xx509Certificate.getNotAfter();
			
			this.name = xx509Certificate.getSubjectX500Principal().getName();
			// Both lookups run on the subject name string returned by getName just above.
			this.dic = this.getValue(this.name, "CN=VATSK-");
			this.cashRegisterCode = this.getValue(this.name, "OU=");
		}
	}
	
	/**
	 * Returns the text after the first occurrence of key, up to the next comma or space. For
	 * example, with name "OU=A1,CN=VATSK-99" and key "OU=", start is 0 and len is 3, so the
	 * remainder is "A1 CN=VATSK-99" and the result is "A1". When no separator follows, or one sits
	 * right after the key (index 0), the whole remainder is returned.
	 */
	private String getValue(String value, String key)
	{
		int start = this.name.indexOf(key);
		int len = key.length();
		String prefress = value.substring(start+len).replace(',', ' ');
		int nextSpace = prefress.indexOf(' ');
		if(nextSpace > 0)
		{
			return prefress.substring(0, nextSpace);
		}
		else
		{
			return prefress;
		}
	}

	public String getCashRegisterCode() {
		return this.cashRegisterCode;
	}

	public String getCertificateAlias() {
		return this.certificateAlias;
	}

	public String getData() {
		return this.data;
	}

	public Date getDateFrom() {
		return this.dateFrom;
	}

	public Date getDateUntil() {
		return this.dateUntil;
	}

	public String getDic() {
		return this.dic;
	}

	public String getKeyStoreType() {
		return this.keyStoreType;
	}

	public KeyStore getKeystore() {
		return this.keystore;
	}

	public String getName() {
		return this.name;
	}

	public BigInteger getSerial() {
		return this.serial;
	}
}
