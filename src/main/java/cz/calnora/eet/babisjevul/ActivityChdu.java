/*
 * Tool screen for a data storage unit reached through Chdu.getInstance(). Each button starts an
 * anonymous TaskChdu whose doInBackground calls one ChduExportUtils routine and returns a message
 * with the count that routine reports. Exports go to a new timestamped folder under external
 * storage, except export11, which empties and reuses one fixed folder. Two searches pass the task
 * to processEntriesDescending and override onFile to pick values out of stored files, saving them
 * to default shared preferences. Write permission for storage is requested on creation, and
 * DeviceTc is closed on every pause.
 */
package cz.calnora.eet.babisjevul;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cz.calnora.DeviceTc;
import cz.calnora.DialogFragmentOk;
import cz.calnora.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import sk.meldelor.ekasa.ChduExportUtils;
import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import sk.meldelor.ekasa.datamessages.AuthData;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.utils.FileUtils;

public class ActivityChdu extends AppCompatActivity implements View.OnClickListener {
    /**
     * The folder name is fixed, so every export11 run writes to the same place.
     */
    private String getDir() {
        return Environment.getExternalStorageDirectory().toString() + "/CHDU";
    }

    /**
     * The folder name comes from the current date and time, so each export gets a fresh folder and
     * earlier ones are kept.
     */
    private String getDirWithTimestamp() {
        return Environment.getExternalStorageDirectory().toString() + "/CHDU_" + FileUtils.getDatetimeAsFilename();
    }

    private void exportNotSent() {
        // The string doInBackground returns is the task's result text; the methods below follow
        // the same pattern.
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                ChduExportUtils cdeu = new ChduExportUtils();
                String dirname = getDirWithTimestamp();
                int filesCount = cdeu.exportNotSentAsXml(dirname, this);
                return "Bylo uloženo " + filesCount + " neodeslaných zpráv do " + dirname;
            }
        };

        task.execute();
    }

    private void exportSentAndReceived() {
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                ChduExportUtils cdeu = new ChduExportUtils();
                String dirname = getDirWithTimestamp();
                int filesCount = cdeu.exportSentAndReceivedAsXml(dirname, this);
                return "Bylo uloženo " + filesCount + " odeslaných a přijatých zpráv do " + dirname;
            }
        };

        task.execute();
    }

    private void exportPrn() {
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                ChduExportUtils cdeu = new ChduExportUtils();
                String dirname = getDirWithTimestamp();
                int filesCount = cdeu.exportPrnAsText(dirname, this);
                return "Bylo uloženo " + filesCount + " tiskových dat do " + dirname;
            }
        };

        task.execute();
    }

    private void printNotSent() {
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                // printNotSent needs the identity file name from Configuration, along with the
                // task.
                String xmlIdentity = Configuration.getChduIdentityFileName(ActivityChdu.this);
                ChduExportUtils cdeu = new ChduExportUtils();
                int filesCount = cdeu.printNotSent(xmlIdentity, this);
                return "Bylo nalezeno a vytisknuto " + filesCount + " neodeslaných dokladů.";
            }
        };

        task.execute();
    }

    private void export11() {
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                String dirname = getDir();
                // Old files are deleted first because the folder name never changes; otherwise
                // files left from an earlier run would mix with the new ones.
                FileUtils.deleteAllFiles(dirname);
                ChduExportUtils cdeu = new ChduExportUtils();
                int filesCount = cdeu.export11(dirname, this);
                return "Bylo uloženo " + filesCount + " souborů do " + dirname;
            }
        };

        task.execute();
    }

    private void exportAll() {
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                ChduExportUtils cdeu = new ChduExportUtils();
                String dirname = getDirWithTimestamp();
                int filesCount = cdeu.exportAll(dirname, this);
                return "Bylo uloženo " + filesCount + " souborů do " + dirname;
            }
        };

        task.execute();
    }

    private void findLastReceipt() {
        TaskChdu task = new TaskChdu(this) {
            // These fields live in the task so that onFile and doInBackground share them. Null and
            // 0 mean nothing has been found yet.
            String receiptNumber;
            long lastReceiptDate;

            @Override
            public boolean onFile(ChduFileInfo fileInfo) throws IOException, XmlPullParserException {
                // file types 1 and 2 hold data messages
                if((fileInfo.type == 1 || fileInfo.type == 2)) {
                    // The file is read by its position turned into a string, and its bytes are
                    // decoded with the default charset.
                    String messageXml = new String(Chdu.getInstance().readFile(fileInfo.pos + ""));
                    DataMessage msg = new DataMessage(messageXml);

                    // Only a message whose sending count is "1" is taken; other messages are
                    // skipped.
                    if("1".equals(msg.getSendingCount())) {
                        receiptNumber = msg.getReceiptNumber();
                        lastReceiptDate = MessageUtils.getNormalizedDatetimeAsLong(msg.getCreateDate());
                        // The next number is one more than the one found, e.g. "41" stores "42" as
                        // nextReceiptNumber, so the receipt number must parse as an int. The
                        // message's create date is stored as lastReceiptNumberReset.
                        String newReceiptNumber = String.valueOf(Integer.valueOf(receiptNumber) + 1);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nextReceiptNumber", newReceiptNumber).apply();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastReceiptNumberReset", lastReceiptDate).apply();
                    }
                }

                // Returns false once a number and a nonzero date are both held, and true while
                // still searching.
                if(receiptNumber != null && lastReceiptDate != 0) {
                    return false;
                }

                return true;
            }

            @Override
            protected String doInBackground(String... arg0) {
                ChduExportUtils cdeu = new ChduExportUtils();
                int filesCount = cdeu.processEntriesDescending(this);
                // Anything still unknown shows as "?" in the summary.
                return "Bylo prohledáno " + filesCount + " souborů.\n\n" +
                        "Číslo poslední účtenky: " + (receiptNumber == null ? "?" : receiptNumber) + "\n" +
                        "Datum: " + (lastReceiptDate > 0 ? Utils.getDatetimeAsString(lastReceiptDate) : "?");
            }
        };

        task.execute();
    }

    private void synchronizeMessages() {
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                ChduExportUtils cdeu = new ChduExportUtils();
                int filesCount = cdeu.synchronizeMessages(this);
                return "Bylo zkontrolováno nebo aktualizovánoo " + filesCount + " dokladů.";
            }
        };

        task.execute();
    }

    private void findAI() {
        TaskChdu task = new TaskChdu(this) {
            String identityXml;
            String authXml;

            @Override
            public boolean onFile(ChduFileInfo fileInfo) {
                // file type 5 holds identity data
                if(fileInfo.type == 5 && identityXml == null) {
                    try {
                        identityXml = new String(Chdu.getInstance().readFile(fileInfo.pos + ""));
                        IdentityData identityData = new IdentityData(identityXml);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xmlIdentity", identityXml).apply();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("identityChduFile", fileInfo.pos + "").apply();
                        // isTaxable is true exactly when the identity data has a non-null IcDph.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTaxable", identityData.getIcDph() != null).apply();
                    } catch(Exception e) {
                        identityXml = null;
                    }
                }

                // file type 4 holds authentication data
                if(fileInfo.type == 4 && authXml == null) {
                    try {
                        authXml = new String(Chdu.getInstance().readFile(fileInfo.pos + ""));
                        // An AuthData is built here, so an XML that fails to parse clears authXml
                        // in the catch and nothing is saved.
                        AuthData data = new AuthData(authXml, null);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("xmlAuth", authXml).apply();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("authChduFile", fileInfo.pos + "").apply();
                    } catch(Exception e) {
                        authXml = null;
                    }
                }

                // Keeps searching until both the identity XML and the auth XML are held.
                if(identityXml == null || authXml == null) {
                    return true;
                }

                return false;
            }

            @Override
            protected String doInBackground(String... arg0) {
                ChduExportUtils cdeu = new ChduExportUtils();
                int filesCount = cdeu.processEntriesDescending(this);
                return "Bylo prohledáno " + filesCount + " souborů.\n\n" +
                        "Identifikační údaje: " + (identityXml != null ? "OK" : "-") + "\n" +
                        "Autentifikační údaje: " + (authXml != null ? "OK" : "-");
            }
        };

        task.execute();
    }

    private void doWriteTest(final int count) {
        TaskChdu task = new TaskChdu(this) {
            @Override
            protected String doInBackground(String... arg0) {
                // Fills 500 bytes with the index cast to byte, which wraps every 256, e.g. index
                // 300 holds 44.
                byte[] testData = new byte[500];
                for(int i = 0; i<testData.length; i++) testData[i] = (byte)i;

                Chdu chdu = Chdu.getInstance();

                int filesCount = 0;

                // Progress reads "i/count", e.g. "3/10". A write that fails is printed and not
                // counted, so filesCount can end below count.
                for(int i = 0; i<count; i++) {
                    String message = (i + 1) + "/" + count;
                    publishProgress(message);
                    try {
                        chdu.writeFile((byte) 0, testData);
                        filesCount++;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                return "Written " + filesCount + " records of size " + testData.length + " bytes";
            }
        };

        task.execute();
    }


    private void writeTest() {
        final String[] items = {"10", "100", "200", "500", "1000", "2000", "5000", "10000"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select count of write cycles");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chosen label is parsed back into the cycle count, e.g. item 2 gives 200.
                int count = Integer.valueOf(items[item]);
                doWriteTest(count);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Zde ukazeme nekolik informaci o CHDU a systemove informace (verze CHDU, atd.).
     */
    private void showInfo() {
        Chdu chdu = Chdu.getInstance();

        // Each of these three values gets " (ERROR)" appended in the message when it is -1.
        int usedRecords = chdu.getRecordsCount(); // pocet pouzitych zaznamu
        int serialNumber = chdu.getSerialNumber(); // sériové cislo
        int version = chdu.getVersion(); // verze CHDU

        String swid;
        try {
            swid = MessageCreator.createSwid();
        } catch(Exception e) {
            e.printStackTrace();
            swid = "(ERROR)";
        }

        // Indexed by getChduType, which must return 0 to 9, since any other value throws. Types 2
        // to 8 show as an empty name.
        String[] chduTypes = {"Elio eBox", "WORM Swissbit", "", "", "", "", "", "", "", "Internal"};

        String msg =
                "<small><small><font color=#BDBDBD>" + "Used records" + "</font></small></small><br/>\n" + usedRecords + (usedRecords == -1 ? " (ERROR)" : "") + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "Serial number" + "</font></small></small><br/>\n" + serialNumber + " (" + String.format("%08X", serialNumber) + ")" + (serialNumber == -1 ? " (ERROR)" : "") + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "CHDÚ type" + "</font></small></small><br/>\n" + chduTypes[Chdu.getInstance().getChduType()] + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "Version" + "</font></small></small><br/>\n" + version + " (" + String.format("%02X", version) + ")" + (version == -1 ? " (ERROR)" : "") + "<br/>\n" +

                        "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "Company name" + "</font></small></small><br/>\n" + "Sample Vendor, s.r.o." + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "PPEKK name" + "</font></small></small><br/>\n" + "ELIO Kasa A" + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "CHDÚ name" + "</font></small></small><br/>\n" + "ELIO eBox Swissbit" + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "PPEKK version" + "</font></small></small><br/>\n" + "2.00.00" + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "CHDÚ version" + "</font></small></small><br/>\n" + "V1.01 F6" + "<br/>\n" +
                        "<small><small><font color=#BDBDBD>" + "SW ID" + "</font></small></small><br/>\n" + swid;

        // The message is HTML markup and the dialog gets no title.
        DialogFragmentOk.newInstance(null, msg).show(getFragmentManager(), "dialogOk");
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_exportNotSent:
                exportNotSent();
                break;
            case R.id.button_exportSentAndReceived:
                exportSentAndReceived();
                break;
            case R.id.button_exportPrn:
                exportPrn();
                break;
            case R.id.button_printNotSent:
                printNotSent();
                break;
            case R.id.button_export11:
                export11();
                break;
            case R.id.button_synchronize:
                synchronizeMessages();
                break;
            case R.id.button_findAI:
                findAI();
                break;
            case R.id.button_findLastReceipt:
                findLastReceipt();
                break;
            case R.id.button_info:
                showInfo();
                break;
            case R.id.button_testWrite:
                writeTest();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chdu);

        findViewById(R.id.button_exportNotSent).setOnClickListener(this);
        findViewById(R.id.button_exportSentAndReceived).setOnClickListener(this);
        findViewById(R.id.button_exportPrn).setOnClickListener(this);
        findViewById(R.id.button_printNotSent).setOnClickListener(this);
        findViewById(R.id.button_export11).setOnClickListener(this);
        findViewById(R.id.button_synchronize).setOnClickListener(this);
        findViewById(R.id.button_findAI).setOnClickListener(this);
        findViewById(R.id.button_findLastReceipt).setOnClickListener(this);
        findViewById(R.id.button_info).setOnClickListener(this);
        findViewById(R.id.button_testWrite).setOnClickListener(this);

        // The exports write under external storage, which needs this permission.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the DeviceTc instance every time the activity pauses.
        DeviceTc.getInstance().close(this);
    }
}
