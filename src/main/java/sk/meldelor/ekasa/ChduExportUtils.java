/*
 * Walks the records of the Chdu singleton and, driven by a bitmask of operations, exports them to
 * files, prints or publishes the messages still unsent, or hands each message to an
 * ExportListener. Each public export method passes one flag value to processAllEntriesByType,
 * which scans positions in ascending order and jumps over multi-block entries. That scan builds a
 * map of pending messages through checkNotSentMessage, then prints it as a date-sorted report or
 * publishes it. processEntriesDescending scans in reverse and lets the listener stop early, which
 * getReceiptNumber uses to derive the next receipt number. Record types 1, 2, 3 and 64 are treated
 * as sent, not sent, received and print data, matching the suffixes in saveFile.
 */
package sk.meldelor.ekasa;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import sk.meldelor.ekasa.chdu.Chdu;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import sk.meldelor.ekasa.datamessages.DataMessage;
import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;
import sk.meldelor.ekasa.datamessages.MessageUtils;
import sk.meldelor.epson.EpsonUtils;
import sk.meldelor.utils.FileUtils;

public class ChduExportUtils {
    /**
     * Subfolder names under the export directory that saveDataMessage uses for type 2 records and
     * for type 1 or 3 records.
     */
    public static final String DIR_NOT_SENT = "Neodoslané";
    public static final String DIR_SENT = "Odoslané";
    /**
     * Bit flags combined in the type argument of processAllEntriesByType; EXPORT_ALL is 1|2|4,
     * while EXPORT_11 is matched by equality rather than as a bit, so it only takes effect when
     * passed alone.
     */
    private static final int EXPORT_11 = 16;
    private static final int EXPORT_ALL = 7;
    private static final int EXPORT_NOT_SENT = 1;
    private static final int EXPORT_PRN = 4;
    private static final int EXPORT_SEND = 32;
    private static final int EXPORT_SENT_AND_RECEIVED = 2;
    private static final int FIND_NOT_SENT = 64;
    public static final String FNAME_PRN = "prn.txt";
    private static final int PRINT_NOT_SENT = 8;

    /**
     * onProgress gets the current position and the record count, onFile returns whether
     * processEntriesDescending keeps scanning, onMessage receives parsed messages and onPrint
     * receives chunks of report text.
     */
    public interface ExportListener {
        boolean onFile(ChduFileInfo chduFileInfo) throws IOException, XmlPullParserException;

        void onMessage(DataMessage dataMessage);

        void onPrint(String str);

        void onProgress(int i, int i2);
    }

    /**
     * Tracks which messages stay unsent during a forward scan, keyed by OKP or else by creation
     * date: a type 2 record adds or replaces its key, a later type 1 record with the same key
     * removes it, and a type 1 with no pending key is ignored. For example, records 2(A), 2(B),
     * 1(A) leave only B in the map.
     */
    private void checkNotSentMessage(DataMessage data, int flag, Map<String, DataMessage> messages) {
        String key = data.getOkp() != null ? data.getOkp() : data.getCreateDate();
        DataMessage old = messages.get(key);
        if (old == null) {
            if (flag == 2) {
                messages.put(key, data);
                return;
            }
            return;
        } else if (flag == 1) {
            messages.remove(key);
            return;
        } else {
            messages.remove(key);
            messages.put(key, data);
            return;
        }
    }

    /**
     * Builds the four-line report header; failures reading the swid or the identity record are
     * swallowed, and StringBuilder then appends the missing value as the text "null".
     */
    private String createReportHeader(String directory) {
        String swid = null;
        try {
            swid = MessageCreator.createSwid();
        } catch (Exception e) {
        }
        String cashRegisterCode = null;
        try {
            byte[] identityBytes = Chdu.getInstance().readFile(directory);
            cashRegisterCode = new IdentityData(new String(identityBytes)).getCashRegisterCode();
        } catch (Exception e2) {
        }
        StringBuilder append = new StringBuilder().append("NEODOSLANÉ DÁTOVÉ SPRÁVY\n").append(cashRegisterCode).append("\n").append(swid).append("\n").append(MessageUtils.getDatetimeAsString());
        append.append("\n");
        return append.toString();
    }

    /**
     * Sorts pending messages by creation date, then sends the header and one report line per
     * message to onPrint. Lines are buffered and flushed once the buffer passes 10240 characters,
     * so a chunk exceeds that limit by at most one line. Trailing blank lines end the last chunk,
     * and the return value is the number of messages reported.
     */
    private int printNotSentMessagesByMap(Map<String, DataMessage> messages, String directory, ExportListener listener) {
        List<DataMessage> list = new ArrayList(messages.values());
        Collections.sort(list, new Comparator<DataMessage>() {
            public int compare(DataMessage data1, DataMessage data2) {
                String date1 = data1.getCreateDate();
                if (date1 == null) {
                    date1 = "";
                }
                String date2 = data2.getCreateDate();
                if (date2 == null) {
                    date2 = "";
                }
                // Dates are compared as strings, so a missing date (treated as empty) sorts first,
                // and the order is chronological only if all dates share one fixed-width format.
                return date1.compareTo(date2);
            }
        });
        listener.onPrint(createReportHeader(directory) + " \n");
        StringBuffer buffer = new StringBuffer(1024);
        for (DataMessage dm : list) {
            String line = dm.toReportString() + "\n";
            System.out.println(line);
            buffer.append(line);
            if (buffer.length() > 10240) {
                listener.onPrint(buffer.toString());
                buffer.setLength(0);
            }
        }
        buffer.append("\n \n \n \n");
        listener.onPrint(buffer.toString());
        return list.size();
    }

    /**
     * Visits each position from 0 up to the record count and applies each operation whose flag is
     * set to matching record types; one record can match several flags, and cNum counts every
     * action taken. Any exception from reading or saving a record is caught, and the scan moves on
     * by one position. For flags 8 and 64 the return value is instead the number of messages still
     * unsent, and nothing is printed or published when there are none.
     */
    private int processAllEntriesByType(int type, String directory, ExportListener listener) {
        Chdu chdu = Chdu.getInstance();
        Map<String, DataMessage> notSent = new HashMap();
        int cNum = 0;
        int cMax = chdu.getRecordsCount();
        int i = 0;
        while (i < cMax) {
            try {
                if (listener != null) {
                    listener.onProgress(i, cMax);
                }
                // Record positions are addressed by their decimal string.
                ChduFileInfo info = chdu.readFileInfo(i + "");
                if ((type & 1) != 0 && info.type == (byte) 2) {
                    byte[] dataBytes = chdu.readFile(i + "");
                    saveDataMessage(directory, DIR_NOT_SENT, new String(dataBytes));
                    cNum++;
                }
                if ((type & 2) != 0 && (info.type == (byte) 1 || info.type == (byte) 3)) {
                    byte[] dataBytes = chdu.readFile(i + "");
                    saveDataMessage(directory, DIR_SENT, new String(dataBytes));
                    cNum++;
                }
                if ((type & 4) != 0 && info.type == (byte) 64) {
                    FileUtils.appendToTextFile(directory, FNAME_PRN, EpsonUtils.removeEpsonCommands(chdu.readFile(i + "")));
                    cNum++;
                }
                // Both sent and unsent records feed the map, so a later sent copy can cancel an
                // earlier unsent one.
                if (((type & 8) != 0 || (type & 64) != 0) && (info.type == (byte) 2 || info.type == (byte) 1)) {
                    String xmlData = new String(chdu.readFile(i + ""));
                    checkNotSentMessage(new DataMessage(xmlData), info.type, notSent);
                    cNum++;
                }
                if ((type & 32) != 0 && (info.type == (byte) 2 || info.type == (byte) 1)) {
                    String data = new String(chdu.readFile(i + ""));
                    // Flag 32 needs a listener, since onMessage is called here without the null
                    // check used for onProgress.
                    listener.onMessage(new DataMessage(data));
                    cNum++;
                }
                // The raw dump runs only when type is exactly 16 and saves each readable record
                // under its position, with a suffix chosen by saveFile.
                if (EXPORT_11 == type && info != null) {
                    byte[] dataBytes = chdu.readFile(i + "");
                    saveFile(directory, String.valueOf(i), info.type, dataBytes);
                    cNum++;
                }
                // an entry spanning several blocks occupies several positions
                if (info.blocks > 0) {
                    // The total advance equals the block count, so an entry at 5 with 3 blocks
                    // moves i to 8, and a zero block count moves it by one.
                    i += info.blocks - 1;
                }
                i++;
            } catch (Exception e) {
                // A failed position is only logged and is not counted in cNum.
                System.out.println("Skipped position " + i);
                i++;
            }
        }
        // Outside the not-sent modes, the action count is returned unchanged.
        if ((type & 8) == 0 && (type & 64) == 0) {
            return cNum;
        }
        if (notSent.size() > 0) {
            // Printing takes precedence when both 8 and 64 are set.
            if ((type & 8) != 0) {
                cNum = printNotSentMessagesByMap(notSent, directory, listener);
            } else {
                cNum = publishNotSentMessagesByMap(notSent, listener);
            }
        } else {
            cNum = 0;
        }
        return cNum;
    }

    /**
     * Publishes pending messages in HashMap iteration order, which is unspecified, unlike the
     * date-sorted print path.
     */
    private int publishNotSentMessagesByMap(Map<String, DataMessage> messages, ExportListener listener) {
        for (DataMessage dataMessage : messages.values()) {
            listener.onMessage(dataMessage);
        }
        return messages.size();
    }

    /**
     * Names the file from the issue date and receipt number: an issue date parsed with
     * yyyy-MM-dd'T'HH:mm:ss and receipt 15 give yyyyMMddHHmmss_15.xml under directory/type. An
     * issue date that does not parse throws ParseException, which the scanning loop treats as a
     * skipped position.
     */
    private void saveDataMessage(String directory, String type, String data) throws IOException, ParseException, XmlPullParserException {
        DataMessage dm = new DataMessage(data);
        Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(dm.getIssueDate());
        FileUtils.appendToTextFile(directory + "/" + type, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(d) + "_" + dm.getReceiptNumber() + ".xml", data);
    }

    /**
     * Writes raw record bytes to directory/name plus a suffix chosen from the record type; unknown
     * types get .unspecified.
     */
    private void saveFile(String directory, String name, int type, byte[] data) {
        String suffix;
        switch (type) {
            case 1:
                suffix = ".sent.xml";
                break;
            case 2:
                suffix = ".not_sent.xml";
                break;
            case 3:
                suffix = ".received.xml";
                break;
            case 4:
                suffix = ".auth.xml";
                break;
            case 5:
                suffix = ".identity.xml";
                break;
            case 32:
                suffix = ".p12";
                break;
            case 64:
                suffix = ".prn";
                break;
            default:
                suffix = ".unspecified";
                break;
        }
        FileUtils.saveToFile(directory + "/" + (name + suffix), data);
    }

    /**
     * Dumps every readable record as a raw file named after its position.
     */
    public int export11(String directory, ExportListener listener) {
        return processAllEntriesByType(16, directory, listener);
    }

    /**
     * Runs modes 1, 2 and 4 in one scan: XML for unsent messages and for sent or received ones,
     * plus the print text.
     */
    public int exportAll(String directory, ExportListener listener) {
        return processAllEntriesByType(7, directory, listener);
    }

    public int exportNotSentAsXml(String directory, ExportListener listener) {
        return processAllEntriesByType(1, directory, listener);
    }

    public int exportPrnAsText(String directory, ExportListener listener) {
        return processAllEntriesByType(4, directory, listener);
    }

    public int exportSentAndReceivedAsXml(String directory, ExportListener listener) {
        return processAllEntriesByType(2, directory, listener);
    }

    /**
     * Passes each message still unsent to onMessage and returns their count; no directory is used.
     */
    public int findNotSent(ExportListener listener) {
        return processAllEntriesByType(64, null, listener);
    }

    /**
     * Scans newest first until it finds a sent or unsent message with sending count "1" and a
     * nonzero creation time. The number restarts at "1" when none is found or when that message
     * predates the current month; otherwise it is the found number plus one, so "41" from this
     * month gives "42". A non-numeric receipt number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public String getReceiptNumber() {
        // Single-element arrays let the anonymous listener write its results back into this
        // method.
        final String[] res = new String[1];
        final long[] resDate = new long[1];
        ChduExportUtils utils = new ChduExportUtils();
        int cnt = utils.processEntriesDescending(new ExportListener() {
            public void onPrint(String data) {
            }

            public void onProgress(int progress, int cMax) {
            }

            public void onMessage(DataMessage dm) {
            }

            public boolean onFile(ChduFileInfo info) throws IOException, XmlPullParserException {
                if (info.type == (byte) 1 || info.type == (byte) 2) {
                    String data = new String(Chdu.getInstance().readFile(info));
                    DataMessage dm = new DataMessage(data);
                    if ("1".equals(dm.getSendingCount())) {
                        res[0] = dm.getReceiptNumber();
                        resDate[0] = MessageUtils.getNormalizedDatetimeAsLong(dm.getCreateDate());
                    }
                }
                // Returning true keeps the descending scan going until a result has been recorded.
                if (res[0] == null || resDate[0] == 0) {
                    return true;
                }
                return false;
            }
        });
        String n;
        if (res[0] == null || MessageUtils.isBeforeCurrentMonth(resDate[0])) {
            n = "1";
        } else {
            n = String.valueOf(Integer.valueOf(res[0]).intValue() + 1);
        }
        System.out.println(new StringBuilder().append("Bylo prohledáno ").append(cnt)
                .append(" souborů.\n\nČíslo poslední účtenky: ")
                .append(res[0] != null ? res[0] : "?").append("\nDatum: ")
                .append(resDate[0] > 0 ? MessageUtils.getDatetimeAsString(resDate[0]) : "?")
                .append("\nČíslo nové účtenky: ").append(n).toString());
        return n;
    }

    public int printNotSent(String directory, ExportListener listener) {
        return processAllEntriesByType(8, directory, listener);
    }

    public int printNotSentAfter(long date, ExportListener listener) {
        return processAllEntriesByType(8, null, listener);
    }

    /**
     * Calls onFile for positions from the last down to 0 until it returns false, and returns how
     * many times onFile was called. For a multi-block entry, i is set to its pos field, and the
     * loop's decrement then continues just below that position. Exceptions are logged and the scan
     * continues downward; without a listener every position is read but none is counted.
     */
    public int processEntriesDescending(ExportListener listener) {
        Chdu chdu = Chdu.getInstance();
        int cMax = chdu.getRecordsCount();
        int cnt = 0;
        boolean cont = true;
        for (int i = cMax - 1; i >= 0 && cont; i--) {
            try {
                if (listener != null) {
                    listener.onProgress(i, cMax);
                }
                ChduFileInfo info = chdu.readFileInfo(i + "");
                if (listener != null) {
                    cont = listener.onFile(info);
                    cnt++;
                }
                if (info.blocks > 0) {
                    i = info.pos;
                }
            } catch (Exception e) {
                System.out.println("Skipped position " + i);
            }
        }
        return cnt;
    }

    /**
     * Passes every sent and unsent message to onMessage in record order and returns their count.
     */
    public int synchronizeMessages(ExportListener listener) {
        return processAllEntriesByType(32, null, listener);
    }
}
