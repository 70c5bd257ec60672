/*
 * Opens ActivityCalculator from the main screen's menu with isTaxable set, then drives it by
 * clicking buttons and idling the main looper after each click so posted work runs. The first test
 * types 123, books it on the first user button and pays cash through the payment dialog. It then
 * waits until the stored receipt carries a FIK issued by the local server. The second test renames
 * a user button and checks that the name and VAT survive a new activity. The third checks that a
 * user button with nothing typed adds nothing.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import servers.StandInServers;

/** The calculator opened from the main screen's menu: sell through a user button, edit a user button. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCalculatorTest {

    private Context context;
    private Intent intent;
    private ActivityCalculator calculator;

    @Before
    public void openFromMainScreen() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestServers.up(context);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_calculator);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCalculator.class.getName(), intent.getComponent().getClassName());
        // a VAT payer: the buttons show their VAT rates
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isTaxable", true).apply();
        calculator = Robolectric.buildActivity(ActivityCalculator.class, intent).setup().get();
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    private void click(int id) {
        calculator.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, such as display updates and showing
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Receipt> receipts() {
        List<Receipt> receipts = new ArrayList<>();
        // Reads the stored receipts with their items over the whole time range from 0 to
        // Long.MAX_VALUE.
        new EetDb().getReceiptsWithItems(context, receipts, null, 0L, Long.MAX_VALUE, null);
        return receipts;
    }

    @Test
    public void typedAmountOnUserButtonPaidInCashIsRegisteredWithFik() throws Exception {
        // with confirmation on, PAY opens the payment dialog with its Cash button
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirm", true).apply();
        click(R.id.button_1);
        click(R.id.button_2);
        click(R.id.button_3);
        assertEquals("123", ((TextView) calculator.findViewById(R.id.textView_amount)).getText().toString());
        // The user button takes the typed 123 as an item and resets the display to "0", which
        // enables PAY.
        click(R.id.button_user0);
        assertEquals("0", ((TextView) calculator.findViewById(R.id.textView_amount)).getText().toString());
        assertTrue(calculator.findViewById(R.id.button_pay).isEnabled());

        click(R.id.button_pay);
        android.support.v4.app.DialogFragment payment = (android.support.v4.app.DialogFragment)
                calculator.getSupportFragmentManager().findFragmentByTag("dialogPayment");
        assertNotNull(payment);
        payment.getDialog().findViewById(R.id.button_cash).performClick();

        // The receipt is stored and sent after the click returns. The loop therefore polls for up
        // to 20 seconds, idling the main looper each time, until the first receipt exists and has
        // a non-empty FIK.
        long end = System.currentTimeMillis() + 20000;
        while ((receipts().isEmpty() || android.text.TextUtils.isEmpty(receipts().get(0).getFik())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Receipt> receipts = receipts();
        assertEquals(1, receipts.size());
        Receipt receipt = receipts.get(0);
        // The FIK must be the last one that the local server issued.
        assertEquals(StandInServers.issued().get(StandInServers.issued().size() - 1), receipt.getFik());
        assertEquals(123.0, receipt.getSum(), 0.001);
        assertEquals(1, receipt.getItems().size());
        Item item = receipt.getItems().get(0);
        // The first user button gives "Nealko" at 15 % VAT. Only price × amount is compared, so 1
        // × 123 and 123 × 1 both pass.
        assertEquals("Nealko", item.name);
        assertEquals(15.0, item.vat, 0.001);
        assertEquals(123.0, item.price * item.amount, 0.001);
        // the calculator starts a new receipt
        assertEquals("", ((TextView) calculator.findViewById(R.id.textView_items)).getText().toString());
        assertFalse(calculator.findViewById(R.id.button_pay).isEnabled());
    }

    @Test
    public void editedUserButtonKeepsNameAndVatAfterRestart() {
        // A long click opens the edit dialog in the framework fragment manager, unlike the payment
        // dialog. The second button starts labelled "Alko".
        assertTrue(calculator.findViewById(R.id.button_user1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment edit = (DialogFragment) calculator.getFragmentManager().findFragmentByTag("dialogEditButton");
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        assertEquals("Alko", ((EditText) dialog.findViewById(R.id.editText_label)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editText_label)).setText("Pivo");
        ((EditText) dialog.findViewById(R.id.editText_vat)).setText("10");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button text is the label, a line break, then the VAT rate followed by " %".
        assertEquals("Pivo\n10 %", ((Button) calculator.findViewById(R.id.button_user1)).getText().toString());

        // A new activity from the same intent must read the edited button back, which shows the
        // change was stored and not only displayed.
        ActivityCalculator restarted = Robolectric.buildActivity(ActivityCalculator.class, intent).setup().get();
        assertEquals("Pivo\n10 %", ((Button) restarted.findViewById(R.id.button_user1)).getText().toString());
        calculator = restarted;
        click(R.id.button_5);
        click(R.id.button_user1);
        // Typing 5 and pressing the renamed button adds an item line that starts with "Pivo   5".
        assertTrue(((TextView) calculator.findViewById(R.id.textView_items)).getText().toString().startsWith("Pivo   5"));
    }

    @Test
    public void userButtonWithNothingTypedAddsNoItem() {
        // With no amount typed, the user button adds no item, so PAY stays disabled.
        click(R.id.button_user0);
        assertEquals("", ((TextView) calculator.findViewById(R.id.textView_items)).getText().toString());
        assertFalse(calculator.findViewById(R.id.button_pay).isEnabled());
    }
}
