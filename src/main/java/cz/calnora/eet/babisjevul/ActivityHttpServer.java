/*
 * Shows a running log for an HttpServer that this activity creates and listens to. Each request is
 * handed to a new EkasaRestApi, and its response code, text and data are set back on the server.
 * Errors and server text messages are appended in colour to a text view. The server is made in
 * onCreate, with its address and port shown as the toolbar subtitle, and closed in onDestroy.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class ActivityHttpServer extends AppCompatActivity implements HttpServer.ServerListener {
    private HttpServer server;
    private TextView msg;

    private void showMessage(final int color, final String message) {
        // Posting to the UI thread lets listener callbacks arriving on any thread update the view.
        runOnUiThread(new Runnable() {
            public void run() {
                SpannableString spannableString = new SpannableString(message);
                // The colour span covers the whole message, from 0 to its length.
                spannableString.setSpan(new ForegroundColorSpan(color), 0, message.length(), 0);
                msg.append(spannableString);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_server);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        msg = (TextView) findViewById(R.id.msg);

        server = new HttpServer(this);
        toolbar.setSubtitle(server.getIpAddress() + ":" + server.getPort());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        server.close();
    }

    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onRequest(HttpServer server, String method, String urlWithParams, String content) {
        try {
            EkasaRestApi api = new EkasaRestApi();
            api.processRequest(this, method, urlWithParams, content);

            // The response is set only when processRequest returns normally. If it throws, these
            // setters are skipped and only a message is logged.
            server.setHttpResponseCode(api.getResponseCode());
            server.setHttpResponseText(api.getResponseText());
            server.setHttpResponseData(api.getResponseData());
        } catch(Exception e) {
            // Falls back to toString when the exception has no message, so the log line is never
            // "null".
            showMessage(0xFFF44336, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onTextMessage(int color, String message) {
        showMessage(color, message);
    }
}
