/*
 * Validates a DataMessage and turns it into a signed SOAP 1.2 envelope for eKasa registration.
 * createXml runs checkValues first. It then fills generated fields on the message: software id,
 * request UUID, request date and, for receipts only, the PKP signature and OKP hash. Next it draws
 * fresh element ids and builds either a receipt body or a location body. The body string is hashed
 * with SHA-256 into SignedInfo, SignedInfo is signed with the first key in the keystore, and
 * header and body are joined into one envelope. setKeyStore and setKeyPassword must be called
 * before createXml, and each successful createXml overwrites the ids and body kept on the
 * instance.
 */
package sk.meldelor.ekasa.datamessages;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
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
import java.util.UUID;

import sk.meldelor.ekasa.EkasaException;

/* Validates a DataMessage and builds the signed eKasa SOAP request XML (header with WS-Security
 * signature and body with receipt or location data) from it - @see DataMessage class, which
 * contains all information for building proper Ekasa XML
 */
public class MessageCreator {

    /* Attention: This string holds all allowed characters in protocol. These values should not be
     * changed! Changes would invalidate information and checking of characters in strings, which
     * may be a part of XML.
     */
    private static final String CHARS;
    static {
        // Membership set for checkChars: a character passes only if it occurs somewhere in this
        // string. Editing it directly widens or narrows what validation accepts for municipality,
        // street, GPS values, item names, reference ids and invoice numbers.
        CHARS = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                + "áäčďéěëíľĺňóöôőřšťúůüűýžÁÄČĎÉĚËÍĽĹŇÓÖÔŐŘŠŤÚÜŰÝŽ" // slovak
                + ".,?!_-+*/%°&€()ŕŔ";
    }

    /* Fields to store message body and ids of its parts
     */
    private String body;
    /**
     * Random wsu:Id of the body element, set in createXml. SignedInfo references it as "#" plus
     * this id, which ties the digest to that element.
     */
    private String idBody;
    /**
     * Id of the BinarySecurityToken. The Reference inside KeyInfo points back to it with "#" plus
     * this id.
     */
    private String idToken;
    /**
     * This id and the next two are written only as Id attributes on the Signature,
     * SecurityTokenReference and KeyInfo elements, and are regenerated on each createXml.
     */
    private String idSign;
    private String idSec;
    private String idKey;

    /* Fields to store keystore and password for key stored in it
     * The key is used for signing the request and for creating PKP
     */
    private KeyStore eKasaKeyStore;
    /**
     * Used for both the PKP signature and the envelope signature. If it is still null when
     * createXml runs, toCharArray throws a NullPointerException.
     */
    private String eKasaKeyPassword;

    /* There are several helper private methods as follows:
     */
    private static String byteArrayToHex(byte[] a) {

        // Capacity is two hex characters per input byte.
        StringBuilder sb = new StringBuilder(a.length * 2);

        for (byte b : a) {
            // Masking with 0xff turns a signed byte into 0..255, so negative bytes still print as
            // two digits: byte -1 becomes 255 and "ff", and byte 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }
    /**
     * Builds the RegisterLocationRequest body. It relies on createXml having already set idBody
     * and filled m.requestDate, m.swId and m.uuid.
     */
    private String createBodyLocation(DataMessage m) throws IOException {

        XmlSerializer xs = new XmlSerializer();
        StringWriter w = new StringWriter();
        xs.setOutput(w);

        xs.startTag("soapenv:Body");

        xs.attribute("xmlns:soapenv", "http://www.w3.org/2003/05/soap-envelope");
        xs.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/"
                + "01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        // This id is what the signature's Reference URI names, so the body must carry the same
        // idBody that makeSignedInfo receives.
        xs.attribute("wsu:Id", idBody);

        xs.startTag("ekasa:RegisterLocationRequest");

        xs.attribute("xmlns:ekasa", "http://financnasprava.sk/ekasa/schema/v2");

        xs.startTag("ekasa:Header");
        xs.attribute("RequestDate", m.requestDate);
        xs.attribute("SendingCount", m.sendingCount);
        xs.attribute("SwId", m.swId);
        xs.attribute("Uuid", m.uuid);
        xs.endTag("ekasa:Header");

        xs.startTag("ekasa:LocationData");
        xs.attribute("CashRegisterCode", m.cashRegisterCode);
        xs.attribute("CreateDate", m.createDate);
        xs.attribute("Dic", m.dic);

        xs.startTag("ekasa:Location");

        // Writes exactly one location variant, taking the first non-null of municipality, axisX
        // and locationOther. This is the same order of fields that createXml checks when choosing
        // a location message over a receipt.
        if (m.municipality != null) {

            xs.startTag("ekasa:PhysicalAddress");
            xs.attribute("BuildingNumber", m.buildingNumber);
            xs.attribute("Municipality", m.municipality);
            xs.attribute("PostalCode", m.postalCode);
            xs.attribute("PropertyRegistrationNumber", m.propertyRegistrationNumber);
            xs.attribute("StreetName", m.streetName);
            xs.endTag("ekasa:PhysicalAddress");

        } else if (m.axisX != null) {

            xs.startTag("ekasa:Gps");
            xs.attribute("AxisX", m.axisX);
            xs.attribute("AxisY", m.axisY);
            xs.endTag("ekasa:Gps");

        } else if (m.locationOther != null) {

            xs.startTag("ekasa:Other");
            xs.text(m.locationOther);
            xs.endTag("ekasa:Other");
        }

        xs.endTag("ekasa:Location");

        xs.endTag("ekasa:LocationData");

        xs.endTag("ekasa:RegisterLocationRequest");

        xs.endTag("soapenv:Body");
        // Flush before reading the writer so that every buffered tag is in the returned string.
        xs.flush();

        return w.toString();
    }
    /**
     * Hashes the exact UTF-8 bytes of the body string. The same string is placed in the envelope,
     * so any later change to it, even whitespace, would no longer match this digest.
     */
    private static String createDigestValue(String body) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {

        // Creating digest value
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(body.getBytes("UTF-8"));

        // NO_WRAP keeps the base64 text on one line, so no line breaks end up inside the XML
        // element text.
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    }

    /**
     * Builds the WS-Security header for body s. It takes the first keystore alias, encodes that
     * alias's certificate as the security token and builds SignedInfo over the body digest. It
     * then signs SignedInfo and serializes token, signature and key reference. An empty keystore
     * makes nextElement throw NoSuchElementException.
     */
    private String createHeader(String s) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException,
            CertificateEncodingException {

        // Getting key info from eKasaKeyStore
        String a = eKasaKeyStore.aliases().nextElement();
        String secToken = createSecToken(eKasaKeyStore, a);
        // SignedInfo is built before signing because the signature is computed over this exact
        // serialized string. The same string is then inserted unchanged with xs.xml, so the signed
        // bytes equal the embedded ones.
        String signedInfo = makeSignedInfo(s, idBody);

        // Creating signature value
        String signatureValue = createSignatureValue(eKasaKeyStore, a, eKasaKeyPassword, signedInfo);

        // Serializing header
        XmlSerializer xs = new XmlSerializer();
        StringWriter w = new StringWriter();
        xs.setOutput(w);

        xs.startTag("soapenv:Header");

        xs.startTag("wsse:Security");
        xs.attribute("xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-"
                + "wss-wssecurity-secext-1.0.xsd");
        xs.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-"
                + "200401-wss-wssecurity-utility-1.0.xsd");

        // The token text is the alias's certificate in DER encoding, base64 without line breaks.
        xs.startTag("wsse:BinarySecurityToken");
        xs.attribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-"
                + "soap-message-security-1.0#Base64Binary");
        xs.attribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-"
                + "x509-token-profile-1.0#X509v3");
        xs.attribute("wsu:Id", idToken);
        xs.text(secToken);
        xs.endTag("wsse:BinarySecurityToken");

        xs.startTag("ds:Signature");
        xs.attribute("Id", idSign);
        xs.attribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

        // Inserts the SignedInfo markup as-is rather than as escaped text, so the element signed
        // in createSignatureValue appears verbatim.
        xs.xml(signedInfo);

        xs.startTag("ds:SignatureValue");
        xs.text(signatureValue);
        xs.endTag("ds:SignatureValue");

        xs.startTag("ds:KeyInfo");
        xs.attribute("Id", idKey);
        xs.startTag("wsse:SecurityTokenReference");
        xs.attribute("wsu:Id", idSec);
        xs.startTag("wsse:Reference");
        // Points KeyInfo to the BinarySecurityToken above through its idToken.
        xs.attribute("URI", "#" + idToken);
        xs.attribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x"
                + "509-token-profile-1.0#X509v3");
        xs.endTag("wsse:Reference");
        xs.endTag("wsse:SecurityTokenReference");
        xs.endTag("ds:KeyInfo");

        xs.endTag("ds:Signature");

        xs.endTag("wsse:Security");

        xs.endTag("soapenv:Header");

        xs.flush();

        return w.toString();
    }

    /**
     * Derives OKP from a PKP produced by createPkp. The PKP base64 is decoded back to signature
     * bytes and hashed with SHA-1, giving 20 bytes, which become 40 hex characters. These are
     * split into five groups of eight joined by hyphens, 44 characters in all.
     */
    private String createOkp(String pkp) throws NoSuchAlgorithmException {

        byte[] pkpAsBytes = Base64.decode(pkp, Base64.DEFAULT);

        MessageDigest sha1Digest;
        sha1Digest = MessageDigest.getInstance("SHA1");
        sha1Digest.update(pkpAsBytes);
        byte[] pkpAsSha1 = sha1Digest.digest();
        String okpChars = byteArrayToHex(pkpAsSha1);

        // Fixed cut points 0, 8, 16, 24, 32 and 40 rely on the 40-character hex length of a SHA-1
        // digest. For example, a hex string starting "0123abcd4567ef01" becomes
        // "0123abcd-4567ef01-...".
        String okp = okpChars.substring(0, 8) + "-" + okpChars.substring(8, 16) + "-" + okpChars.substring(16, 24)
                + "-" + okpChars.substring(24, 32) + "-" + okpChars.substring(32, 40);

        return okp;
    }

    /**
     * Signs the pipe-joined string
     * dic|cashRegisterCode|receiptType|receiptNumber|createDate|amount with SHA256withRSA and
     * returns it as base64. For example, dic "123", code "K1", type "PD", number "5", date D and
     * amount "1.00" give "123|K1|PD|5|D|1.00". Java concatenation writes a null field as the text
     * "null".
     */
    private String createPkp(DataMessage m) throws UnsupportedEncodingException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, SignatureException,
            UnrecoverableKeyException {

        String pkpStringForSign = m.dic + "|" + m.cashRegisterCode + "|" + m.receiptType + "|" + m.receiptNumber
                + "|" + m.createDate + "|" + m.amount;

        final Signature sig;
        sig = Signature.getInstance("SHA256withRSA");

        // Takes the same first alias as createHeader, so the PKP and the envelope signature come
        // from the same key.
        String alias = eKasaKeyStore.aliases().nextElement();
        sig.initSign((PrivateKey) eKasaKeyStore.getKey(alias, eKasaKeyPassword.toCharArray()));
        sig.update(pkpStringForSign.getBytes("UTF-8"));

        byte[] pkpAsRsaSha256 = sig.sign();

        String pkp = Base64.encodeToString(pkpAsRsaSha256, Base64.NO_WRAP);

        return pkp;
    }
    /**
     * Returns the alias's certificate in DER encoding as one-line base64. The cast requires the
     * keystore entry to hold an X.509 certificate.
     */
    private static String createSecToken(KeyStore k, String a) throws KeyStoreException,
            CertificateEncodingException {

        X509Certificate c = (X509Certificate) k.getCertificate(a);

        return Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP);
    }
    /**
     * Here a is the alias, p the key password and b the SignedInfo string. The UTF-8 bytes of b
     * are signed with SHA256withRSA and the result is returned as one-line base64.
     */
    private static String createSignatureValue(KeyStore k, String a, String p, String b) throws
            UnsupportedEncodingException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException {

        // Signing given signed info
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign((PrivateKey) k.getKey(a, p.toCharArray()));
        s.update(b.getBytes("UTF-8"));

        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    /**
     * Returns the SHA-1 of a fixed verifier string as 40 lowercase hex characters. Because the
     * input is constant, every call gives the same value.
     */
    public static String createSwid() throws UnsupportedEncodingException, NoSuchAlgorithmException {

        String verifier = "Example Vendor, s.r.o.|Sample Register A"
                + "|Sample Fiscal Module|2.00.00|V1.01 F6";

        MessageDigest sha1Crypt = MessageDigest.getInstance("SHA1");
        byte[] byteData = sha1Crypt.digest(verifier.getBytes("UTF-8"));

        StringBuilder sb = new StringBuilder();
        for (byte aByteData : byteData) {
            // Adding 0x100 forces a three-digit hex number, and substring(1) drops the leading 1.
            // For example, byte 0x0a gives 0x10a, then "10a", then "0a", so every byte yields
            // exactly two digits.
            sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Here s is the body and i its id. The method serializes SignedInfo declaring exclusive
     * canonicalization with soapenv as an inclusive prefix and RSA-SHA256 as the signature method.
     * It also writes a Reference to "#" plus i carrying the SHA-256 digest of s.
     */
    private String makeSignedInfo(String s, String i) throws IOException,
            NoSuchAlgorithmException {

        XmlSerializer xs = new XmlSerializer();
        StringWriter w = new StringWriter();
        // The digest is computed up front because it becomes the text of DigestValue below.
        String bodyDigest = createDigestValue(s);

        xs.setOutput(w);

        xs.startTag("ds:SignedInfo");
        xs.attribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        xs.attribute("xmlns:soapenv", "http://www.w3.org/2003/05/soap-envelope");
        xs.startTag("ds:CanonicalizationMethod");
        xs.attribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
        xs.startTag("ec:InclusiveNamespaces");
        xs.attribute("xmlns:ec", "http://www.w3.org/2001/10/xml-exc-c14n#");
        xs.attribute("PrefixList", "soapenv");
        xs.endTag("ec:InclusiveNamespaces");
        xs.endTag("ds:CanonicalizationMethod");
        xs.startTag("ds:SignatureMethod");
        xs.attribute("Algorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        xs.endTag("ds:SignatureMethod");
        xs.startTag("ds:Reference");
        xs.attribute("URI", "#" + i);
        xs.startTag("ds:Transforms");
        xs.startTag("ds:Transform");
        xs.attribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
        xs.endTag("ds:Transform");
        xs.endTag("ds:Transforms");
        xs.startTag("ds:DigestMethod");
        xs.attribute("Algorithm", "http://www.w3.org/2001/04/xmlenc#sha256");
        xs.endTag("ds:DigestMethod");
        xs.startTag("ds:DigestValue");
        xs.text(bodyDigest);
        xs.endTag("ds:DigestValue");
        xs.endTag("ds:Reference");
        xs.endTag("ds:SignedInfo");

        xs.flush();

        return w.toString();
    }

    /**
     * Applies the rules in sequence and throws EkasaException with a user-facing message at the
     * first broken one. It does not modify m, and returns normally only when every rule passes.
     */
    public void checkValues(DataMessage m) throws EkasaException {

        // Municipality and street form a pair: whenever either is non-null, the other must be
        // non-empty. Each is limited to 100 characters from CHARS.
        if (m.municipality != null) {
            if (m.streetName == null || m.streetName.isEmpty()) {
                throw new EkasaException("Chybí povinný údaj: Název ulice.");
            }
            if (m.municipality.length() > 100) {
                throw new EkasaException("Název obce může obsahovat nejvíce 100 znaků.");
            }

            char c = checkChars(m.municipality);
            if (c != 0) {
                throw new EkasaException("Název obce obsahuje nepovolený znak: " + c);
            }
        }

        if (m.streetName != null) {
            if (m.municipality == null || m.municipality.isEmpty()) {
                throw new EkasaException("Chybí povinný údaj: Název obce.");
            }
            if (m.streetName.length() > 100) {
                throw new EkasaException("Název ulice může obsahovat nejvíce 100 znaků.");
            }

            char c = checkChars(m.streetName);
            if (c != 0) {
                throw new EkasaException("Název ulice obsahuje nepovolený znak: " + c);
            }
        }

        // The same pairing applies to GPS: a non-null X needs a non-empty Y and the reverse. Each
        // value is limited to 20 characters from CHARS.
        if (m.axisX != null) {
            if (m.axisY == null || m.axisY.isEmpty()) {
                throw new EkasaException("Chybí povinný údaj: GPS Y.");
            }
            if (m.axisX.length() > 20) {
                throw new EkasaException("GPS X může obsahovat nejvíce 20 znaků.");
            }

            char c = checkChars(m.axisX);
            if (c != 0) {
                throw new EkasaException("GPS X obsahuje nepovolený znak: " + c);
            }
        }

        if (m.axisY != null) {
            if (m.axisX == null || m.axisX.isEmpty()) {
                throw new EkasaException("Chybí povinný údaj: GPS X.");
            }
            if (m.axisY.length() > 20) {
                throw new EkasaException("GPS Y může obsahovat nejvíce 20 znaků.");
            }

            char c = checkChars(m.axisY);
            if (c != 0) {
                throw new EkasaException("GPS Y obsahuje nepovolený znak: " + c);
            }
        }

        // The number must be non-empty and all digits, and at most 10 digits, so parseLong cannot
        // overflow. It must then fall within 1..4294967295. For example, "0" and "4294967296" are
        // both rejected.
        if (m.paragonNumber != null) {
            if (m.paragonNumber.isEmpty() || !TextUtils.isDigitsOnly(m.paragonNumber)) {
                throw new EkasaException("Číslo paragonu může obsahovat jen číslice.");
            }
            if (m.paragonNumber.length() > 10) {
                throw new EkasaException("Číslo paragonu může obsahovat nejvíce 10 číslic.");
            }

            long l = Long.parseLong(m.paragonNumber);
            if (l < 1 || l > 4294967295L) {
                throw new EkasaException("Číslo paragonu " + m.paragonNumber + " je mimo povolený rozsah "
                        + "-1 až 4294967295.");
            }
        }

        if (m.customerId != null) {
            // The whole id must be 1 to 50 ASCII letters or digits, so an empty string is rejected
            // too.
            if (!m.customerId.matches("[0-9a-zA-Z]{1,50}")) {
                throw new EkasaException("Identifikace zákazníka obsahuje nepovolené znaky.");
            }
        }

        if (m.invoiceNumber != null) {
            if (m.invoiceNumber.length() > 50) {
                throw new EkasaException("Číslo faktury může obsahovat nejvíce 50 znaků.");
            }
        }

        // paragon is compared as the text "true". Receipt types ND, VK and VY may carry neither a
        // paragon nor a customer id.
        if ("true".equals(m.paragon) && ("ND".equals(m.receiptType) || "VK".equals(m.receiptType)
                || "VY".equals(m.receiptType))) {
            throw new EkasaException("Paragón nie je možné zaevidovať pre typ dokladu: "
                    + "Neplatný doklad, Vklad, Výber.");
        }

        if (m.customerId != null && ("ND".equals(m.receiptType) || "VK".equals(m.receiptType)
                || "VY".equals(m.receiptType))) {
            throw new EkasaException("ID kupujúceho a Typ ID kupujúceho nesmú byť vyplnené "
                    + "pre typ dokladu: Neplatný doklad, Vklad, Výber.");
        }

        // Set when a voucher item is present
        boolean v = false;
        // Item rules run only for PD and ND receipts. K needs price at least 0. Z, V and VO need
        // price at most 0, so zero is allowed. O and V need a reference receipt id. VP marks a
        // voucher. OZ has no type-specific rule, and any other type is rejected.
        if ("PD".equals(m.receiptType) || "ND".equals(m.receiptType)) {

            for (ReceiptItem i : m.items) {
                switch (i.itemType) {
                    case "K":
                        if (i.price < 0) {
                            throw new EkasaException("Položka typu KLADNÁ nesmí mít zápornou cenu.");
                        }
                        break;
                    case "Z":
                        if (i.price > 0) {
                            throw new EkasaException("Položka typu ZÁPORNÁ musí mít zápornou cenu.");
                        }
                        break;
                    case "O":
                        if (i.referenceReceiptId == null || i.referenceReceiptId.isEmpty()) {
                            throw new EkasaException("Položka typu OPRAVNÁ musí obsahovat odkaz na doklad.");
                        }
                        break;
                    case "V":
                        if (i.price > 0) {
                            throw new EkasaException("Položka typu VRÁTENÉ musí mít zápornou cenu.");
                        }
                        if (i.referenceReceiptId == null || i.referenceReceiptId.isEmpty()) {
                            throw new EkasaException("Položka typu VRÁTENÉ musí obsahovat odkaz na doklad.");
                        }
                        break;
                    case "VO":
                        if (i.price > 0) {
                            throw new EkasaException("Položka typu VRÁTENÉ OBALY musí mít zápornou cenu.");
                        }
                        break;
                    case "VP":
                        // The voucher flag is read later in the amount check, after the loop.
                        v = true;
                        break;
                    case "OZ":
                        break;
                    default:
                        throw new EkasaException("Typ položky " + i.itemType + " není platný.");
                }

                // These checks apply to every item whatever its type. Price and quantity bounds
                // are inclusive, so 10000000 passes and 10000001 fails. The name must be 1 to 255
                // characters, all from CHARS.
                if (i.price < -10000000 || i.price > 10000000) {
                    throw new EkasaException("Cena položky " + i.price + " je mimo povolený rozsah "
                            + "-10000000 až 10000000.");
                }

                if (i.name == null || i.name.isEmpty()) {
                    throw new EkasaException("Jméno položky nesmí být prázdné.");
                }
                if (i.name.length() > 255) {
                    throw new EkasaException("Jméno položky může obsahovat nejvíce 255 znaků.");
                }
                char c = checkChars(i.name);
                if (c != 0) {
                    throw new EkasaException("Jméno položky obsahuje nepovolený znak: " + c);
                }

                if (i.quantity < 0 || i.quantity > 10000000) {
                    throw new EkasaException("Množství " + i.quantity + " je mimo povolený rozsah 0"
                            + " až 10000000.");
                }

                // A reference id is checked only when present and non-empty: at most 44
                // characters, all from CHARS.
                if (i.referenceReceiptId != null && !i.referenceReceiptId.isEmpty()) {
                    if (i.referenceReceiptId.length() > 44) {
                        throw new EkasaException("ReferenceReceiptId může obsahovat nejvíce "
                                + "44 znaků: " + i.referenceReceiptId);
                    }

                    char c1 = checkChars(i.referenceReceiptId);
                    if (c1 != 0) {
                        throw new EkasaException("ReferenceReceiptId obsahuje nepovolený znak: "
                                + c1);
                    }
                }
            }
        }

        if (m.amount != null) {
            // Double.valueOf throws NumberFormatException rather than EkasaException for text that
            // is not a number.
            double k = Double.valueOf(m.amount);
            if (k < -10000000 || k > 10000000) {
                throw new EkasaException("Částka " + m.amount + " je mimo povolený rozsah "
                        + "-10000000 až 10000000.");
            }
            // When a voucher item is present, a negative total amount is rejected.
            if (v && k < 0) {
                throw new EkasaException("Záporná částka " + m.amount + " není při použití poukázky "
                        + "povolena.");
            }
        }

        // UF receipts require both an amount and an invoice number. The characters of the invoice
        // number are checked only here, while its 50-character limit applies to all types above.
        if ("UF".equals(m.receiptType)) {
            if (m.amount == null || m.amount.isEmpty()) {
                throw new EkasaException("Chybí povinný údaj: částka.");
            }
            if (m.invoiceNumber == null || m.invoiceNumber.isEmpty()) {
                throw new EkasaException("Chybí povinný údaj: číslo faktury.");
            }
            char c = checkChars(m.invoiceNumber);
            if (c != 0) {
                throw new EkasaException("Číslo faktury obsahuje nepovolený znak: " + c);
            }
        }

        // Dates are compared as longs from MessageUtils. A result of 0 for the issue date counts
        // as invalid. The issue date must not be before the fixed system start instant and must
        // not be after createDate.
        long issue = MessageUtils.getNormalizedDatetimeAsLong(m.issueDate);
        long ekasaStart = MessageUtils.getNormalizedDatetimeAsLong("2019-04-01T00:00:00+01:00");
        long creation = MessageUtils.getNormalizedDatetimeAsLong(m.createDate);
        if (issue == 0) {
            throw new EkasaException("Dátum a čas vyhotovenia dokladu je neplatný: " + m.issueDate);
        }
        if (issue < ekasaStart) {
            throw new EkasaException("Dátum a čas vyhotovenia dokladu je skorší ako dátum a čas"
                    + " spustenia systému: " + m.issueDate);
        }
        if (issue > creation) {
            throw new EkasaException("Dátum a čas vyhotovenia dokladu je neskorší ako dátum a čas"
                    + " spracovania: " + m.issueDate);
        }
    }

    /**
     * Returns the first character not found in CHARS, or 0 when every character is allowed. An
     * empty string returns 0, and callers treat 0 as a pass.
     */
    private char checkChars(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (CHARS.indexOf(c) == -1) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Builds the RegisterReceiptRequest body. It expects the preparation done in createXml: idBody
     * set, and m.swId, m.uuid, m.requestDate, m.pkp and m.okp filled.
     */
    public String createBodyReceipt(DataMessage m) throws IOException {
        XmlSerializer xs = new XmlSerializer();
        StringWriter w = new StringWriter();
        xs.setOutput(w);

        xs.startTag("soapenv:Body");

        xs.attribute("xmlns:soapenv", "http://www.w3.org/2003/05/soap-envelope");
        xs.attribute("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        xs.attribute("wsu:Id", idBody);

        xs.startTag("ekasa:RegisterReceiptRequest");

        xs.attribute("xmlns:ekasa", "http://financnasprava.sk/ekasa/schema/v2");

        xs.startTag("ekasa:Header");
        xs.attribute("Exception", m.exception);
        xs.attribute("RequestDate", m.requestDate);
        xs.attribute("SendingCount", m.sendingCount);
        xs.attribute("SwId", m.swId);
        xs.attribute("Uuid", m.uuid);
        xs.endTag("ekasa:Header");

        xs.startTag("ekasa:ReceiptData");

        xs.attribute("Amount", m.amount);
        xs.attribute("BasicVatAmount", m.basicVatAmount);
        xs.attribute("CashRegisterCode", m.cashRegisterCode);
        xs.attribute("CreateDate", m.createDate);
        xs.attribute("CustomerId", m.customerId);
        xs.attribute("CustomerIdType", m.customerIdType);
        xs.attribute("Dic", m.dic);
        xs.attribute("IcDph", m.icDph);
        xs.attribute("Ico", m.ico);
        xs.attribute("InvoiceNumber", m.invoiceNumber);
        xs.attribute("IssueDate", m.issueDate);
        xs.attribute("Paragon", m.paragon);
        xs.attribute("ParagonNumber", m.paragonNumber);
        xs.attribute("ReceiptNumber", m.receiptNumber);
        xs.attribute("ReceiptType", m.receiptType);
        xs.attribute("ReducedVatAmount", m.reducedVatAmount);
        xs.attribute("TaxBaseBasic", m.taxBaseBasic);
        xs.attribute("TaxBaseReduced", m.taxBaseReduced);
        xs.attribute("TaxFreeAmount", m.taxFreeAmount);

        // An Items element is written only for PD and ND, the same types whose items checkValues
        // validates.
        if ("PD".equals(m.receiptType) || "ND".equals(m.receiptType)) {

            xs.startTag("ekasa:Items");

            for (ReceiptItem item : m.items) {
                // Items with exactly this name are left out of the XML, though checkValues still
                // validated them. Null names never reach this line through createXml, because
                // checkValues rejects them for these types.
                if (item.name.equals(("Nevyužitá suma poukazu"))) {
                    continue;
                }
                xs.startTag("ekasa:Item");
                xs.attribute("ItemType", item.itemType);
                xs.attribute("Name", item.name);
                xs.attribute("Price", item.getPriceAsString());
                xs.attribute("Quantity", item.getQuantityAsString());
                xs.attribute("ReferenceReceiptId", item.referenceReceiptId);
                xs.attribute("SellerId", item.sellerId);
                xs.attribute("SellerIdType", item.sellerIdType);
                xs.attribute("SpecialRegulation", item.specialRegulation);
                xs.attribute("VatRate", item.getVatRateAsString());
                xs.attribute("VoucherNumber", item.voucherNumber);
                xs.endTag("ekasa:Item");
            }

            xs.endTag("ekasa:Items");
        }

        xs.endTag("ekasa:ReceiptData");

        xs.startTag("ekasa:ValidationCode");

        // The text is the base64 PKP from createPkp and the OKP below is its SHA-1 form. Both are
        // filled only on the receipt path of createXml.
        xs.startTag("ekasa:PKP");
        xs.attribute("cipher", "RSA2048");
        xs.attribute("digest", "SHA256");
        xs.attribute("encoding", "base64");
        xs.text(m.pkp);
        xs.endTag("ekasa:PKP");

        xs.startTag("ekasa:OKP");
        xs.attribute("digest", "SHA1");
        xs.attribute("encoding", "base16");
        xs.text(m.okp);
        xs.endTag("ekasa:OKP");

        xs.endTag("ekasa:ValidationCode");

        xs.endTag("ekasa:RegisterReceiptRequest");

        xs.endTag("soapenv:Body");
        xs.flush();

        return w.toString();
    }

    /* Main method, which creates the request XML string from given DataMessage object
     */
    public String createXml(DataMessage m) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException, EkasaException {

        // Validation runs before anything on m is written, so a rejected message is left
        // unchanged.
        checkValues(m);

        // Body part depends on message type - if it contains location data - store location message
        // will be created. If it does not contain location data, then receipt message will be created
        boolean receiptOrLocation = m.municipality == null && m.axisX == null && m.locationOther == null;

        // Creating part of data fields by this class

        m.swId = createSwid();

        // Each call draws a new request UUID and request date, so a resent message gets new values
        // for both.
        m.uuid = UUID.randomUUID().toString();

        m.requestDate = MessageUtils.getDatetimeAsNormalizedString(System.currentTimeMillis());

        // PKP and OKP are made only for receipts. OKP is derived from PKP, so this order is
        // required.
        if (receiptOrLocation) {
            m.pkp = createPkp(m);
            m.okp = createOkp(m.pkp);
        }

        // Ids are drawn before the body is built because the body embeds idBody and the header
        // then references it.
        idBody = "id-" + UUID.randomUUID().toString();
        idToken = "X509-" + UUID.randomUUID().toString();
        idSign = "SIG-" + UUID.randomUUID().toString();
        idSec = "STR-" + UUID.randomUUID().toString();
        idKey = "KI-" + UUID.randomUUID().toString();

        // Creating new body part depending on message type:
        // (Stored as a field in this object, so it can be used from outside and added to request
        // XML)
        body = (receiptOrLocation) ? createBodyReceipt(m) : createBodyLocation(m);

        // Finally return the whole envelope with signed header and body
        return "<soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">\n"
                + createHeader(body) + "\n" + body + "\n</soapenv:Envelope>";
    }

    /**
     * Returns the body string from the last successful createXml, exactly as it was digested. It
     * is null before the first call.
     */
    public String getBody() {
        return body;
    }
    /**
     * Must be set before createXml, since both signing steps read this password.
     */
    public void setKeyPassword(String s) {
        eKasaKeyPassword = s;
    }

    /**
     * The first alias in this store supplies the signing key and the certificate.
     */
    public void setKeyStore(KeyStore store) {

        this.eKasaKeyStore = store;
    }
}
