// Stand-in for the A1088 customer display SDK a1088sdk (not served by any reachable registry), a
// device: nothing is shown; each call is appended as a line to the file a1088-display.bin in
// System.getProperty("java.io.tmpdir") ("[display] 12.50", "[clear]", "[led 50]"). Opening the
// port always succeeds. The methods answer 0 (done).
package a1088sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PrnDspA1088 {

    public PrnDspA1088(Context context) {
    }

    public int DSP_Open(String port, int baudrate, int flags) {
        return 0;
    }

    public int DSP_Close() {
        return 0;
    }

    public int DSP_Clear() {
        keep("[clear]\n");
        return 0;
    }

    public int DSP_DisplayString(String text) {
        keep("[display] " + text + "\n");
        return 0;
    }

    public int DSP_LED_SetStatus(int status) {
        keep("[led " + status + "]\n");
        return 0;
    }

    private static void keep(String line) {
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir"), "a1088-display.bin"), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
