package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import servers.StandInServers;
import sk.meldelor.ekasa.chdu.Chdu;

/**
 * Talking to the fiscal and licence servers: EET registration of a sale from the selling screen,
 * the server's refusal, a sale made offline and sent later by JobServiceEet, and the licence refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class EetRegistrationTest {

    /**
     * Default shared preferences of the test application; tests change app settings such as
     * deviceId, serverHost or the mail options by writing here before the screen they test starts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Runs after each test, failed ones too, so a server started by one test is stopped before the
     * next one begins.
     */
    @After
    public void stopServers() {
        StandInServers.stop();
        // the CHDU is one for the whole run: back to the default type for the tests that follow
        Chdu.getInstance().setChduType(Chdu.CHDU_TYPE_EBOX, context);
    }

    @Test
    public void paidSaleIsRegisteredAndItsFikStored() throws Exception {
        TestServers.up(context);

        sell();

        Receipt receipt = new EetDb().getLastReceipt(context);
        List<String> issued = StandInServers.issued();
        assertFalse(issued.isEmpty());
        assertEquals(issued.get(issued.size() - 1), receipt.getFik());
        assertEquals(35.0, receipt.getSum(), 0.001);
    }

    /** The user cleared "ID pokladny" in the settings: the server refuses the sale with eet:Chyba. */
    @Test
    public void refusedSaleStaysUnsentAndTheErrorIsShown() throws Exception {
        TestServers.up(context);
        prefs.edit().putString("deviceId", "").apply();
        // Counted before the sale, so the check below shows that the refused sale got no new code.
        int issuedBefore = StandInServers.issued().size();

        sell();

        Receipt receipt = new EetDb().getLastReceipt(context);
        // The receipt is stored without a FIK, but it still has a BKP.
        assertTrue(receipt.getFik() == null || receipt.getFik().isEmpty());
        assertFalse(receipt.getBkp().isEmpty());
        assertEquals(issuedBefore, StandInServers.issued().size());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("EET server hlásí chybu 3:\nChybí údaj Data@id_pokl"));
    }

    @Test
    public void saleMadeOfflineIsSentLaterByJobService() throws Exception {
        // Binding port 0 lets the system choose a free port, and the socket is closed again at
        // once, so nothing listens there and the sale fails as it would offline.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putString("serverHost", "http://127.0.0.1:" + closedPort).apply();

        sell();

        final EetDb db = new EetDb();
        Receipt unsent = db.getLastReceipt(context);
        assertTrue(unsent.getFik() == null || unsent.getFik().isEmpty());
        assertFalse(unsent.getBkp().isEmpty());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Nastala chyba při odesílání účtenky:\n"));

        // The servers are back before the job starts, so its retry can succeed; the receipt's id
        // is kept so the same row can be read again once it changes.
        TestServers.up(context);
        final long id = unsent.getId();
        final JobServiceEet job = Robolectric.buildService(JobServiceEet.class, new Intent(context, JobServiceEet.class)).create().startCommand(0, 1).get();
        // the job runs on while the receipt is being sent, and ends itself when done
        assertFalse(shadowOf(job).isStoppedBySelf());
        // Two waits in order: first the stored receipt gets its FIK, then the job must have
        // stopped itself. The assert after them ties that FIK to the last issued code.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String fik = db.getReceiptById(context, id).getFik();
                return fik != null && !fik.isEmpty();
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(job).isStoppedBySelf();
            }
        });

        List<String> issued = StandInServers.issued();
        assertEquals(issued.get(issued.size() - 1), db.getReceiptById(context, id).getFik());
    }

    @Test
    public void registeredSaleIsMailedAndAMailQueuedOfflineIsSentLaterByJobService() throws Exception {
        TestServers.up(context);
        TestServers.signInToGmail(context, "pokladna@gmail.com");
        // Turns on sending each receipt by mail and sets the address it goes to.
        prefs.edit().putBoolean("gmailReceiptsSave", true).putString("gmailReceiptsTo", "ucetni@example.cz").apply();

        sell();
        final Receipt receipt = new EetDb().getLastReceipt(context);
        // The recipient must get one mail and the signed-in account two; the first of the
        // account's mails must be identical to the recipient's.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestServers.mails("ucetni@example.cz").size() == 1 && TestServers.mails("pokladna@gmail.com").size() == 2;
            }
        });
        String mail = TestServers.mails("ucetni@example.cz").get(0);
        // The mail starts with the receipt's number, and the row's name is padded to a column
        // before the price 35.00.
        assertTrue(mail, mail.startsWith("Účtenka " + receipt.getNumber() + " / ") && mail.contains("Káva                       35.00"));
        assertEquals(mail, TestServers.mails("pokladna@gmail.com").get(0));

        // Gmail can't be reached: both mails wait in the database until the job sends them
        StandInServers.stop();
        // A second sale while mail is unreachable; both of its mails must wait in EetDb's message
        // table, which the job must later empty.
        sell();
        final EetDb db = new EetDb();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.getMessages(context).size() == 2;
            }
        });
        TestServers.up(context);
        // The service object is not kept here; an empty message table is what shows that the job
        // sent the mails.
        Robolectric.buildService(JobServiceEet.class, new Intent(context, JobServiceEet.class)).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.getMessages(context).isEmpty();
            }
        });
        // The recipient's first mail must now carry the number of the newest receipt, the one sold
        // while mail was down.
        mail = TestServers.mails("ucetni@example.cz").get(0);
        assertTrue(mail, mail.startsWith("Účtenka " + db.getLastReceipt(context).getNumber() + " / ") && mail.contains("Káva"));
        assertEquals(2, TestServers.mails("pokladna@gmail.com").size());
    }

    /** Licence check on start (as set in the settings): both licence servers refuse, nothing is unlocked. */
    @Test
    public void refusedLicencesAreStoredAndUnlockNothing() throws Exception {
        TestServers.up(context);
        // A folder with WORMINFO.DAT in the first external files dir stands for the card; both
        // mkdirs and createNewFile must succeed.
        File card = new File(context.getExternalFilesDirs(null)[0], "worm");
        assertTrue(card.mkdirs() && new File(card, "WORMINFO.DAT").createNewFile());
        // With licenseAutoCheck on, starting ActivityMain below is what sets off the licence
        // check.
        prefs.edit().putBoolean("licenseAutoCheck", true).putString("chduDeviceId", "Swissbit")
                .putString("xmlIdentity", "<Identity><Dic>2020202020</Dic><Ico>12345678</Ico>"
                        + "<CorporateBodyFullName>Firma s.r.o.</CorporateBodyFullName>"
                        + "<CashRegisterCode>88812345678900001</CashRegisterCode></Identity>").apply();

        final ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both answers are stored even though they are refusals; the test waits until both
                // keys exist.
                return prefs.contains("license") && prefs.contains("ekasaLicense");
            }
        });

        // The stored JSON holds premiumTo 0 and licenseLevel 0, and DataHelper then allows neither
        // premium features nor CHDU use.
        assertTrue(prefs.getString("license", "").contains("\"premiumTo\":0"));
        assertTrue(prefs.getString("ekasaLicense", "").contains("\"licenseLevel\":0"));
        assertFalse(DataHelper.isPremiumAllowed(activity));
        assertFalse(DataHelper.isChduLicensed(activity));
    }

    /** Types one row (Káva, 35 Kč) on the selling screen, pays and waits until the sending task is done. */
    private ActivityMain sell() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_itemName)).setText("Káva");
        ((EditText) activity.findViewById(R.id.editText_itemPrice)).setText("35");
        assertTrue(activity.findViewById(R.id.button_done).isEnabled());
        activity.findViewById(R.id.button_done).performClick();
        // Runs the work the click posted, so the sending task has shown its progress dialog before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        // The closing of the dialog marks the end of the task, whether it sent or failed; each
        // test reads its results only after this.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        return activity;
    }

    /**
     * Calls the condition until it is true, for at most 30 seconds, running the main looper and
     * sleeping 50 ms between calls. If the condition first holds on its third call, the looper
     * runs three times: twice in the loop and once after it. That last run lets callbacks queued
     * by the step that made the condition true finish before the caller asserts.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
