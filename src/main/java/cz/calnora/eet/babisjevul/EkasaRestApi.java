/*
 * Routes local REST requests to receipt registration, last-receipt reprint or report printing. It
 * records an HTTP-style status, reason and XML body, which the caller reads through the getters.
 * processRequest resets all three fields when it starts, so the getters reflect only the latest
 * request. Paths it does not recognise get 404.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * REST API pro eKasu pro prijimani zadosti
 */
public class EkasaRestApi {

    /**
     * Status code, reason phrase and XML body of the last request handled.
     */
    private int responseCode;
    private String responseText;
    private String responseData;

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getResponseText() {
        return responseText;
    }

    /**
     * Only the receipts path checks for POST; the print paths match any method. Print paths keep
     * the defaults of 200, OK and an empty body.
     */
    public void processRequest(Context context, String requestMessage, String path, String requestData) {

        responseCode = 200;
        responseText = "OK";
        responseData = "";

        if ("POST".equals(requestMessage) && "/ekasa/v1/receipts".equals(path)) {
            String error = "";

            // Builds the receipt from the request XML and registers it through processEkasaReceipt
            // without executing the task. Progress is off, so no dialog is needed.
            Receipt receipt = new Receipt();
            try {
                Pohoda pohoda = new Pohoda();
                pohoda.setReceiptByPohodaXml(receipt, requestData);

                EetSenderTask eetSenderTask = new EetSenderTask(context, receipt, null);
                error = eetSenderTask.processEkasaReceipt(context, receipt, false);
            } catch (Exception e) {
                // Any exception becomes the error text, which leads to a 400 response.
                error = e.toString();
                e.printStackTrace();
            }

            if (error.isEmpty()) {
                // Success returns 201 with the receipt's okp, pkp and receiptId in the body.
                responseCode = 201;  // created message
                responseText = "Created";
                responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                        "<okp>" + receipt.getOkp() + "</okp>\n" +
                        "<pkp>" + receipt.getPkp() + "</pkp>\n" +
                        "<receiptId>" + receipt.getReceiptId() + "</receiptId>";
            } else {
                responseCode = 400;  // Bad request
                responseText = "Bad request";
                // The error text is HTML-encoded before it is embedded in the XML body.
                responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                        "<error>Error: " + TextUtils.htmlEncode(error) + "</error>";
            }
        } else if ("/ekasa/v1/receipts/print/last".equals(path)) {
            EetDb db = new EetDb();
            Receipt receipt = db.getLastReceipt(context);

            // If no receipt is found, nothing is printed and the response stays 200.
            if (receipt != null) {
                db = new EetDb();
                // Items of type 0 whose parent is this receipt's id are loaded with a second query
                // and attached before printing.
                List<Item> items = db.getItemsByTypeAndParentId(context, 0, receipt.getId());
                receipt.setItems(items);

                EkasaUtils.printReceiptViaChdu(context, receipt, null, true);
            }
        }

        else if ("/ekasa/v1/reports/print/today".equals(path)) {
            // 0 selects today; any other value selects yesterday.
            printReport(context, 0);
        } else if ("/ekasa/v1/reports/print/yesterday".equals(path)) {
            printReport(context, 1);
        }

        else {
            responseCode = 404;  // Not found
            responseText = "Not Found";
            responseData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
                    "<title>Not Found</title>";
        }
    }


    /**
     * For i 0 the range runs from the start of today to now; any other value covers the start of
     * yesterday to the start of today. The hours shift is turned into milliseconds, so 3 hours
     * gives 10800000.
     */
    private void printReport(Context context, int i) {
        int reportType = Configuration.getReportType(context);
        int lineLength = Configuration.getLineLength(context);

        Reports reports = new Reports();
        reports.computeTimes(Configuration.getReportsHoursShift(context) * 60 * 60 * 1000);

        long fromTime, toTime;
        String period = "";
        if (i == 0) {
            fromTime = reports.startToday;
            toTime = reports.now;
            period = context.getString(R.string.Today);
        } else {
            fromTime = reports.startYesterday;
            toTime = reports.startToday;
            period = context.getString(R.string.Yesterday);
        }

        String header = context.getString(R.string.Daily_overview);
        EetDb db = new EetDb();
        // The total over the chosen range goes into the report, which is rendered as one text
        // block and printed as a single list entry.
        double total = db.getSum(context, fromTime, toTime);
        Report report = new Report(period, header, fromTime, toTime, total);

        String s = reports.createReportAsText(context, reportType, lineLength, db, report);
        List<Object> listToPrint = new ArrayList<>();
        listToPrint.add(s);
        EkasaUtils.printViaChdu(context, listToPrint);
    }

}
