/*
 * Runs a sale receipt through registration, local storage and output on a background thread while
 * a progress dialog names each stage. The constructor prunes empty items. doInBackground calls
 * processEetReceipt to number, tax, sign, send and store the receipt, then renders the text, PDF
 * and any saved copies. The xml and dataSentence fields carry the built messages from sending to
 * saving. onPreExecute creates the dialog that onProgressUpdate and onPostExecute use, and
 * onPostExecute prints, mails, notifies the listener and shows any error. processEkasaReceipt and
 * processEkasaReceiptViaApi are separate public paths that report progress through the same
 * dialog.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EetXml;
import cz.calnora.PdfCreatorFree;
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
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import sk.meldelor.ekasa.Ekasa;
import sk.meldelor.ekasa.EkasaConfiguration;
import sk.meldelor.ekasa.EkasaException;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.ResponseMessage;

/**
 * Rozesila uctenku do finanancni spravy
 */
public class EetSenderTask extends AsyncTask<Object, String, String> {

    /**
     * Cast to Activity in onPreExecute and onPostExecute to lock and unlock screen orientation, so
     * it must be an Activity whenever the task is executed.
     */
    private Context context;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; onProgressUpdate writes the stage
     * text into it.
     */
    private ProgressDialog dialog;
    private Receipt receipt;
    private OnDoneListener onDoneListener;
    /**
     * Both are filled in doInBackground and read in onPostExecute; fname stays null when no PDF is
     * produced.
     */
    private String textReceipt, fname;
    /**
     * Signed request XML; stays null on the unregistered and no-certificate paths, which makes
     * doInBackground skip saving it.
     */
    private String xml = null;
    /**
     * Data sentence taken from the message builder; null under the same conditions as xml, which
     * makes doInBackground skip its file.
     */
    private String dataSentence = null;

    /**
     * Replaces the receipt's item list with a new list that drops every item whose name is empty
     * and whose amount is zero. The passed receipt is therefore changed as soon as the task is
     * built, and a null item list becomes an empty one.
     */
    EetSenderTask(Context context, Receipt receipt, OnDoneListener onDoneListener) {
        this.context = context;
        this.receipt = receipt;
        this.onDoneListener = onDoneListener;

        //odstranime prazdne polozky
        List<Item> arrayTmp = new ArrayList<>();
        if (receipt.getItems() != null) {
            for (Item item : receipt.getItems()) {
                // Both conditions must hold, so an unnamed item with a nonzero amount is kept.
                if (item.name.isEmpty() && item.amount == 0) {
                    continue;
                }
                arrayTmp.add(new Item(item));
            }
        }
        receipt.setItems(arrayTmp);
    }

    /**
     * Returns an empty string on success, or a message for the user. Certificate and sending
     * failures are caught and turned into that message. Exceptions from numbering, the database or
     * XML building propagate to doInBackground. When no exception escapes, each of the three
     * branches inserts the receipt and applies it to stock, even when it was not registered.
     */
    private String processEetReceipt() throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateEncodingException {

        publishProgress("Příprava účtenky...");


        // A preset fik of NEREGISTROVAT marks a receipt that is stored without sending. The same
        // flag is passed to the number counter.
        boolean isFikNeregistrovat = "NEREGISTROVAT".equals(receipt.getFik());
        receipt.setNumber(ReceiptHelper.getAndUpdateReceiptNumber(context, isFikNeregistrovat));
        receipt.setDatetime();
        // Tax is rechecked with recalculation only when both settings are on; the
        // non-short-circuit & evaluates both calls but gives the same result as &&.
        boolean doTaxCalculation = Configuration.isExcludeTax(context) & Configuration.isTaxable(context);
        receipt.checkItemsTaxes(doTaxCalculation, false);
        // Runs after checkItemsTaxes, so any tax changes made there are in place before summing.
        receipt.createSum();

        KeyStore ks = null;
        String dic = null;
        String error = "";
        boolean isTest = false;
        // A shop id already on the receipt is kept; only a null or empty one is taken from
        // settings.
        if (receipt.getShopId() == null || receipt.getShopId().isEmpty()) {
            receipt.setShopId(Configuration.getShopId(context));
        }
        receipt.setDeviceId(Configuration.getDeviceId(context));
        receipt.setSimplifiedMode(Configuration.isSimplifiedMode(context));
        // Any failure while loading or inspecting the certificate becomes the error and leaves ks
        // null, which routes to the store-only branch below.
        try {
            publishProgress("Kontrola certifikátu...");
            ks = ReceiptHelper.loadCertificate(context);
            isTest = EetUtil.isTestCertificate(ks);
            dic = EetUtil.getDic(ks);
        } catch (Exception e) {
            error = "Nastala chyba u kontroly certifikátu:\n" + e.getLocalizedMessage();
            ks = null;
            dic = null;
        }

        if (ks != null) {

            publishProgress("Vytváření účtenky...");//Vytvořím eet xml zprávu

            receipt.setDic(dic);

            if (!isFikNeregistrovat) {
                EetData config = ReceiptHelper.createEetConfig(context, receipt, ks, "true");

                EetXml eetXml = new EetXml();                                //vytvorim objekt pro spravu
                xml = eetXml.makeMsg(config); //vytvorim datovou zpravu
                // The codes are read from the builder after makeMsg and set on the receipt before
                // insertReceipt, so the stored row holds them even if sending fails.
                String bkp = eetXml.getBkp();
                String pkp = eetXml.getPkp();
                dataSentence = eetXml.getDataSentence();
                receipt.setBkp(bkp);
                receipt.setPkp(pkp);

                // The receipt is inserted before sending, so a rejected or unreachable send still
                // leaves it recorded. updateReceipt rewrites the row once a fik arrives.
                EetDb db = new EetDb();
                db.insertReceipt(context, receipt);
                processStock(context, receipt);

                publishProgress("Odesílání účtenky...");

                try {
                    SoapCommunicator soapCommunicator = new SoapCommunicator();
                    // The endpoint picked from the test or production certificate type is passed
                    // to Configuration.getServerUrl, which yields the address actually used.
                    String url = Configuration.getServerUrl(context, EetUtil.getUrl(isTest));
                    int timeout = Configuration.getTimeout(context);

                    String response = soapCommunicator.https2(url, xml, timeout);
                    eetXml.processResponse(response);  //zpracuj odpoved

                    String fik = eetXml.getFik();
                    // A null fik means the server returned an error: its code and text become the
                    // message and the XML is kept through saveFailedReceipt.
                    if (fik != null) {
                        receipt.setFik(fik);
                        // pkp is cleared before updateReceipt, so the stored row drops it once the
                        // fik is set.
                        receipt.setPkp(null);

                        db.updateReceipt(context, receipt);

                    } else {
                        error = "EET server hlásí chybu " + eetXml.getChybaKod() + ":\n" + eetXml.getChybaText();
                        ReceiptHelper.saveFailedReceipt(context, xml);
                    }
                } catch (Exception e) {
                    //vyjimka pri odesilani
                    error = "Nastala chyba při odesílání účtenky:\n" + e.getLocalizedMessage();
                    // Transport or response-parsing failures also keep the XML, which was built
                    // before the try block.
                    ReceiptHelper.saveFailedReceipt(context, xml);
                }

            } else {
                // Unregistered receipts are stored and applied to stock without any XML, so xml
                // and dataSentence stay null.
                EetDb db = new EetDb();
                db.insertReceipt(context, receipt);
                processStock(context, receipt);
            }
        } else {
            //ulozim neposlanou uctenku
            EetDb db = new EetDb();
            // Certificate failure: the receipt is stored unsent and the certificate error is
            // returned.
            db.insertReceipt(context, receipt);
            processStock(context, receipt);
        }
        return error;
    }

    /**
     * Only when stock is enabled, it finds the stock item for each receipt line: first by tmpLong
     * id, then by code if it is non-empty, then by name. Lines with no match are skipped. All
     * adjusted items are written in one updateListItems call.
     */
    private void processStock(Context context, Receipt receipt) {
        if (Configuration.isStockSupported(context)) {

            EetDb db = new EetDb();
            List<Item> items = new ArrayList<>();
            for (Item item : receipt.getItems()) {
                Item wareItem = db.getItemById(context, item.tmpLong);
                if (wareItem == null) {
                    if (item.code != null && !item.code.isEmpty()) {
                        wareItem = db.getWareItemByCode(context, item.code);
                    }
                }
                if (wareItem == null) {
                    wareItem = db.getWareItemByName(context, item.name);
                }
                if (wareItem != null) {
                    // Price 50 and amount 2 give 100, sign 1, so stock drops by 2. A storno line
                    // with price -50 and amount 2 gives -100, sign -1, so stock rises by 2. A zero
                    // product also counts as -1 and raises stock.
                    int isPositive = item.price * item.amount > 0 ? 1 : -1;
                    wareItem.amount = wareItem.amount - Math.abs(item.amount) * isPositive;  //podle toho, jestli je cena kladna nebo zaporna (storno), snizuju nebo navysuju danou hodnotu
                    items.add(wareItem);
                }
            }
            db.updateListItems(context, items);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        String error = "";
        try {

            error = processEetReceipt();

            //ulozi nebo pripoji uctenku
            textReceipt = ReceiptHelper.getReceiptPrintByConfig(context, receipt);
            // A PDF is made only when mailing or the print manager is enabled. Otherwise fname
            // stays null for printReceipt and sendTo.
            if (Configuration.isMailReceipts(context) || Configuration.isPrintManager(context)) {
                publishProgress("Ukládání jako PDF...");
                // One fixed name on external storage is used for every receipt.
                fname = Environment.getExternalStorageDirectory() + "/uctenka.pdf";
                int lineLength = Configuration.getLineLength(context);
                int pdfFontSize = Configuration.getPdfFontSize(context);
                // The logo is stored in settings as Base64 text and decoded to image bytes for the
                // PDF.
                byte[] logoBitmap = Base64.decode(Configuration.getLogo(context), Base64.DEFAULT);

                PdfCreatorFree pdfCreator = new PdfCreatorFree();
                pdfCreator.createFile(fname, textReceipt, false, logoBitmap, lineLength, pdfFontSize);
            }

            publishProgress("Tisk účtenky...");

            if (Configuration.isSaveReceipts(context)) {
                String path = Configuration.getStoragePath(context, true);
                // The text, JSON and full-XML copies share a base name built from the timestamp
                // and the receipt number, and differ only by MIME type.
                String filename = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber();
                Utils.saveFile(context, path, filename, Utils.MIME_TXT, textReceipt);
            }
            if (Configuration.isSaveReceiptsData(context)) {
                String path = Configuration.getStoragePath(context, true);
                String filename = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber();
                Utils.saveFile(context, path, filename, Utils.MIME_JSON, receipt.getReceiptAsJsonString());
            }
            if (Configuration.isSaveReceiptsSentence(context) && dataSentence != null) {
                String path = Configuration.getStoragePath(context, true);
                // The _data suffix separates the data sentence from the full XML message, which
                // uses the same XML MIME type and base name.
                String filename = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber() + "_data";
                Utils.saveFile(context, path, filename, Utils.MIME_XML, dataSentence);
            }
            if (Configuration.isSaveReceiptsXml(context) && xml != null) {
                String path = Configuration.getStoragePath(context, true);
                String filename = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber();
                Utils.saveFile(context, path, filename, Utils.MIME_XML, xml);
            }

            // Sent when saving is enabled or when any recipient address is configured.
            if (Configuration.isGmailReceiptsSave(context) || !Configuration.getGmailReceiptsTo(context).isEmpty()) {
                String subject = "Účtenka " + receipt.getNumber() + " / " + Utils.getDatetimeAsFixedString(receipt.getDatetime());
                ReceiptHelper.gmailReceipt(context, subject, textReceipt);
            }
        } catch (EkasaException ee) {
            // The exception's own message is shown, without the generic prefix used below.
            error = ee.getMessage();
        } catch (Exception e) {
            error = "Nastala neočekávaná chyba:\n" + e;
            e.printStackTrace();
        }

        return error;
    }

    @Override
    protected void onPostExecute(String error) {

        //tiskne uctenku
        if (Configuration.isPrint(context)) {
            ReceiptHelper.printReceipt(context, receipt, textReceipt, fname);
        }


        //odesle email zakaznikovi
        if (Configuration.isMailReceipts(context)) {
            String subject = "EET účtenka " + Receipt.getDatetimeAsString(receipt.getDatetime());
            String message = "Vaše účtenka...\n\n" + Configuration.getReceiptFooter(context);
            Utils.sendTo(context, receipt.getEmail(), subject, message, fname);
        }

        if (onDoneListener != null) {
            onDoneListener.onTaskDone(receipt);
        }
        dialog.dismiss();
        Utils.unlockScreenOrientation((Activity) context);

        // An empty string means success; any other text is shown in an OK dialog.
        if (!error.isEmpty()) {
            Utils.showDialogOK(context, context.getString(R.string.Warning), error);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Each publishProgress call passes one stage message, so only the first value is shown.
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Not cancellable, so the dialog stays until onPostExecute dismisses it. It shows no text
        // until the first publishProgress.
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.show();
        Utils.lockScreenOrientation((Activity) context);
    }

    /**
     * Registers the receipt through the eKasa library with identity and keys read from Chdu
     * storage; it can be called without executing the task, as with showProgress false. Returns an
     * empty string on success, or the server's error text. Loading, signing and transport failures
     * propagate as exceptions. On an error response nothing is stored and the counter does not
     * advance.
     */
    public String processEkasaReceipt(final Context context, Receipt receipt, final boolean showProgress) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, XmlPullParserException, EkasaException {
        String error;
        String chduIdentityFileName = Configuration.getChduIdentityFileName(context);
        String chduAuthFileName = Configuration.getChduAuthFileName(context);
        String certPswd = Configuration.getCertPassword(context);

        Ekasa ekasa = new Ekasa();

        if (showProgress) {
            publishProgress(context.getString(R.string.Reading_from_CHDU));
        }
        ekasa.loadChduData(Chdu.getInstance(), chduIdentityFileName, chduAuthFileName, certPswd);

        // The number is formatted without advancing the counter. updateReceiptNumber advances it
        // only after a successful response, so a rejected receipt's number is used again next
        // time.
        receipt.setNumber(ReceiptHelper.geFormatedReceiptNumber(context, false));
        receipt.setSimplifiedMode(Configuration.isSimplifiedMode(context));
        receipt.setSendingCount(1);
        receipt.setDatetime();

        // Tax ids, shop name and device code come from the Chdu identity, replacing any values
        // already on the receipt.
        receipt.setDic(ekasa.getIdentityData().getDic());
        receipt.setIco(ekasa.getIdentityData().getIco());
        receipt.setIcDph(ekasa.getIdentityData().getIcDph());
        receipt.setShopId(ekasa.getIdentityData().getCorporateBodyFullName());
        receipt.setDeviceId(ekasa.getIdentityData().getCashRegisterCode());

        // Only types 0 and 18 get their amounts and VAT computed; other types are sent with the
        // values already on the receipt.
        if (receipt.getType() == 0 || receipt.getType() == 18) {
            EkasaUtils.createAmountsAndVats(receipt);
        }

        DataMessage dataMessage = new DataMessage();
        EkasaUtils.receiptToDataMessage(receipt, dataMessage);

        // These static settings are read by the library and also by processEkasaReceiptViaApi,
        // which uses the timeout set here.
        EkasaConfiguration.timeout = Configuration.getTimeout(context);
        EkasaConfiguration.url = Configuration.getServerUrl(context, EkasaUtils.getUrlByIdentity(ekasa.getIdentityData()));

        ResponseMessage rm = ekasa.processMessage(dataMessage, new Ekasa.OnEventListener() {
            @Override
            public void onEvent(int eventType) {
                final String message;

                // Events 2 and 3 map to the create and send messages; every other event type shows
                // the save message.
                switch (eventType) {
                    case 2:
                        message = context.getString(R.string.Create_data_message);
                        break;
                    case 3:
                        message = context.getString(R.string.Send_data_message);
                        break;
                    default:
                        message = context.getString(R.string.Save_to_CHDU);
                }
                if (showProgress) {
                    publishProgress(message);
                }
            }
        });
        xml = ekasa.getXmlMessage();                  //ziskame xml zpravu
        dataSentence = ekasa.getXmlMessageBody();  //ziskame datovou vetu

        // Any code above 200 is an error. 499 carries a plain error message, and other codes carry
        // an eKasa code and text. Each validation error is then appended after a blank line.
        if (rm.getResponseCode() > 200) {
            if (rm.getResponseCode() == 499) {
                error = "financnasprava.sk hlásí:\n\n" + rm.getResponseErrorMessage();
            } else {
                error = "financnasprava.sk hlásí chybu " + rm.getEkasaErrorCode() + ":\n\n" + rm.getText();
            }
            for (String vError : rm.getValidationErrors()) {
                error += "\n\n" + vError;
            }
        } else {
            // A 200 response without a receipt id stores the placeholder OK. Any other code of 200
            // or below stores whatever id came back, which may be null.
            if (rm.getReceiptId() == null && rm.getResponseCode() == 200) {
                receipt.setReceiptId("OK");
            } else {
                receipt.setReceiptId(rm.getReceiptId());
            }
            receipt.setOkp(dataMessage.getOkp());
            receipt.setPkp(dataMessage.getPkp());

            ReceiptHelper.updateReceiptNumber(context, false);

            EetDb db = new EetDb();
            db.insertReceipt(context, receipt);
            processStock(context, receipt);

            // Printing through Chdu happens only when no email address is set on the receipt.
            if (receipt.getEmail() == null) {
                if (showProgress) {
                    publishProgress(context.getString(R.string.Printing_receipt));
                }
                EkasaUtils.printReceiptViaChdu(context, receipt, ekasa.getIdentityData(),false);
            }

            // Only an exact 200 starts processEkasaReceipts, on a new thread so that this method
            // returns without waiting.
            if (rm.getResponseCode() == 200) {
                new Thread() {
                    @Override
                    public void run() {
                        JobServiceEet.processEkasaReceipts(context);
                    }
                }.start();
            }
            error = "";
        }
        return error;
    }

    /**
     * Posts the receipt as XML to the configured API's /receipts path instead of registering it
     * here. 201 is success. Codes below 200 report the communicator's error message. 400 shows the
     * body with HTML stripped, followed by the raw body. Any other code shows the raw body. The
     * timeout is the static EkasaConfiguration.timeout times 1000, so it depends on a value set
     * earlier, for example by processEkasaReceipt.
     */
    public String processEkasaReceiptViaApi(Context context, Receipt receipt) throws IOException, NoSuchAlgorithmException {
        String error;

        publishProgress(context.getString(R.string.Send_data_message));

        if (receipt.getType() == 0 || receipt.getType() == 18) {
            EkasaUtils.createAmountsAndVats(receipt);
        }

        Pohoda pohoda = new Pohoda();
        String requestMessage = pohoda.createPohodaXml(receipt);

        sk.meldelor.utils.SoapCommunicator soapCommunicator = new sk.meldelor.utils.SoapCommunicator();
        int responseCode = soapCommunicator.https2(Configuration.getApiUrl(context) + "/receipts", requestMessage, EkasaConfiguration.timeout * 1000);
        if (responseCode == 201) {
            error = "";  //uspech
        } else if (responseCode < 200) {
            error = "Error " + responseCode + "\n\n" + soapCommunicator.getErrorMessage();
        } else if (responseCode == 400) {
            error = Utils.stripHtml(soapCommunicator.getData()) + "\n\n" + soapCommunicator.getData();  //Bad request
        } else {
            error = "Http error " + responseCode + "\n\n" + soapCommunicator.getData();
        }

        return error;
    }

    /**
     * Called from onPostExecute with the processed receipt, after printing and mailing and before
     * the dialog is dismissed; a null listener is skipped.
     */
    public interface OnDoneListener {
        void onTaskDone(Receipt receipt);
    }
}
