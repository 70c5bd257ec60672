// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
// EscFactory makes ESC/POS command builders.
package com.rt.printerlibrary.cmd;

import com.rt.printerlibrary.factory.cmd.CmdFactory;

public class EscFactory implements CmdFactory {

    @Override
    public Cmd create() {
        return new Cmd();
    }
}
