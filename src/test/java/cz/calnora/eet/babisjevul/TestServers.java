package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import android.support.v4.content.FileProvider;

import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cz.calnora.Utils;
import servers.GmailStandIn;
import servers.StandInServers;

/** Tests' helper: the stand-in servers on loopback, with the app's "serverHost" setting pointed at them. */
final class TestServers {

    private TestServers() {
    }

    static int up(Context context) throws Exception {
        // FileProvider keeps its roots in a static cache: drop the storage folder of an earlier test
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        int port = StandInServers.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverHost", "http://127.0.0.1:" + port).apply();
        return port;
    }

    /** A Google account on the device, signed in by the app's own request (Export to Gmail's first tap). */
    static void signInToGmail(Context context, String account) {
        shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
        assertFalse(Utils.checkGmailPermissions(Robolectric.buildActivity(ActivitySettings.class).setup().get(), 13));
    }

    /** The mails in the user's mailbox on the Gmail stand-in, newest first: subject, a blank line, text. */
    static List<String> mails(String user) {
        List<String> mails = new ArrayList<>();
        for (com.google.api.services.gmail.model.Message message : GmailStandIn.mailbox(user)) {
            MessagePart payload = message.getPayload();
            String data = payload.getBody().getData();
            mails.add(header(message, "Subject") + "\n\n" + (data == null ? "" : new String(payload.getBody().decodeData(), StandardCharsets.UTF_8)));
        }
        return mails;
    }

    static String header(com.google.api.services.gmail.model.Message message, String name) {
        for (MessagePartHeader header : message.getPayload().getHeaders()) {
            if (header.getName().equals(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
