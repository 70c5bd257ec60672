/*
 * Opens the About screen the way a user does, through the main screen's menu item. It checks the
 * started intent and builds ActivityAbout from it. The tests then check three things: the shown
 * version and privacy text; that a sent opinion reaches the local opinions endpoint with its text
 * and an id; and that the typed text and the id are kept in the preferences file "nazor.xml" when
 * the screen pauses.
 */
package cz.calnora.eet.babisjevul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.StandInServers;

/** The About screen opened from the main screen's menu: version and "send opinion". */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    private ActivityController<ActivityAbout> controller;
    private ActivityAbout about;

    @Before
    public void openFromMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The servers are up before ActivityMain is built, and after each test they are stopped
        // through StandInServers.stop.
        TestServers.up(context);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // Robolectric records the intent instead of starting the activity, so the test builds
        // ActivityAbout from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityAbout.class, intent).setup();
        about = controller.get();
    }

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    @Test
    public void showsVersionAndPrivacyText() {
        TextView version = about.findViewById(R.id.textView_version);
        assertEquals("Verze 2.12.08", version.getText().toString());
        TextView privacy = about.findViewById(R.id.textView_privacy);
        // The expected text is the string resource rendered through Html.fromHtml, so markup is
        // not compared. The next line rules out an empty resource.
        assertEquals(android.text.Html.fromHtml(about.getString(R.string.privacy_text)).toString(), privacy.getText().toString());
        assertFalse(privacy.getText().toString().isEmpty());
    }

    @Test
    public void sendOpinionReachesTheEndpointAndKeepsTheText() throws Exception {
        // Counting before the click lets the test pick out its own opinion even if earlier ones
        // were recorded.
        int count = StandInServers.opinions().size();
        ((EditText) about.findViewById(R.id.editText_opinion)).setText("Skvělá pokladna");
        about.findViewById(R.id.button_sendOpinion).performClick();

        // Sending has not finished when performClick returns, so the test polls every 50 ms, for
        // up to 10 seconds, until the count grows.
        long end = System.currentTimeMillis() + 10000;
        while (StandInServers.opinions().size() == count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(count + 1, StandInServers.opinions().size());
        JSONObject sent = new JSONObject(StandInServers.opinions().get(count));
        assertEquals("Skvělá pokladna", sent.getString("text"));
        // The id is checked only for its length of 16 characters.
        assertEquals(16, sent.getString("id").length());

        // the opinion and the sender's id stay for the next visit
        controller.pause();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Skvělá pokladna", context.getSharedPreferences("nazor.xml", 0).getString("text", ""));
        assertEquals(sent.getString("id"), context.getSharedPreferences("nazor.xml", 0).getString("id", ""));
    }

    @Test
    public void opinionTypedButNotSentIsKeptForTheNextVisit() {
        ((EditText) about.findViewById(R.id.editText_opinion)).setText("Rozepsaný názor");
        // Saving on pause does not depend on sending: unsent text is stored too.
        controller.pause();
        assertEquals("Rozepsaný názor", RuntimeEnvironment.getApplication().getSharedPreferences("nazor.xml", 0).getString("text", ""));
    }
}
