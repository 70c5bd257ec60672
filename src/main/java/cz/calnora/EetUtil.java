/*
 * Static helpers for building and signing the sales message: hex and Base64 encoding, SHA-1 and
 * SHA-256 digests, SHA256withRSA signatures from a private key in a KeyStore, the tax id and test
 * flag read from the certificate, timestamps with a colon in the zone offset, a VAT coefficient,
 * sign-aware rounding and endpoint selection. The KeyStore helpers that take no alias parameter
 * use the first alias the store lists, so the store is expected to hold one entry. No state is
 * kept between calls.
 */
package cz.calnora;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class EetUtil {
	
	/**
	 * Writes each byte as two lowercase hex digits; masking with 0xff makes negative bytes print
	 * as unsigned, e.g. byte -1 becomes "ff" and 10 becomes "0a". An empty array gives an empty
	 * string.
	 */
	public static String byteArrayToHex(final byte[] ba) {
    	final StringBuilder sb = new StringBuilder(ba.length * 2);
    	final int len = ba.length;

    	for (int k = 0; k < len; k++) {
    		final int c = ba[k] & 0xff;
    		sb.append(String.format("%02x", c));
    	}

    	return sb.toString();
    }
    
	
	// Ziskani DIC z certifikatu
	public static String getDic(final KeyStore keyStore) throws KeyStoreException 	{
    	// Takes the first alias's certificate, splits its subject name on commas and returns the
    	// trimmed text from "CZ" on in the first part containing "CN=CZ"; i + 3 skips "CN=", so a
    	// part "CN=CZ123" yields "CZ123". Throws KeyStoreException when no part matches.
    	final String alias = keyStore.aliases().nextElement();
		final X509Certificate cs = (X509Certificate) keyStore.getCertificate(alias);
		final String s = cs.getSubjectX500Principal().getName();
		for (String z : s.split(",")) {
			final int i = z.indexOf("CN=CZ");
			if (i >= 0) {
				z = z.substring(i + 3);
				return z.trim();
			}
		}
		throw new KeyStoreException("Nebyl nalezen certifikát s DIČ.");
	}

	
    // čas v UTC formátu
    public static String getDateUtc() {
    	
    	// Formats the current time in the JVM default time zone with a numeric offset such as
    	// "+0200"; the date-time takes the first 19 characters, so inserting ":" at index 22 turns
    	// the offset into "+02:00".
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    	Date nowDatDate = new Date();
    	String nowDateUTC = sdf.format(nowDatDate);

    	nowDateUTC = nowDateUTC.substring(0, 22) + ":" + nowDateUTC .substring(22);

    	return nowDateUTC;
 
    }


	/**
	 * Random type-4 UUID string of 36 characters, used for the message UUID and as the suffix of
	 * every element id in EetXml.
	 */
	public static String getUnique() {
		return UUID.randomUUID().toString();
	}


	/**
	 * Share of VAT inside a gross amount at percentage rate sazba, rate / (100 + rate); for 21
	 * this is 21 / 121 ≈ 0.173553, which with round set becomes 0.1736 by scaling by 10000,
	 * rounding and scaling back.
	 */
	public static double getVatKoef(double sazba, boolean round) {
		double koef = sazba / (100 + sazba);
		if (round) {
			koef = Math.round(koef * 10000) / 10000.0;
		}
		return koef;
	}


	// Test certifikatu
	public static boolean isTestCertificate(final KeyStore keyStore) throws KeyStoreException {
    	// True when "Playground" occurs in the issuer name of the first alias's certificate at an
    	// index above zero; indexOf gives -1 when it is absent.
    	final String alias = keyStore.aliases().nextElement();
		final X509Certificate cs = (X509Certificate) keyStore.getCertificate(alias);
		final String dn = cs.getIssuerDN().getName();
		return (dn.indexOf("Playground") > 0);
	}


	/**
	 * Hashes the raw PKP signature bytes (not their Base64 text) with SHA-1, giving 40 lowercase
	 * hex digits, which are split into five groups of eight joined by dashes.
	 */
	public static String makeBkp(final byte[] pkp) throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        md.update(pkp);
        final String s = byteArrayToHex(md.digest());
        return s.substring(0, 8) + "-" 
        		+ s.substring(8, 16) + "-" 
        		+ s.substring(16, 24) + "-" 
        		+ s.substring(24, 32) + "-"
        		+ s.substring(32, 40);
    }
	
	
	/**
	 * SHA-256 over the UTF-8 bytes of the text, returned as Base64; 32 digest bytes always give 44
	 * characters.
	 */
	public static String makeDigestValue(final String signedInfo) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        md.update(signedInfo.getBytes("UTF-8"));
        final byte[] digest = md.digest();
        return toBase64(digest);
    }


	/**
	 * Signs the UTF-8 bytes of the pipe-joined sale text with SHA256withRSA using the first
	 * alias's private key, unlocked by password. The raw signature is returned so the caller can
	 * both Base64 it for the pkp element and hash it into the BKP code.
	 */
	public static byte[] makePkp(final String pkp, final KeyStore keyStore, final String password) throws UnsupportedEncodingException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException {
		final String alias = keyStore.aliases().nextElement();
		final Signature s = Signature.getInstance("SHA256withRSA");
    	final Key privateKey = keyStore.getKey(alias, password.toCharArray());
        s.initSign((PrivateKey)privateKey);
        s.update(pkp.getBytes("UTF-8"));
        return s.sign();
    }


	/**
	 * Base64 of the certificate's DER encoding under alias, placed as text of the
	 * BinarySecurityToken.
	 */
	public static String makeSecToken(final KeyStore keyStore, final String alias) throws KeyStoreException, CertificateEncodingException {
		final X509Certificate cs = (X509Certificate) keyStore.getCertificate(alias);
		final String token = toBase64(cs.getEncoded());
		return token;
	}


	/**
	 * Same signing steps as makePkp but with an explicit alias and Base64 output; it signs the
	 * exact SignedInfo string, so the text later inserted into the header must be this same
	 * string.
	 */
	public static String makeSignatureValue(final KeyStore keyStore, final String alias, final String password, String signedInfo) throws UnsupportedEncodingException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException {
        final Signature s = Signature.getInstance("SHA256withRSA");
    	final Key privateKey = keyStore.getKey(alias, password.toCharArray());
        s.initSign((PrivateKey)privateKey);
        s.update(signedInfo.getBytes("UTF-8"));
        return toBase64(s.sign());
	}


	// Zaokrouhleni na cela cisla nebo na dve desetinna mista
	public static double round(final double d, boolean integer) {
		// Rounds the magnitude and then reapplies the sign, so halves go away from zero: -2.5
		// gives -3.0, where Math.round alone would give -2.
		if (integer) {
			return Math.signum(d) * Math.round(Math.abs(d));
		} else {
			// Two decimals by scaling by 100: 1.125 becomes 112.5, rounds to 113 and returns 1.13;
			// -1.125 returns -1.13.
			return Math.signum(d) * Math.round(Math.abs(d) * 100) / 100.0d;
		}
	}


	public static String toBase64(final byte[] binaryData) {
        // NO_WRAP keeps the Base64 on one line with no inserted line breaks, since it is written
        // into XML text; android.util.Base64 ties this class to the Android platform.
        return android.util.Base64.encodeToString(binaryData, android.util.Base64.NO_WRAP);
	}
	
	
	/**
	 * Same formatting and colon insertion as getDateUtc(), but for a given epoch time in
	 * milliseconds instead of now.
	 */
	public static String getDateUtc(long tr_time) {
		// Z milisekund na datum
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date nowDatDate = new Date(tr_time);
    	String nowDateUTC = sdf.format(nowDatDate);

    	nowDateUTC = nowDateUTC.substring(0, 22) + ":" + nowDateUTC .substring(22);

    	return nowDateUTC;
	}


	/**
	 * True selects the test endpoint, false the production one; both use port 443 and the same
	 * service path.
	 */
	public static String getUrl(boolean test) {
		return test?"https://pg.eet.cz:443/eet/services/EETServiceSOAP/v3" : "https://prod.eet.cz:443/eet/services/EETServiceSOAP/v3";
	}
	
}
