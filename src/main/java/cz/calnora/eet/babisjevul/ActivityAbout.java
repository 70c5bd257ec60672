/*
 * Shows an about screen with a text box for the user's opinion, which is kept in a private
 * preferences file between visits together with a random id. Sending posts the text and id as JSON
 * on a worker thread and then opens a web page. A second button opens the manual page.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.calnora.SoapCommunicator;
import cz.calnora.Utils;

import org.json.JSONObject;

public class ActivityAbout extends AppCompatActivity implements View.OnClickListener {
    private static final String FNAME_OPINION = "nazor.xml";
    private static final String URL_CALNORA_EET = "http://vendor.example/eet";
    private static final String URL_CALNORA_OPINION = "http://vendor.example/eet/babisje.php";
    private static final String URL_CALNORA_MANUAL = "http://vendor.example/eet/manual.php";

    private EditText editText;
    private String opinion;
    private String id;

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_sendOpinion:
                sendOpinion();
                break;
            case R.id.button_showManual:
                Utils.startWWW(this, URL_CALNORA_MANUAL);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Mode 0 is the private mode, and the text defaults to empty on the first visit.
        opinion = getSharedPreferences(FNAME_OPINION, 0).getString("text", "");

        id = getSharedPreferences(FNAME_OPINION, 0).getString("id", null);
        // A new id is made from two random values as 8-digit uppercase hex, e.g. 255 and 16 give
        // "000000FF00000010". It is stored only in onPause, so a recreated activity draws a fresh
        // id until the first pause.
        if(id == null) id =  String.format("%08X%08X", Utils.rnd(Integer.MAX_VALUE), Utils.rnd(Integer.MAX_VALUE));

        editText = (EditText) findViewById(R.id.editText_opinion);
        editText.setText(opinion);

        findViewById(R.id.button_sendOpinion).setOnClickListener(this);
        findViewById(R.id.button_showManual).setOnClickListener(this);

        ((TextView) findViewById(R.id.textView_version)).setText("Verze " + Utils.getAppVersion(this));
        ((TextView) findViewById(R.id.textView_privacy)).setText(
                Html.fromHtml(getString(R.string.privacy_text))
        );
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves whatever is in the box, sent or not, together with the id, so both survive leaving
        // the screen.
        getSharedPreferences(FNAME_OPINION, 0)
                .edit()
                .putString("text", editText.getText().toString())
                .putString("id", id)
                .apply();
    }

    private void sendOpinion() {
        // The text is read on the UI thread before the worker starts, so the thread uses the field
        // and never touches the view.
        this.opinion = editText.getText().toString();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("text", opinion);
                    object.put("id", id);

                    new SoapCommunicator().https(Configuration.getServerUrl(ActivityAbout.this, URL_CALNORA_OPINION), object.toString(), 15);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs whether or not the post succeeded, since exceptions above are only printed.
                Utils.startWWW(ActivityAbout.this, URL_CALNORA_EET);
            }
        };

        thread.start();
    }

    /**
     * Makes the toolbar's up arrow act like the back button.
     */
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }
}
