/*
 * Loads and validates the identity and authentication records from a Chdu store, then signs, sends
 * and archives data messages. loadChduData must succeed before processMessage, which uses the
 * stored Chdu, the password and the authentication keystore. processMessage builds the signed XML,
 * posts it over SOAP to the configured URL and wraps the outcome in a ResponseMessage. It then
 * writes the message and the reply back to the store under a type chosen from the HTTP code,
 * reporting progress through OnEventListener.
 */
package sk.meldelor.ekasa;

import android.text.Html;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.xmlpull.v1.XmlPullParserException;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.ekasa.datamessages.ResponseMessage;
import sk.meldelor.utils.SoapCommunicator;

public class Ekasa {
    /**
     * These are the event codes passed to onEvent in the order create, send, save, which
     * processMessage emits as the literals 2, 3 and 4.
     */
    public static final int STATE_CREATE = 2;
    public static final int STATE_SAVE = 4;
    public static final int STATE_SEND = 3;
    private AuthData authData;
    private Chdu chdu;
    private IdentityData identityData;
    private String password;
    private String xmlMessage;
    private String xmlMessageBody;

    public interface OnEventListener {
        void onEvent(int i);
    }

    public AuthData getAuthData() {
        return this.authData;
    }

    public IdentityData getIdentityData() {
        return this.identityData;
    }

    public String getXmlMessage() {
        return this.xmlMessage;
    }

    public String getXmlMessageBody() {
        return this.xmlMessageBody;
    }

    /**
     * Checks, in order, that the store is initialized, that a type 1 store reports version 246,
     * that the authentication data has not expired, and that the DIČ and then the cash register
     * code agree between the two records. Any failure throws EkasaException, though the Chdu and
     * password are stored before the checks run.
     */
    public void loadChduData(Chdu chdu, String identityFileName, String authFileName, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, XmlPullParserException, EkasaException {
        this.chdu = chdu;
        this.password = password;
        if (!chdu.isInitialized()) {
            throw new EkasaException("CHDÚ není připojené.");
        }
        if (chdu.getChduType() == 1) {
            int version = chdu.getVersion();
            if (version != 246) {
                throw new EkasaException("Invalid WORM Swissbit version " + version + ".");
            }
        }
        byte[] identityBytes = chdu.readFile(identityFileName);
        this.identityData = new IdentityData(new String(identityBytes));
        byte[] authBytes = chdu.readFile(authFileName);
        this.authData = new AuthData(new String(authBytes), password);
        if (this.authData.getDateUntil().getTime() < System.currentTimeMillis()) {
            throw new EkasaException("Platnost autentifikačních údajů skončila " + MessageUtils.getDatetimeAsString(this.authData.getDateUntil().getTime()) + ".");
        } else if (this.identityData.getDic().equals(this.authData.getDic())) {
            if (!this.identityData.getCashRegisterCode().equals(this.authData.getCashRegisterCode())) {
                throw new EkasaException("Rozdílná označení pokladen v identifikačních a autentifikačních údajích.");
            }
        } else {
            throw new EkasaException("Rozdílná DIČ v identifikačních a autentifikačních údajích.");
        }
    }

    public ResponseMessage processMessage(DataMessage dm, OnEventListener listener) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException, EkasaException {
        if (listener != null) {
            listener.onEvent(2);
        }
        // xmlMessage and xmlMessageBody are overwritten on each call and keep the last request
        // even if sending fails.
        MessageCreator creator = new MessageCreator();
        creator.setKeyStore(this.authData.getKeystore());
        creator.setKeyPassword(this.password);
        this.xmlMessage = creator.createXml(dm);
        this.xmlMessageBody = creator.getBody();
        if (listener != null) {
            listener.onEvent(3);
        }
        SoapCommunicator communicator = new SoapCommunicator();
        // The configured timeout is multiplied by 1000 before it is passed to the SOAP call.
        int code = communicator.https2(EkasaConfiguration.url, this.xmlMessage, EkasaConfiguration.timeout * 1000);
        ResponseMessage rm = new ResponseMessage();
        rm.setResponseCode(code);
        rm.setResponseErrorMessage(communicator.getErrorMessage());
        // Codes from 200 upward carry a body; a parse failure is ignored, leaving only the raw
        // data on the response. For code 499 the body is read as HTML, and its text becomes the
        // error message.
        if (code >= 200) {
            String data = communicator.getData();
            rm.setResponseData(data);
            try {
                rm.parseXml(data);
            } catch (Exception e) {
            }
            if (code == 499) {
                rm.setResponseErrorMessage(Html.fromHtml(rm.getResponseData()).toString());
            }
        }
        if (listener != null) {
            listener.onEvent(4);
        }
        // A 200 stores the message as sent (1) and the reply as received (3), and a code below 200
        // stores the message as not sent (2). Any other code stores the message as not sent and
        // the reply as received, unless the sending count is "1", in which case nothing is
        // written.
        if (code == 200) {
            this.chdu.writeFile((byte) 1, this.xmlMessage.getBytes());
            this.chdu.writeFile((byte) 3, rm.getResponseData().getBytes());
        } else if (code < 200) {
            this.chdu.writeFile((byte) 2, this.xmlMessage.getBytes());
        } else if (!"1".equals(dm.getSendingCount())) {
            this.chdu.writeFile((byte) 2, this.xmlMessage.getBytes());
            this.chdu.writeFile((byte) 3, rm.getResponseData().getBytes());
        }
        return rm;
    }
}
