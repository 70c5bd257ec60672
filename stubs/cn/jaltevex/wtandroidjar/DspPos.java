// Stand-in for the Jaltevex device library cn.jaltevex.wtandroidjar (not served by any reachable
// registry), a device: DspPos, the customer display on a serial port. Nothing is shown; each
// call goes through ComIO as a line to the file jaltevex-<port name>.bin in
// System.getProperty("java.io.tmpdir"): "[init]", or "[line 1] " followed by the text in the
// encoding the call names.
package cn.jaltevex.wtandroidjar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DspPos {

    private final ComIO comIO;

    public DspPos(String port, ComIO.Baudrate baudrate) {
        comIO = new ComIO(port);
        comIO.setSerialBaudrate(baudrate);
    }

    public void DSP_Init() {
        comIO.write("[init]\n".getBytes(StandardCharsets.UTF_8));
    }

    public void DSP_DisplayLine(int line, String text, String encoding) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] prefix = ("[line " + line + "] ").getBytes(StandardCharsets.UTF_8);
        byte[] data = text.getBytes(Charset.forName(encoding));
        out.write(prefix, 0, prefix.length);
        out.write(data, 0, data.length);
        out.write('\n');
        comIO.write(out.toByteArray());
    }

    public void DSP_Close() {
        comIO.readFinish();
    }
}
