/*
 * Background job that resends signed receipts which never got a FIK and resends stored messages
 * that are still pending. onStartJob starts a worker thread that runs the receipt pass and then
 * the message pass, then reports the job as finished. Each pass reads from EetDb and catches its
 * own exceptions, so a failure in the receipt pass still lets the message pass run.
 * processEkasaReceipts is a separate static pass: it collects unsent receipts, sets the Chdu
 * device type from configuration when the device is not yet initialized, and hands each eligible
 * receipt to EetResenderTask.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EetXml;
import cz.calnora.SoapCommunicator;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import sk.meldelor.ekasa.chdu.Chdu;

public class JobServiceEet extends JobService {
    private static final String TAG = "JobServiceEet";

    /**
     * The keystore is loaded once per pass, and both the test-mode flag and the DIC come from it.
     * A failure before the loop, such as a certificate that won't load, ends the whole pass
     * through the outer catch.
     */
    private void processEetReceipts()
    {
        Log.d(TAG,"Zacina kontrola neodeslanych uctenek...");
        try
        {
            KeyStore keyStore = ReceiptHelper.loadCertificate(this);
            boolean isTestModeOnline = EetUtil.isTestCertificate(keyStore);
            String dic = EetUtil.getDic(keyStore);

            EetDb db = new EetDb();
            List<Receipt> result = new ArrayList<>();
            db.getReceiptsByType(this,result,false);

            for (Receipt rt:result)
            {
                // 86400000 ms is one day, so the resend window is 10 days in simplified mode and 5
                // days otherwise. For example, a receipt at time T in normal mode expires at T +
                // 432000000 ms. The largest product, 864000000, still fits in an int before it
                // widens to long.
                long expirationDay = 86400000 * (rt.isSimplifiedMode()?10:5);
                long expirationTime = rt.getDatetime() + expirationDay;
                // Only receipts that have a BKP but no FIK are resent. Receipts without a BKP are
                // skipped entirely.
                if ((rt.getBkp()!=null) && (!rt.getBkp().isEmpty()) && ((rt.getFik()==null) || (rt.getFik().isEmpty()))) {
                    // Receipts past the window are skipped silently and stay in the database
                    // unchanged.
                    if (expirationTime >= System.currentTimeMillis()) {
                        // The DIC from the certificate replaces the receipt's value, and the items
                        // of type 0 are loaded before the message is built.
                        rt.setDic(dic);
                        rt.setItems(db.getItemsByTypeAndParentId(this, 0, rt.getId()));
                        EetData data = ReceiptHelper.createEetConfig(this, rt, keyStore, "false");
                        EetXml xml = new EetXml();
                        String msg = xml.makeMsg(data);
                        // This inner try keeps a network or parse failure on one receipt from
                        // stopping the loop. The receipt is simply tried again on the next run.
                        try {
                            String url = Configuration.getServerUrl(this, EetUtil.getUrl(isTestModeOnline));
                            String answer = new SoapCommunicator().https(url, msg,15);
                            xml.processResponse(answer);
                            String fik = xml.getFik();
                            // The receipt is updated only when the response carries a FIK, and the
                            // BKP from the response is stored with it. Otherwise the server's
                            // error code and text are logged and the receipt stays pending.
                            if (fik != null)
                            {
                                rt.setBkp(xml.getBkp());
                                rt.setFik(fik);
                                db.updateReceipt(this,rt);
                            }
                            else
                            {
                                Log.d(TAG,"EET server hlásí chybu " + xml.getChybaKod() + ":\n" + xml.getChybaText());
                            }
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG,"Nastala chyba při odesílání dat:\n" + e.getLocalizedMessage());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG,"Nastala chyba:\n" + e.getLocalizedMessage());
        }

        Log.d(TAG,"Kontrola neodeslanych uctenek konci.");
    }

    /**
     * Static, so it can run with any Context. The Chdu device is touched only when at least one
     * unsent receipt exists.
     */
    public static void processEkasaReceipts(Context context)
    {
        Log.d(TAG,"Zacina kontrola neodeslanych uctenek...");
        try
        {
            EetDb db = new EetDb();
            List<Receipt> result = new ArrayList<>();
            db.getReceiptsNotSent(context, result);

            if (result.size() > 0)
            {
                // pokud zarizeni CHDU jeste neni inicializovane, nastavi se jeho typ podle konfigurace
                Chdu chdu = Chdu.getInstance();
                if (!chdu.isInitialized())
                {
                    String chduDeviceId = Configuration.getChduDeviceId(context);
                    // A device id outside the two known values returns early, so no receipt is
                    // sent in that run. A null id would throw in the string switch and end the
                    // pass through the outer catch.
                    switch (chduDeviceId)
                    {
                        case "Swissbit":
                            chdu.setChduType(1, context);
                            break;
                        case "Internal":
                            chdu.setChduType(9, context);
                            break;
                        default:
                            Log.d(TAG,"Automatická kontrola neodeslanych účtenek bez spuštěné aplikace předčasně končí, zatím je podporovaná jen pro WORM Swissbit.");
                            return;
                    }
                }
            }

            for (Receipt rt:result)
            {
                // Only receipts without a receipt id that were sent fewer than 3 times are
                // retried. For example, a sendingCount of 2 is retried and 3 is skipped. The
                // counter is not changed here.
                if ((rt.getReceiptId() == null)&&(rt.getSendingCount() < 3)) // max tri opakovani
                {
                    try
                    {
                        rt.setItems(db.getItemsByTypeAndParentId(context,0,rt.getId()));
                        EetResenderTask.resendEkasaReceipt(context,rt,null);
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG,"Nastala chyba při odesílání dat:\n" + e.getLocalizedMessage());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG,"Nastala chyba:\n" + e.getLocalizedMessage());
        }

        Log.d(TAG,"Kontrola neodeslanych uctenek konci.");
    }


    /**
     * Only messages whose source contains "@" are resent. The GmailHelper is created only when
     * there is something to send, and any exception ends the whole pass.
     */
    private void processMessages()
    {
        Log.d(TAG,"Zacina kontrola neodeslanych zprav...");
        try
        {
            EetDb db = new EetDb();
            List<Message> result = db.getMessages(this);
            if (result.size() > 0)
            {
                GmailHelper gmail = new GmailHelper(this);
                for (Message m : result)
                {
                    if (m.source.contains("@"))
                    {
                        gmail.resendMessage(m);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG,"Nastala chyba:\n" + e.getLocalizedMessage());
        }
        Log.d(TAG,"Kontrola neodeslanych zprav konci.");
    }


    /**
     * Returning true tells the dispatcher that work continues on the thread. jobFinished(params,
     * false) then ends the job without asking for a reschedule. The final log line prints as soon
     * as the thread starts, not when the work is done.
     */
    @Override
    public boolean onStartJob(final JobParameters params)
    {
        Log.d(TAG,"Zacina...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                processEetReceipts();
                processMessages();
                jobFinished(params, false);
            }
        }).start();

        Log.d(TAG,"Konci.");
        return true;
    }


    /**
     * Returning false means a stopped job is not rescheduled. The worker thread is not interrupted
     * here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
