/*
 * Robolectric tests of the signed EET message that EetXml builds from a receipt. Before each test,
 * the local servers are started, serverHost is pointed at them, and ActivityMain is started once
 * so the default certificate and its password are in the settings. The first test recomputes PKP,
 * BKP, the body digest and the WS-Security signature from the message text and the certificate.
 * The second test checks that a wrong password leaves nothing signed and stops the keystore from
 * loading.
 */
package cz.calnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cz.calnora.eet.babisjevul.ActivityMain;
import cz.calnora.eet.babisjevul.Receipt;
import cz.calnora.eet.babisjevul.ReceiptHelper;
import servers.StandInServers;

/** EET message signing with the app's default certificate, as EetSenderTask builds the message. */
@RunWith(RobolectricTestRunner.class)
public class EetXmlTest {

    private Context context;

    @Before
    public void startApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The port returned by start goes into serverHost, so requests made during the test go to
        // 127.0.0.1.
        int port = StandInServers.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverHost", "http://127.0.0.1:" + port).apply();
        // the first start copies the default certificate into the settings
        Robolectric.buildActivity(ActivityMain.class).setup();
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    /**
     * Builds a receipt with no items: sum 121, number "7", shop "11", device "Q-1". This makes the
     * signed plain text known in advance. The DIC is read from the certificate.
     */
    private EetData eetData(KeyStore ks) throws Exception {
        Receipt receipt = new Receipt();
        receipt.setItems(new ArrayList<>());
        receipt.setSum(121);
        receipt.setNumber("7");
        receipt.setDatetime(1700000000000L);
        receipt.setDic(EetUtil.getDic(ks));
        receipt.setShopId("11");
        receipt.setDeviceId("Q-1");
        return ReceiptHelper.createEetConfig(context, receipt, ks, "true");
    }

    /**
     * Returns group 1 of the first match. DOTALL lets .* span line breaks, and the greedy .* in
     * the body and SignedInfo patterns runs to the last closing tag. A pattern that does not match
     * fails the test with the pattern as the message.
     */
    private static String tag(String xml, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(xml);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    @Test
    public void pkpVerifiesWithCertificateAndBkpIsItsSha1() throws Exception {
        KeyStore ks = ReceiptHelper.loadCertificate(context);
        // The first alias is taken as the signing entry.
        X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        EetData data = eetData(ks);

        EetXml eetXml = new EetXml();
        String msg = eetXml.makeMsg(data);

        // The values inside the message must equal those that EetXml reports after makeMsg.
        String pkp = tag(msg, "<pkp [^>]*>([^<]*)</pkp>");
        String bkp = tag(msg, "<bkp [^>]*>([^<]*)</bkp>");
        assertEquals(eetXml.getPkp(), pkp);
        assertEquals(eetXml.getBkp(), bkp);

        // PKP: SHA256withRSA over dic|provoz|pokladna|cislo|datum|trzba
        String plain = "CZ1212121218|11|Q-1|7|" + EetUtil.getDateUtc(1700000000000L) + "|121.00";
        // The plain text ends with the sum formatted to two decimals, so 121 becomes "121.00".
        byte[] pkpBytes = Base64.decode(pkp, Base64.DEFAULT);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(plain.getBytes("UTF-8"));
        assertTrue("PKP does not verify", verifier.verify(pkpBytes));

        // BKP: SHA-1 of the raw PKP bytes, hex in five groups of 8
        StringBuilder hex = new StringBuilder();
        // b & 0xff stops negative bytes from printing as ffffffxx, so each byte gives exactly two
        // hex digits and the 20-byte digest gives 40.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(pkpBytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        List<String> groups = new ArrayList<>();
        // Cutting the 40 digits at 0, 8, 16, 24 and 32 gives five groups. The message's BKP is
        // compared in lower case.
        for (int i = 0; i < 40; i += 8) {
            groups.add(hex.substring(i, i + 8));
        }
        assertEquals(String.join("-", groups), bkp.toLowerCase());

        // the WS-Security signature covers the body's digest and verifies with the same certificate
        String body = tag(msg, "(<soap:Body .*</soap:Body>)");
        // The digest is taken over the exact body text as it appears in the message, so any
        // whitespace or attribute change between signing and output fails this check.
        String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getBytes("UTF-8")), Base64.NO_WRAP);
        assertEquals(digest, tag(msg, "<ds:DigestValue>([^<]*)</ds:DigestValue>"));
        String signedInfo = tag(msg, "(<ds:SignedInfo .*</ds:SignedInfo>)");
        // The verifier is initialised again for a second verification, this time over the
        // SignedInfo text rather than the body.
        verifier.initVerify(cert.getPublicKey());
        verifier.update(signedInfo.getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(tag(msg, "<ds:SignatureValue>([^<]*)</ds:SignatureValue>"), Base64.DEFAULT)));
        // The uuid_zpravy attribute must carry the same UUID that the EetXml object reports.
        assertTrue(msg.contains("uuid_zpravy=\"" + eetXml.getUuidZpravy() + "\""));
    }

    @Test
    public void wrongPasswordSignsNothing() throws Exception {
        KeyStore ks = ReceiptHelper.loadCertificate(context);
        EetData data = eetData(ks);
        // Only the password in the built config changes; the keystore already loaded is kept.
        data.configFix.cert_pass = "spatne";
        EetXml eetXml = new EetXml();
        try {
            eetXml.makeMsg(data);
            fail("signed with a wrong password");
        } catch (UnrecoverableKeyException expected) {
        }
        // The failed call must leave no PKP set.
        assertNull(eetXml.getPkp());

        // the same wrong password in the settings stops the certificate from loading at all
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("certPassword", "spatne").apply();
        // With certPassword wrong in the settings, loadCertificate ends in an IOException, which
        // is how KeyStore.load reports a bad password.
        try {
            ReceiptHelper.loadCertificate(context);
            fail("certificate loaded with a wrong password");
        } catch (IOException expected) {
        }
    }
}
