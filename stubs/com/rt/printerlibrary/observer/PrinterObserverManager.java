// Stand-in for the RT thermal printer SDK com.rt.printerlibrary (not served by any reachable
// registry), a device: nothing is printed; the bytes the app writes are appended to the file
// rt-printer.bin in System.getProperty("java.io.tmpdir") (see connect/PrinterInterface).
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.ArrayList;
import java.util.List;

public class PrinterObserverManager {

    private static PrinterObserverManager instance;
    private final List<PrinterObserver> observers = new ArrayList<>();

    public static synchronized PrinterObserverManager getInstance() {
        if (instance == null) {
            instance = new PrinterObserverManager();
        }
        return instance;
    }

    public synchronized void add(PrinterObserver observer) {
        observers.add(observer);
    }

    /**
     * Used by the stand-in's PrinterInterface to report a state, e.g. 1 when connected.
     */
    public void notifyState(PrinterInterface printerInterface, int state) {
        List<PrinterObserver> copy;
        synchronized (this) {
            copy = new ArrayList<>(observers);
        }
        for (PrinterObserver observer : copy) {
            observer.printerObserverCallback(printerInterface, state);
        }
    }
}
