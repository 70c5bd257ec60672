/*
 * Keeps a receipt counter as a string in receiptnumber.json in the app's files directory, together
 * with the save time in seconds. geReceiptNumber reads the value, saveReceiptNumber writes it with
 * a new timestamp, and updateReceiptNumber combines them to advance the counter by one.
 */
package sk.meldelor.ekasa.datamessages;

import android.content.Context;

import org.json.JSONObject;

import sk.meldelor.utils.FileUtils;

public class ReceiptNumber {
    private static final String RECEIPT_NUMBER = "receiptNumber";
    private static final String TIMESTAMP = "timestamp";
    private static final String FILE = "receiptnumber.json";

    /**
     * Returns "1" when the file cannot be read or parsed, or when isBeforeCurrentMonth returns
     * true for the saved time. The stored seconds are multiplied by 1000 before that check.
     */
    public static String geReceiptNumber(Context context) {
        String receiptNumber = "1";
        try {
            String path = context.getFilesDir().getAbsolutePath() + "/" + FILE;
            String jsonStr = new String(FileUtils.readFile(path));

            JSONObject jso = new JSONObject(jsonStr);
            String savedNumber = jso.getString(RECEIPT_NUMBER);
            long savedTimesamp = 1000L * jso.getLong(TIMESTAMP);

            if (!MessageUtils.isBeforeCurrentMonth(savedTimesamp)) {
                receiptNumber = savedNumber;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return receiptNumber;
    }

    /**
     * Returns 0 on success, and -1 if building the JSON or writing the file throws.
     */
    public static int saveReceiptNumber(Context context, String receiptNumber) {
        int rc = 0;
        try {
            String jsonStr = new JSONObject().put(RECEIPT_NUMBER, receiptNumber).
                    put(TIMESTAMP, System.currentTimeMillis() / 1000).toString();

            FileUtils.saveToTextFile(context.getFilesDir().getAbsolutePath(), FILE, jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
            rc = -1;
        }
        return rc;
    }

    public static void updateReceiptNumber(Context context) {
        try {
            String jsonStr = geReceiptNumber(context);
            // A stored value that is not an integer makes valueOf throw, and then nothing is
            // saved.
            int receiptNumber = Integer.valueOf(jsonStr).intValue() + 1;
            saveReceiptNumber(context, String.valueOf(receiptNumber));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
