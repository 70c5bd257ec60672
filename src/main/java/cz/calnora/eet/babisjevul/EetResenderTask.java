/*
 * Resends stored receipts in the background while a progress dialog blocks the screen.
 * onPreExecute shows the dialog and locks orientation, doInBackground sends the EET receipts one
 * by one over SOAP, and onPostExecute dismisses the dialog and shows either a success message or
 * the collected error texts. Progress strings replace the dialog message, while an empty progress
 * call refreshes the receipts list. The static resendEkasaReceipt sends one receipt through the
 * Ekasa library and saves the outcome to the database.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EetXml;
import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import sk.meldelor.ekasa.Ekasa;
import sk.meldelor.ekasa.EkasaConfiguration;
import sk.meldelor.ekasa.EkasaException;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.ResponseMessage;

public class EetResenderTask extends AsyncTask<Object, String, String> {
    /**
     * Reassigned for every EET send so the dialog's cancel listener can abort the request that is
     * in flight.
     */
    private SoapCommunicator communicator;
    private Activity activity;
    private ProgressDialog dialog;
    private List<Receipt> receipts;
    /**
     * Last receipt attempted; onPostExecute reads it to set the button state and name the receipt
     * in the success message.
     */
    private Receipt currentReceipt;
    /**
     * When non-null the task resends a single receipt: per-stage progress replaces the per-receipt
     * counter and the button is re-enabled only if no FIK was received.
     */
    private Button buttonResend;
    /**
     * When false, the first error stops any further receipts from being sent.
     */
    private boolean continueAfterError;

    /**
     * The dialog is created in onPreExecute, so progress and post-execute callbacks depend on
     * execute having run that first.
     */
    EetResenderTask(Activity activity, List<Receipt> receipts, Button buttonResend, boolean continueAfterError) {
        this.receipts = receipts;
        this.activity = activity;
        this.buttonResend = buttonResend;
        this.continueAfterError = continueAfterError;
    }

    private String resendEetReceipts(boolean continueAfterError) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException {
        KeyStore cert = null;
        String result = "";
        String dic = null;
        boolean isDemo = false;

        try {
            publishProgress("Kontrola certifikátu...");
            KeyStore loadedCert = ReceiptHelper.loadCertificate(activity);
            isDemo = EetUtil.isTestCertificate(loadedCert);
            dic = EetUtil.getDic(loadedCert);
            // If the certificate fails to load or yields no DIC, cert stays null and no receipt is
            // sent; the error text becomes the result.
            cert = loadedCert;    // used only when all certificate checks passed
        } catch (Exception ex) {
            result = "Nastala chyba u kontroly certifikátu:\n" + ex.getLocalizedMessage();
        }

        if (cert != null) {
            String eetServerUrl = Configuration.getServerUrl(activity, EetUtil.getUrl(isDemo));
            String dicPoverujiciho = Configuration.getDeviceId(activity);
            String idProvozovny = Configuration.getShopId(activity);

            for (int i = 0; i < receipts.size(); i++) {
                if (isCancelled())
                    break;

                // After the first error without continueAfterError the loop keeps running but
                // skips each remaining receipt.
                if (result.isEmpty() || continueAfterError) {
                    currentReceipt = receipts.get(i);

                    currentReceipt.setDic(dic);
                    currentReceipt.setDeviceId(dicPoverujiciho);

                    // The shop ID is copied only when the configured value contains no space;
                    // otherwise the receipt keeps its own.
                    if (!Configuration.getShopId(activity).contains(" "))
                        currentReceipt.setShopId(idProvozovny);

                    if (buttonResend == null)
                        publishProgress("Odesílání účtenky " + currentReceipt.getNumber() + " (" + (i + 1) + "/" + receipts.size() + ")...");

                    // An empty string means success; errors are joined with blank lines into one
                    // result.
                    String res = sendEetReceipt(currentReceipt, eetServerUrl, cert);

                    if (!res.isEmpty())
                        result += res + "\n\n";
                }
            }
        }

        return result;
    }

    /**
     * Loads the CHDU identity, fills the receipt from it, sends a data message and records the
     * outcome. Events go to the listener: 1 before CHDU loading, the library's own ids during
     * processing, and 0 at the end.
     */
    public static String resendEkasaReceipt(final Context context, Receipt receipt, final Ekasa.OnEventListener eventListener) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, XmlPullParserException, EkasaException {
        String identityFileName = Configuration.getChduIdentityFileName(context);
        String authFileName = Configuration.getChduAuthFileName(context);
        String privateKey = Configuration.getChduPrivateKey(context);
        Ekasa ekasa = new Ekasa();

        if (eventListener != null) {
            eventListener.onEvent(1);
        }
        ekasa.loadChduData(Chdu.getInstance(), identityFileName, authFileName, privateKey);

        // The sending count is part of the saved file names, so each attempt gets its own files.
        receipt.setSendingCount(receipt.getSendingCount() + 1);
        receipt.setDic(ekasa.getIdentityData().getDic());
        receipt.setIco(ekasa.getIdentityData().getIco());
        receipt.setIcDph(ekasa.getIdentityData().getIcDph());
        receipt.setShopId(ekasa.getIdentityData().getCorporateBodyFullName());
        receipt.setDeviceId(ekasa.getIdentityData().getCashRegisterCode());

        DataMessage dataMessage = new DataMessage();
        EkasaUtils.receiptToDataMessage(receipt, dataMessage);

        // These are static settings, so they stay in force for any later Ekasa call in the
        // process.
        EkasaConfiguration.timeout = Configuration.getTimeout(context);
        EkasaConfiguration.url = Configuration.getServerUrl(context, EkasaUtils.getUrlByIdentity(ekasa.getIdentityData()));

        ResponseMessage responseMessage = ekasa.processMessage(dataMessage, new Ekasa.OnEventListener() {
            @Override
            public void onEvent(int eventId) {
                if (eventListener != null) {
                    eventListener.onEvent(eventId);
                }
            }
        });
        String requestXml = ekasa.getXmlMessage();
        String requestXmlBody = ekasa.getXmlMessageBody();

        if (Configuration.isSaveReceiptsSentence(context) && requestXmlBody != null) {
            String f1 = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + "_" + receipt.getSendingCount() + "_data";
            Utils.saveFile(context, Configuration.getStoragePath(context, true), f1, Utils.MIME_XML, requestXmlBody);
        }
        if (Configuration.isSaveReceiptsXml(context) && requestXml != null) {
            String f1 = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + "_" + receipt.getSendingCount();
            Utils.saveFile(context, Configuration.getStoragePath(context, true), f1, Utils.MIME_XML, requestXml);
        }

        String errorText = "";
        // Codes below 200 are treated as connection failures, 499 as a message from the server,
        // and any other non-200 code as an Ekasa error with its code.
        if (responseMessage.getResponseCode() != 200) {					// chyba
            if (responseMessage.getResponseCode() < 200)
                errorText = "Chyba internetového připojení:\n\n" + responseMessage.getResponseErrorMessage();
            else if (responseMessage.getResponseCode() == 499)
                errorText = "financnasprava.sk hlásí:\n\n" + responseMessage.getResponseErrorMessage();
            else
                errorText = "financnasprava.sk hlásí chybu " + responseMessage.getEkasaErrorCode() + ":\n\n" + responseMessage.getText();

            for (String warning : responseMessage.getValidationErrors())
                errorText += "\n\n" + warning;
        } else {			// OK
            // A missing receipt ID on success is stored as "OK" so the receipt still counts as
            // sent.
            if (responseMessage.getReceiptId() == null) {
                receipt.setReceiptId("OK");
            } else {
                receipt.setReceiptId(responseMessage.getReceiptId());
            }

            receipt.setOkp(dataMessage.getOkp());
            receipt.setPkp(dataMessage.getPkp());
        }

        // Runs on success and on failure, so the sending count and identity data are saved either
        // way.
        EetDb db = new EetDb();
        db.updateReceipt(context, receipt);		// save the receipt with its codes

        if (eventListener != null) {
            eventListener.onEvent(0);
        }

        // A successful response can still carry an error message; it is returned, so a non-empty
        // result does not always mean failure.
        if (errorText.isEmpty() && responseMessage.getResponseErrorMessage() != null) {
            return responseMessage.getResponseErrorMessage();
        }
        return errorText;
    }

    /**
     * Ekasa counterpart of resendEetReceipts: stops at the first error unless continueAfterError,
     * and turns exceptions into their messages.
     */
    private String resendEkasaReceipts(boolean continueAfterError) {
        String result = "";

        for (int i = 0; i < receipts.size(); i++) {
            if (isCancelled() || (!continueAfterError && !result.isEmpty())) {
                break;
            }

            currentReceipt = receipts.get(i);

            if (buttonResend == null) {
                publishProgress("Odesílání účtenky " + currentReceipt.getNumber() + " (" + (i + 1) + "/" + receipts.size() + ")...");
            }

            String res;
            try {
                res = resendEkasaReceipt(activity, currentReceipt, new Ekasa.OnEventListener() {
                    @Override
                    public void onEvent(int eventId) {
                        String event = null;
                        // Ids 1 to 4 map to stage texts; any other id, such as 0, leaves event
                        // null, which onProgressUpdate treats as a list refresh.
                        if (eventId == 2) {
                            event = activity.getString(R.string.Create_data_message);
                        } else if (eventId == 3) {
                            event = activity.getString(R.string.Send_data_message);
                        } else if (eventId == 4) {
                            event = activity.getString(R.string.Save_to_CHDU);
                        } else if (eventId == 1) {
                            event = activity.getString(R.string.Reading_from_CHDU);
                        }
                        publishProgress(event);
                    }
                });
            } catch (Exception ex) {
                res = ex.getMessage();
            }

            if (!res.isEmpty()) {
                // Double newlines inside a message are collapsed so the blank lines between
                // receipts still separate them.
                result += res.replaceAll("\n\n", "\n") + "\n\n";
            }
        }

        return result;
    }

    /**
     * Builds and signs the request, posts it, and on a returned FIK stores the BKP and FIK in the
     * database. Failures inside the try become error text instead of exceptions; only request
     * building can throw out.
     */
    private String sendEetReceipt(Receipt receipt, String url, KeyStore cert) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException {
        String resultText = "";

        if (buttonResend != null)
            publishProgress("Vytváření dat účtenky " + receipt.getNumber() + "...");

        EetData eetData = ReceiptHelper.createEetConfig(activity, receipt, cert, "false");
        EetXml eetXml = new EetXml();
        String xmlRequest = eetXml.makeMsg(eetData);

        if (buttonResend != null)
            publishProgress("Odesílání účtenky " + receipt.getNumber() + "...");

        try {
            communicator = new SoapCommunicator();
            String xmlResponse = communicator.https(url, xmlRequest, 15);

            // After cancellation the response is ignored and the empty result counts as no error.
            if (!isCancelled()) {
                eetXml.processResponse(xmlResponse);
                String fik = eetXml.getFik();
                if (fik != null) {
                    receipt.setBkp(eetXml.getBkp());
                    receipt.setFik(fik);
                    EetDb db = new EetDb();
                    db.updateReceipt(activity, receipt);
                    // Called with no values so onProgressUpdate refreshes the receipts list
                    // instead of changing the dialog text.
                    publishProgress();		// refresh receipts list
                } else {
                    resultText = "EET server hlásí chybu " + eetXml.getChybaKod() + ":\n" + eetXml.getChybaText();
                    // The XML request of a refused receipt is saved through ReceiptHelper.
                    ReceiptHelper.saveFailedReceipt(activity, xmlRequest);
                }
            }
        } catch (Exception ex) {
            resultText = "Nastala chyba při odesílání dat:\n" + ex.getLocalizedMessage();
        }

        return resultText;
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;

        // Any exception not handled inside the loop becomes a single error message, so
        // onPostExecute always gets a non-null string.
        try {
            result = resendEetReceipts(continueAfterError);
        } catch (Exception ex) {
            result = "Nastala neočekávaná chyba:\n" + ex.getLocalizedMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The button stays enabled while the last receipt still has no FIK, allowing another
        // attempt.
        if (buttonResend != null && currentReceipt != null)
            buttonResend.setEnabled(currentReceipt.getFik() == null || currentReceipt.getFik().isEmpty());

        dialog.dismiss();
        Utils.unlockScreenOrientation(activity);

        // An empty result is reported as success, including the case where no receipts were given.
        if (result.isEmpty()) {
            if (buttonResend != null)
                Utils.showDialogOK(activity, "Odesláno", "Účtenka číslo " + currentReceipt.getNumber() + " byla nyní úspěšně odeslána.");
            else if (receipts.size() > 0)
                Utils.showDialogOK(activity, "Odesláno", "Celkem odesláno účtenek: " + receipts.size());
            else
                Utils.showDialogOK(activity, null, "Nemáte neodeslané účtenky.");
        } else
            Utils.showDialogOK(activity, activity.getString(R.string.Warning), result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // A null or missing value means a refresh request, so the activity must be an
        // ActivityReceipts.
        if (values.length > 0 && values[0] != null)
            dialog.setMessage(values[0]);
        else
            ((ActivityReceipts) activity).refreshView();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        dialog = new ProgressDialog(activity);

        // cancel background thread when dialog cancelled:
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(false) does not interrupt the worker thread, so the SOAP request is
                // aborted separately below.
                cancel(false);

                // The orientation is unlocked here only if a SOAP communicator has already been
                // created.
                if (communicator != null) {
                    communicator.cancel();
                    Utils.unlockScreenOrientation(activity);
                }
            }
        });

        dialog.show();
        Utils.lockScreenOrientation(activity);
    }
}
