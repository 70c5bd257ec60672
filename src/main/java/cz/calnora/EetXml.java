/*
 * Builds the signed SOAP request for one sale and reads the reply. makeMsg makes fresh ids and a
 * send time, then makeBody signs the pipe-joined sale fields (PKP), hashes that signature (BKP)
 * and serializes the Trzba body; only afterwards does makeHeader digest the finished body string,
 * sign a SignedInfo holding that digest and wrap certificate, signature and key reference in a
 * WS-Security header. The PKP, BKP, data sentence and message UUID from the last makeMsg call stay
 * in fields, and processResponse stores the FIK or error code and text. Getters return null before
 * the matching call.
 */
package cz.calnora;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EetXml {

	/**
	 * Set by makeBody; the serialized Data element that is embedded in the body.
	 */
	private String dataSentence;
	/**
	 * Base64 of the PKP signature, as written into the pkp element.
	 */
	private String pkp;
	/**
	 * Dash-grouped hex BKP computed from the raw PKP bytes.
	 */
	private String bkp;
	/**
	 * New random UUID on every makeMsg call, written into Hlavicka as uuid_zpravy.
	 */
	private String uuid_zpravy;


	/**
	 * Writes one Data element carrying the sale's fixed (trzba_fix) and variable (trzba_var)
	 * values as attributes. The names are in alphabetical order; exclusive canonicalization, named
	 * in SignedInfo, lists attributes sorted, and the body digest is taken over this text as
	 * written, so a new attribute belongs in its sorted position.
	 */
	private String createDataSentence(final EetData eetData) throws  IOException {

		// Vytvoreni casti s tagem <Data ...> ... </Data>
		final XmlSerializer xmlSerializer = new XmlSerializer();
		final StringWriter sr = new StringWriter();
		xmlSerializer.setOutput(sr);
		xmlSerializer.startTag("Data");

		xmlSerializer.attribute("celk_trzba", eetData.trzba_var.celk_trzba);
		xmlSerializer.attribute("dan1", eetData.trzba_var.dan1);
		xmlSerializer.attribute("dan2", eetData.trzba_var.dan2);
		xmlSerializer.attribute("dan3", eetData.trzba_var.dan3);
		xmlSerializer.attribute("dat_trzby", eetData.trzba_var.dat_trzby);
		xmlSerializer.attribute("dic_popl", eetData.trzba_fix.dic_popl);
		xmlSerializer.attribute("id_pokl", eetData.trzba_fix.id_pokl);
		xmlSerializer.attribute("id_provoz", eetData.trzba_fix.id_provoz);
		xmlSerializer.attribute("porad_cis", eetData.trzba_var.porad_cis);

		xmlSerializer.attribute("pouzit_zboz1", eetData.trzba_var.pouzit_zboz1);
		xmlSerializer.attribute("pouzit_zboz2", eetData.trzba_var.pouzit_zboz2);
		xmlSerializer.attribute("pouzit_zboz3", eetData.trzba_var.pouzit_zboz3);
		xmlSerializer.attribute("rezim", eetData.trzba_fix.rezim);
		xmlSerializer.attribute("zakl_dan1", eetData.trzba_var.zakl_dan1);
		xmlSerializer.attribute("zakl_dan2", eetData.trzba_var.zakl_dan2);
		xmlSerializer.attribute("zakl_dan3", eetData.trzba_var.zakl_dan3);
		xmlSerializer.attribute("zakl_nepodl_dph", eetData.trzba_var.zakl_nepodl_dph);
		xmlSerializer.endTag("Data");
		xmlSerializer.flush();

		return sr.toString();
	}


	/**
	 * The steps run in a set order: store a new message UUID, sign the text from makePkpPlain,
	 * then derive both the Base64 pkp and the SHA-1 bkp from the same raw signature before any XML
	 * is written. The result is the full soap:Body whose wsu:Id equals bodyId, so the header's
	 * Reference can point at it.
	 */
	private String makeBody(
			// vstup
			final EetData eetData,
			final String bodyId,
			final String nowDate
	) throws  IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException {

		/*
		 * Body
		 * vytvoreni casti <soap:Body> ... </soap:Body>
		 */

		// Vytvoreni UUID zpravy
		uuid_zpravy = EetUtil.getUnique();

        final String pkpPlain = makePkpPlain(eetData);

		final byte[] pkp = EetUtil.makePkp(pkpPlain, eetData.configFix.keystore, eetData.configFix.cert_pass);
		dataSentence = createDataSentence(eetData);

		this.pkp = EetUtil.toBase64(pkp);
		// Hashes the raw signature bytes, not the Base64 string stored just above.
		this.bkp = EetUtil.makeBkp(pkp);

		final XmlSerializer xmlSerializer = new XmlSerializer();
		final StringWriter sr = new StringWriter();
		xmlSerializer.setOutput(sr);

		xmlSerializer.startTag("soap:Body");
		// The soap and wsu prefixes are declared on Body itself so the string still binds them
		// when it is digested on its own.
		xmlSerializer.attribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
		xmlSerializer.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		xmlSerializer.attribute("wsu:Id", bodyId);

		// Vytvoření tagu <Trzba ...> ... </Trzba>
		xmlSerializer.startTag("Trzba");
		// Default namespace for Trzba and every unprefixed child, including the embedded Data
		// element.
		xmlSerializer.attribute("xmlns", "http://fs.mfcr.cz/eet/schema/v3");
		xmlSerializer.startTag("Hlavicka");
		// nowDate is the send time from makeMsg; the sale time travels separately as dat_trzby in
		// the data sentence.
		xmlSerializer.attribute("dat_odesl", nowDate);
		xmlSerializer.attribute("overeni", eetData.hlavicka.overeni);
		xmlSerializer.attribute("prvni_zaslani", eetData.hlavicka.prvni_zaslani);
		xmlSerializer.attribute("uuid_zpravy", this.uuid_zpravy);
		xmlSerializer.endTag("Hlavicka");

		// Přidáme XML s datovou větou
		xmlSerializer.xml(dataSentence);

		xmlSerializer.startTag("KontrolniKody");

			xmlSerializer.startTag("pkp");
			// Fixed descriptive values; they are not read from the key or the digest actually
			// used.
			xmlSerializer.attribute("cipher", "RSA2048");
			xmlSerializer.attribute("digest", "SHA256");
			xmlSerializer.attribute("encoding", "base64");
			xmlSerializer.text(this.pkp); //předáme data jako text
			xmlSerializer.endTag("pkp");
		
			xmlSerializer.startTag("bkp");
			xmlSerializer.attribute("digest", "SHA1");
			// Matches the hex text produced by makeBkp.
			xmlSerializer.attribute("encoding", "base16");
			xmlSerializer.text(this.bkp); //předáme data jako text
			xmlSerializer.endTag("bkp");

		xmlSerializer.endTag("KontrolniKody");
	
		xmlSerializer.endTag("Trzba");

		xmlSerializer.endTag("soap:Body");

		xmlSerializer.flush();

		return sr.toString();
	}


	private String makeDigest(
    final String signedInfo
	) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// SHA-256 Base64 digest of the whole body string.
		return EetUtil.makeDigestValue(signedInfo);
    }
	
	
	/**
	 * Needs the finished body: signedInfo holds the body's digest and signatureValue signs that
	 * signedInfo string, so any change to body after this call invalidates both.
	 */
	private String makeHeader(
			// vstup
			final EetData eetData,
			final String bodyId,
			final String body,
			final Uniques uniques
	) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException {
		/*
		vytvori hlavicku
		*/
    	final KeyStore keyStore = eetData.configFix.keystore;
    	final String alias = keyStore.aliases().nextElement();
    	// Certificate and private key both come from the first alias, so the token sent matches
    	// the key that signs.
    	final String secToken = EetUtil.makeSecToken(keyStore, alias);

        // priprava na vnootorene xml <ds:KeyInfo>
        final String tokenId = uniques.tokenId;
        final String refId = uniques.refId;
        
        // Priprava XML <ds:SignedInfo ...> ... </ds:SignedInfo>
        final String signedInfo = makeSignedInfo(bodyId, body);
            
        // Vytvoreni SignatureValue
        final String signatureValue = EetUtil.makeSignatureValue(keyStore, alias, eetData.configFix.cert_pass, signedInfo);

        // Priprava ID pro xml
        final String sigId = uniques.sigId;
        final String keyId = uniques.keyId;
  
		final XmlSerializer xmlSerializer = new XmlSerializer();
		final StringWriter sr = new StringWriter();
		xmlSerializer.setOutput(sr);

		xmlSerializer.startTag("SOAP-ENV:Header");
		xmlSerializer.attribute("xmlns:SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
	
		xmlSerializer.startTag("wsse:Security");
		xmlSerializer.attribute("xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		xmlSerializer.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		// The soap prefix here is not declared in this fragment; the envelope built in makeMsg
		// binds it.
		xmlSerializer.attribute("soap:mustUnderstand", "1");
    
			xmlSerializer.startTag("wsse:BinarySecurityToken");
			xmlSerializer.attribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
			xmlSerializer.attribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
			// tokenId is the target of the wsse:Reference URI written further down.
			xmlSerializer.attribute("wsu:Id", tokenId);
			// Otevreny kod certifikatu
			xmlSerializer.text(secToken);
			xmlSerializer.endTag("wsse:BinarySecurityToken");

        	xmlSerializer.startTag("ds:Signature");
			xmlSerializer.attribute("Id", sigId);
			xmlSerializer.attribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
			// Vlozeni hotoveho XML <ds:SignedInfo>
			xmlSerializer.xml(signedInfo);
		
				xmlSerializer.startTag("ds:SignatureValue");
				// Value computed over exactly the signedInfo string inserted just above.
				xmlSerializer.text(signatureValue);
				xmlSerializer.endTag("ds:SignatureValue");
	
			xmlSerializer.startTag("ds:KeyInfo");
			xmlSerializer.attribute("Id", keyId);
		
				xmlSerializer.startTag("wsse:SecurityTokenReference");
				xmlSerializer.attribute("xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
				xmlSerializer.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
				// Id is "STR-" plus refId, e.g. "STR-RefId+" followed by a UUID.
				xmlSerializer.attribute("wsu:Id", "STR-" + refId);
			
					xmlSerializer.startTag("wsse:Reference");
					// "#" plus tokenId points at the BinarySecurityToken's wsu:Id in this same
					// header.
					xmlSerializer.attribute("URI", "#" + tokenId);
					xmlSerializer.attribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
					xmlSerializer.endTag("wsse:Reference");
	
				xmlSerializer.endTag("wsse:SecurityTokenReference");
			xmlSerializer.endTag("ds:KeyInfo");
			xmlSerializer.endTag("ds:Signature");
		xmlSerializer.endTag("wsse:Security");
		xmlSerializer.endTag("SOAP-ENV:Header");

		xmlSerializer.flush();

		return sr.toString();
    }


	private String makePkpPlain(EetData eetData)  {

		// Six values joined by "|" in a fixed order, e.g. "CZ123|11|P1|42|" followed by dat_trzby,
		// "|" and "100.00"; a null field becomes the text "null" through string concatenation.
		return eetData.trzba_fix.dic_popl + "|"
				+ eetData.trzba_fix.id_provoz + "|"
				+ eetData.trzba_fix.id_pokl + "|"
				+ eetData.trzba_var.porad_cis + "|"
				+ eetData.trzba_var.dat_trzby + "|"
				+ eetData.trzba_var.celk_trzba;

    }
	
	/**
	 * Builds ds:SignedInfo with one Reference to "#" plus bodyId, one exclusive-c14n transform, a
	 * SHA-256 DigestMethod and the digest of myBody; ds and soap are declared on this element so
	 * the signed string binds its own prefixes.
	 */
	private String makeSignedInfo(
			// vstup
			final String bodyId,
			final String myBody
	) throws IOException, NoSuchAlgorithmException {

    	/*
    	 * Vytvoreni <ds:SignedInfo ...> ...  </ds:SignedInfo>
    	 * Vstupem je XML 
    	 * 
    	 * "<soap:Body wsu:Id=\"999\">...</soap:Body>"
    	 * 
    	 */

		final XmlSerializer xmlSerializer = new XmlSerializer();
		final StringWriter sr = new StringWriter();

		// The digest covers the complete body string and is computed before any SignedInfo output
		// is written.
		String digestValue = makeDigest(myBody);
		xmlSerializer.setOutput(sr);
		xmlSerializer.startTag("ds:SignedInfo");
		xmlSerializer.attribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		xmlSerializer.attribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

		xmlSerializer.startTag("ds:CanonicalizationMethod");
		xmlSerializer.attribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");

		xmlSerializer.startTag("ec:InclusiveNamespaces");
		xmlSerializer.attribute("xmlns:ec", "http://www.w3.org/2001/10/xml-exc-c14n#");
		// PrefixList "soap" keeps the soap namespace declaration when the body is canonicalized.
		xmlSerializer.attribute("PrefixList", "soap");
		xmlSerializer.endTag("ec:InclusiveNamespaces");

		xmlSerializer.endTag("ds:CanonicalizationMethod");

		xmlSerializer.startTag("ds:SignatureMethod");
		xmlSerializer.attribute("Algorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		xmlSerializer.endTag("ds:SignatureMethod");

		xmlSerializer.startTag("ds:Reference");
		xmlSerializer.attribute("URI", "#" + bodyId);

		xmlSerializer.startTag("ds:Transforms");

		xmlSerializer.startTag("ds:Transform");
		xmlSerializer.attribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
		xmlSerializer.endTag("ds:Transform");
		xmlSerializer.endTag("ds:Transforms"); //Transforms

		// 2 digest method
		xmlSerializer.startTag("ds:DigestMethod");
		xmlSerializer.attribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
		xmlSerializer.endTag("ds:DigestMethod"); //DigestMethod xmldsig

		// 3 digest value
		xmlSerializer.startTag("ds:DigestValue");
		xmlSerializer.text(digestValue);
		xmlSerializer.endTag("ds:DigestValue"); // DigestValue xmldsig

		xmlSerializer.endTag("ds:Reference");

		xmlSerializer.endTag("ds:SignedInfo");

		xmlSerializer.flush();

		// Vratime xmt implementaci
		return sr.toString();
	}
	
	
	// Obalova metoda pro dane
	// Vstup vsechny casti pro zpravu a cislo pro tranzakci
	public String makeMsg(
			// vstup
			final EetData eetData
	) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException {
		
		/*
		tento text bude odeslán web service
		*/
		
		final Uniques uniques = new Uniques();

        // Promenna pro identifikaci tagu <soap:Body>
        final String bodyId = uniques.bodyId;

        // Vytvoření datové zprávy
        final String nowDate = EetUtil.getDateUtc();
		// Body must exist before the header, because makeHeader digests and signs it; both share
		// bodyId from the same Uniques.
		final String body = makeBody(eetData, bodyId, nowDate);
        final String header = makeHeader(eetData, bodyId, body, uniques);
        
        // The envelope declares the soap prefix used by the body tags and by mustUnderstand;
        // header comes before body inside it.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + header + body + "</soap:Envelope>";
	}

	/**
	 * Element ids for one message, each a prefix plus a new random UUID, so every makeMsg call
	 * gets fresh ones. bodyId links ds:Reference to soap:Body, tokenId links wsse:Reference to the
	 * token, sigId and keyId label Signature and KeyInfo, and refId forms the
	 * SecurityTokenReference id.
	 */
	private class Uniques {
		String bodyId;
        String tokenId;
        String sigId;
        String keyId;
        String refId;

		Uniques() {
			bodyId = "BodyId+" + EetUtil.getUnique();
			tokenId = "TokenId+" + EetUtil.getUnique();
			sigId = "SigId+" + EetUtil.getUnique();
			keyId = "KeyId+" + EetUtil.getUnique();
			refId = "RefId+" + EetUtil.getUnique();
		}
	}
	
	/**
	 * Assigned only in processResponse and never cleared, so values from an earlier reply remain
	 * until a later one overwrites them.
	 */
	private String fik;
	private String kod;
	private String chyba;

	public String getPkp() {
		return pkp;
	}

	public String getBkp() {
		return bkp;
	}

	public String getDataSentence() {
		return dataSentence;
	}

	public String getUuidZpravy() {
		return uuid_zpravy;
	}

	public String getFik() {
		return fik;
	}

	public String getChybaKod() {
		// The kod attribute of eet:Chyba.
		return kod;
	}

	public String getChybaText() {
		// The text content of eet:Chyba.
		return chyba;
	}

	// Vysledkem muze byt:
	// <?xml version="1.0" encoding="UTF-8" standalone="no"?><env:Envelope xmlns:env="http://schemas.xmlsoap.org/soap/envelope/"><env:Body xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" wsu:Id="Body-00e2cb22-eadb-415f-abfe-690f11e478f3"><eet:Odpoved xmlns:eet="http://fs.mfcr.cz/eet/schema/v3" test="true">
	// <eet:Potvrzeni bkp="62D11EBE-692D2A45-0F3545ED-0145E589-82F603EF" fik="1830f981-ac77-4203-a59f-45d85658c981-ff" test="true"/>
	// </eet:Odpoved></env:Body></env:Envelope>
	// nebo:
	// <?xml version="1.0" encoding="UTF-8" standalone="no"?><env:Envelope xmlns:env="http://schemas.xmlsoap.org/soap/envelope/">
	// <env:Body xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
	// wsu:Id="Body-ffc71447-ad0f-4076-b921-71ceb8a2bc49">
	// <env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason><env:Text xml:lang="cs">Chyba v&#225;lidace z&#225;pisu trÅ¾by: datovÃ¡ zprÃ¡va neprochÃ¡zÃ­ XSD validacÃ­</env:Text>
	//</env:Reason><env:Detail><eet:Chyba xmlns:eet="http://fs.mfcr.cz/eet/schema/v3" kod="2">DatovÃ¡ zprÃ¡va neprochÃ¡zÃ­ validacÃ­ proti XSD schÃ©matu.</eet:Chyba></env:Detail></env:Fault></env:Body></env:Envelope>
	public void processResponse(String response) throws IOException, XmlPullParserException {
		// A default factory parser is not namespace-aware, so getName returns the prefixed name,
		// e.g. "eet:Chyba"; a reply using another prefix would match neither branch.
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(response));

		// Walks parser events until END_DOCUMENT or the first eet:Chyba or eet:Potvrzeni; getName
		// is null for text events, which the equals calls tolerate.
		int eventType = parser.next();
		String name;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			name = parser.getName();
			if ("eet:Chyba".equals(name)) {
				kod = parser.getAttributeValue(null, "kod");
				// Moves to the element's text content, which becomes chyba.
				parser.next();
				chyba = parser.getText();
				break;
			} else if ("eet:Potvrzeni".equals(name)) {
				// A confirmation stores only fik; its other attributes are not read.
				fik = parser.getAttributeValue(null, "fik");
				break;
			}
			eventType = parser.next();
		}
	}

}
