package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;

import servers.StandInServers;

/** Tests' helper: the stand-in servers on loopback, with the app's "serverHost" setting pointed at them. */
final class TestServers {

    private TestServers() {
    }

    static int up(Context context) throws IOException {
        int port = StandInServers.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverHost", "http://127.0.0.1:" + port).apply();
        return port;
    }
}
