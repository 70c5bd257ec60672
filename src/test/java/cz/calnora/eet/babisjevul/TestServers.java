package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.preference.PreferenceManager;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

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
}
