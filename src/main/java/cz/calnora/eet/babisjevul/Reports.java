/*
 * Builds sales reports over calendar periods from the receipt database and renders them as
 * fixed-width plain text. computeTimes fills the shared period-boundary fields, and saveReports
 * and createReports both call it first, before any database query reads those fields.
 * createReports returns every period with its sum for display. saveReports renders yesterday's
 * report, plus the just-closed week, month, quarter or year when today starts one; it saves them
 * as text files and mails them on a background thread. createReportAsText writes a common header
 * and money totals, then appends receipt lists, item lists, grouped sales lists or a VAT table,
 * chosen by report type and whether the shop is taxable.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import cz.calnora.EetUtil;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Reports {
    /**
     * Category label used whenever an item or ware cannot be matched to a category path.
     */
    private static final String NOT_CLASSIFIED = "Nezařazeno";
    private static final String TAG = "Reports";
    /**
     * Set only by computeTimes; until it runs these read as 0, so every report built from them
     * depends on that call happening first.
     */
    public long now, startToday, startYesterday;
    /**
     * Period starts for the current and previous week, month, quarter and year, all shifted by the
     * configured hours and used as query bounds.
     */
    private long startWeek, startPrevWeek, startMonth, startPrevMonth, startQuorter, startPrevQuorter, startYear, startPrevYear;

    /**
     * Derives every boundary from one local GregorianCalendar truncated to midnight, so each
     * period start falls on a local midnight before the shift is applied. Each previous-period
     * start is computed from its current-period start so the two ranges meet without a gap.
     */
    public void computeTimes(long shift) {
        // nastavime si urcite casy (v danem case, s odpovidajicim shiftem)
        Calendar current = new GregorianCalendar();
        // Captured before truncation so that running periods end at the real current moment.
        now = current.getTimeInMillis();
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        startToday = current.getTimeInMillis();
        // Subtracting one day from midnight gives yesterday's midnight; the calendar handles month
        // and year rollover, e.g. 1 March goes to the last day of February.
        current.add(Calendar.DAY_OF_MONTH, -1);
        startYesterday = current.getTimeInMillis();
        current.setTimeInMillis(startToday);
        // Setting DAY_OF_WEEK to the locale's first weekday moves back within the current week, so
        // on a Wednesday with Monday as first day this lands on Monday's midnight.
        current.set(Calendar.DAY_OF_WEEK, current.getFirstDayOfWeek());
        startWeek = current.getTimeInMillis();
        // Seven days before this week's start is the previous week's start; it stays aligned to
        // the first weekday.
        current.add(Calendar.DAY_OF_MONTH, -7);
        startPrevWeek = current.getTimeInMillis();
        current.setTimeInMillis(startToday);
        // Day 1 of the current month at midnight; the month and quarter steps below both start
        // from this value.
        current.set(Calendar.DAY_OF_MONTH, 1);
        startMonth = current.getTimeInMillis();
        current.add(Calendar.MONTH, -1);
        startPrevMonth = current.getTimeInMillis();
        current.setTimeInMillis(startMonth);
        // Integer division rounds the zero-based month down to its quarter's first month, e.g.
        // August (7) gives 7/3*3 = 6, which is July.
        current.set(Calendar.MONTH, (current.get(Calendar.MONTH) / 3) * 3);
        startQuorter = current.getTimeInMillis();
        current.add(Calendar.MONTH, -3);
        startPrevQuorter = current.getTimeInMillis();
        current.setTimeInMillis(startMonth);
        // Month 0 from the first of the month gives 1 January of the current year.
        current.set(Calendar.MONTH,0);
        startYear=current.getTimeInMillis();
        // Only the year changes, so this stays on 1 January, one year earlier.
        current.set(Calendar.YEAR,current.get(Calendar.YEAR)-1);
        startPrevYear=current.getTimeInMillis();


        // posuneme vsechny casy o nastaveny posun
        startToday += shift;
        // All period starts, startToday included, move by the same shift, but now is not shifted,
        // so with a positive shift startToday can lie after now shortly after midnight.
        startYesterday  += shift;
        startWeek += shift;
        startPrevWeek  += shift;
        startMonth += shift;
        startPrevMonth += shift;
        startQuorter += shift;
        startPrevQuorter  += shift;
        startYear += shift;
        startPrevYear  += shift;
        // Debug output of every boundary in a day-first, 24-hour format for checking the shift.
        Log.d(TAG, "now             ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", now));
        Log.d(TAG, "startToday      ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startToday));
        Log.d(TAG, "startYesterday  ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startYesterday));
        Log.d(TAG, "startWeek       ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startWeek));
        Log.d(TAG, "startPrevWeek   ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startPrevWeek));
        Log.d(TAG, "startMonth      ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startMonth));
        Log.d(TAG, "startPrevMonth  ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startPrevMonth));
        Log.d(TAG, "startQuorter    ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startQuorter));
        Log.d(TAG, "startPrevQuorter="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startPrevQuorter));
        Log.d(TAG, "startYear       ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startYear));
        Log.d(TAG, "startPrevYear   ="+DateFormat.format("dd.MM.yyyy kk:mm:ss", startPrevYear));

    }

    /**
     * Runs once per call, rendering the reports that closed most recently. The day checks below
     * use an unshifted calendar, while the queried ranges use the shifted boundaries.
     */
    public void saveReports(final Context context) {
        // The setting is in hours and is turned into milliseconds, e.g. 2 hours becomes
        // 2*60*60*1000 = 7,200,000.
        computeTimes(Configuration.getReportsHoursShift(context) * 60 * 60 * 1000);

        // A fresh local calendar for deciding which periods just ended; it is not shifted.
        Calendar current = new GregorianCalendar();

        EetDb db = new EetDb();
        String folder = Configuration.getStoragePath(context,true);
        boolean isSave = Configuration.isSaveReports(context);
        // Selects the body layout in createReportAsText; the same type is used for every report
        // rendered here.
        int reportType = Configuration.getReportType(context);

        // Yesterday's report is always built, whatever the day, and is the only report that is
        // never null when the mail thread runs.
        double sum = db.getSum(context, startYesterday, startToday);
        Report report = new Report(context.getString(R.string.Yesterday), context.getString(R.string.Daily_overview), startYesterday, startToday, sum);
        // Text reports here are rendered 48 characters wide, which selects the wide layouts in the
        // helper methods.
        final String yesterday = createReportAsText(context, reportType, 48, db, report);
        if (isSave) {
            Utils.saveFile(context, folder, "prehled_" + Utils.getFileTimestampDay(startYesterday), Utils.MIME_TXT, yesterday);
        }
        String week = null;
        String month = null;
        String quorter = null;
        String year = null;
        // On the locale's first weekday the previous week has just closed, so its report is built;
        // on other days week stays null and no week report is saved or sent.
        if (current.get(Calendar.DAY_OF_WEEK) == current.getFirstDayOfWeek()) {
            sum = db.getSum(context, startPrevWeek, startWeek);
            report = new Report(context.getString(R.string.Last_week), context.getString(R.string.Weekly_overview), startPrevWeek, startWeek, sum);
            week = createReportAsText(context, reportType, 48, db, report);
            if (isSave) {
                Utils.saveFile(context,folder, "prehled_" + Utils.getFileTimestampWeek(startPrevWeek), Utils.MIME_TXT, week);
            }
        }
        // On the first of any month the previous month is complete.
        if (current.get(Calendar.DAY_OF_MONTH) == 1) {
            sum = db.getSum(context, startPrevMonth, startMonth);
            report = new Report(context.getString(R.string.Last_month), context.getString(R.string.Monthly_overview), startPrevMonth, startMonth, sum);
            month = createReportAsText(context, reportType, 48, db, report);
            if (isSave) {
                Utils.saveFile(context,folder, "prehled_" + Utils.getFileTimestampMonth(startPrevMonth), Utils.MIME_TXT, month);
            }
        }
        // Zero-based months 0, 3, 6 and 9 begin quarters, so on 1 January, April, July and October
        // the previous quarter is reported.
        if (current.get(Calendar.DAY_OF_MONTH) == 1 && current.get(Calendar.MONTH) %3 == 0) {
            sum = db.getSum(context, startPrevQuorter, startQuorter);
            report = new Report(context.getString(R.string.Last_quarter), context.getString(R.string.Quarterly_overview), startPrevQuorter, startQuorter, sum);
            quorter = createReportAsText(context, reportType, 48, db, report);
            if (isSave) {
                Utils.saveFile(context,folder, "prehled_" + Utils.getFileTimestampQuorter(startPrevQuorter), Utils.MIME_TXT, quorter);
            }
        }
        // Only on 1 January, which also triggers the month and quarter reports, giving up to five
        // reports on that day.
        if (current.get(Calendar.DAY_OF_MONTH) == 1 && current.get(Calendar.MONTH) == 0) {
            sum = db.getSum(context, startPrevYear, startYear);
            report = new Report(context.getString(R.string.Last_year), context.getString(R.string.Annual_overview), startPrevYear, startYear, sum);
            year = createReportAsText(context, reportType, 48, db, report);
            if (isSave) {
                Utils.saveFile(context,folder, "prehled_" + Utils.getFileTimestampYear(startPrevYear), Utils.MIME_TXT, year);
            }
        }

        // Mail goes to the signed-in account itself when sendToSelf is set, and to dest when it is
        // not empty; either, both or neither may apply.
        final boolean sendToSelf = Configuration.isGmailReportsSave(context);
        final String dest = Configuration.getGmailReportsTo(context);

        // The thread starts only when at least one recipient applies.
        if (sendToSelf || !dest.isEmpty()) {
            // Copies into finals so the anonymous Thread can capture the possibly null report
            // texts.
            final String fweek = week;
            final String fmonth = month;
            final String fquorter = quorter;
            final String fyear = year;
            // Sending runs off the calling thread, so saveReports returns before any mail is sent,
            // and send failures are not reported back to the caller.
            new Thread() {
                @Override
                public void run() {
                    GmailHelper helper = new GmailHelper(context);
                    // The signed-in Google account's address is both the sender and the
                    // self-recipient.
                    String sender = GoogleSignIn.getLastSignedInAccount(context).getEmail();
                    // Each subject is the report label plus the timestamp of the period start,
                    // matching the saved file name's suffix.
                    String title = context.getString(R.string.Report_) + Utils.getFileTimestampDay(startYesterday);
                    if (sendToSelf) {
                        Message msg = new Message(sender, sender, title, yesterday);
                        helper.sendMessage(msg);
                    }
                    if (!dest.isEmpty()) {
                        Message msg2 = new Message(sender, dest, title, yesterday);
                        helper.sendMessage(msg2);
                    }
                    // Each longer-period report is sent only when it was built above, using the
                    // same recipient rules as yesterday's report.
                    if (fweek != null) {
                        String title2 = context.getString(R.string.Report_) + Utils.getFileTimestampWeek(startPrevWeek);
                        if (sendToSelf) {
                            Message msg_week = new Message(sender, sender, title2, fweek);
                            helper.sendMessage(msg_week);
                        }
                        if (!dest.isEmpty()) {
                            Message msg_week_to = new Message(sender, dest, title2, fweek);
                            helper.sendMessage(msg_week_to);
                        }
                    }
                    if (fmonth != null) {
                        String title2 = context.getString(R.string.Report_) + Utils.getFileTimestampMonth(startPrevMonth);
                        if (sendToSelf) {
                            Message msg_month = new Message(sender, sender, title2, fmonth);
                            helper.sendMessage(msg_month);
                        }
                        if (!dest.isEmpty()) {
                            Message msg_month_to = new Message(sender, dest, title2, fmonth);
                            helper.sendMessage(msg_month_to);
                        }
                    }
                    if (fquorter != null) {
                        String title2 = context.getString(R.string.Report_) + Utils.getFileTimestampQuorter(startPrevQuorter);
                        if (sendToSelf) {
                            Message msg_quorter = new Message(sender, sender, title2, fquorter);
                            helper.sendMessage(msg_quorter);
                        }
                        if (!dest.isEmpty()) {
                            Message msg_quorter_to = new Message(sender, dest, title2, fquorter);
                            helper.sendMessage(msg_quorter_to);
                        }
                    }
                    if (fyear != null) {
                        String title2 = context.getString(R.string.Report_) + Utils.getFileTimestampYear(startPrevYear);
                        if (sendToSelf) {
                            Message msg_year = new Message(sender, sender, title2, fyear);
                            helper.sendMessage(msg_year);
                        }
                        if (!dest.isEmpty()) {
                            Message msg_year_to = new Message(sender, dest, title2, fyear);
                            helper.sendMessage(msg_year_to);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Produces the period rows for display. Each current period runs from its start up to now, and
     * each previous period runs from its start up to the next period's start, so the two never
     * overlap.
     */
    public List<Report> createReports(Context context) {
        computeTimes(Configuration.getReportsHoursShift(context) * 60 * 60 * 1000);

        // toto je tabulka hodnot, kterou vidi uzivatel
        EetDb db = new EetDb();
        // Ten separate sum queries, one per period, all using boundaries from the computeTimes
        // call just made.
        double v_today = db.getSum(context, startToday, now);
        double v_yesterday = db.getSum(context, startYesterday, startToday);
        double v_week = db.getSum(context, startWeek, now);
        double v_prevweek = db.getSum(context, startPrevWeek, startWeek);
        double v_month = db.getSum(context, startMonth, now);
        double v_prevmonth = db.getSum(context, startPrevMonth, startMonth);
        double v_quorter = db.getSum(context, startQuorter, now);
        double v_prevquorter = db.getSum(context, startPrevQuorter, startQuorter);
        double v_year = db.getSum(context, startYear, now);
        double v_prevyear = db.getSum(context, startPrevYear, startYear);

        List<Report> reports = new ArrayList<>();

        // Rows are added in pairs of current then previous period, ordered from day to year.
        reports.add(new Report(context.getString(R.string.Today), context.getString(R.string.Daily_overview), startToday, now, v_today));
        reports.add(new Report(context.getString(R.string.Yesterday), context.getString(R.string.Daily_overview), startYesterday, startToday, v_yesterday));
        reports.add(new Report(context.getString(R.string.This_week), context.getString(R.string.Weekly_overview), startWeek, now, v_week));
        reports.add(new Report(context.getString(R.string.Last_week), context.getString(R.string.Weekly_overview), startPrevWeek, startWeek, v_prevweek));
        reports.add(new Report(context.getString(R.string.This_month), context.getString(R.string.Monthly_overview), startMonth, now, v_month));
        reports.add(new Report(context.getString(R.string.Last_month), context.getString(R.string.Monthly_overview), startPrevMonth, startMonth, v_prevmonth));
        reports.add(new Report(context.getString(R.string.This_quarter), context.getString(R.string.Quarterly_overview), startQuorter, now, v_quorter));
        reports.add(new Report(context.getString(R.string.Last_quarter), context.getString(R.string.Quarterly_overview), startPrevQuorter, startQuorter, v_prevquorter));
        reports.add(new Report(context.getString(R.string.This_year), context.getString(R.string.Annual_overview), startYear, now, v_year));
        reports.add(new Report(context.getString(R.string.Last_year), context.getString(R.string.Annual_overview), startPrevYear, startYear, v_prevyear));
        // A trailing custom-range entry with zero bounds and a NaN sum, leaving the range and
        // value to be filled in by whoever uses the list.
        reports.add(new Report("Vlastní","Přehled",0, 0, Double.NaN));

        return reports;
    }

    /**
     * Writes one report into a buffer: shop and title header, identifiers, date range, money
     * totals, then a body chosen by reportType. Receipts are loaded once and shared by every body
     * method.
     */
    public String createReportAsText(Context context, int reportType, int width, EetDb db, Report report) {
        StringBuffer s = new StringBuffer(1024);
        List<Receipt> receipts = new ArrayList<>();
        // Only type 7 passes false as the last query argument; every other type passes null.
        Boolean withoutSentReceipts = null;
        if (reportType == 7) {
            withoutSentReceipts = false;
        }
        // Fills receipts with the report period's receipts including their items; receipts stays
        // empty when there are none.
        db.getReceiptsWithItems(context, receipts, 0, report.startTime, report.endTime, withoutSentReceipts);
        // Shop name and title are centred on their own lines within the given width.
        Receipt.appendCentered(s, Configuration.getShopName(context), width);
        s.append("\n");
        Receipt.appendCentered(s, report.title, width);
        s.append("\n");

        // The tax number line appears only when enabled; findDic takes it from the receipts or the
        // certificate.
        if (Configuration.isDicEnabled(context)) {
            String dic = findDic(context, receipts);
            s.append("DIČ          ").append(dic).append("\n");
        }
        s.append("Provozovna   ").append(Configuration.getShopId(context)).append("\n");
        s.append("Pokladna     ").append(Configuration.getDeviceId(context)).append("\n");
        s.append("Od           ").append(DateFormat.format("dd.MM.yyyy kk:mm:ss", report.startTime)).append("\n");
        // End bounds equal the next period's start, so subtracting one millisecond prints the
        // period's last second, e.g. 23:59:59 rather than the next day's 00:00:00.
        s.append("Do           ").append(DateFormat.format("dd.MM.yyyy kk:mm:ss", report.endTime-1)).append("\n");


        // Sums for the period: the overall total, the part with fifth argument 1 (later printed as
        // card payments), the matching parts with the last argument true, and totals for types 16
        // and 17, printed as deposits and withdrawals.
        double value_Cash = db.getSumByCurrency(context, report.startTime, report.endTime, 0, false, null, null);
        double value_CashWithoutQR = db.getSumByCurrency(context, report.startTime, report.endTime, 0, false, 1, null);
        double value_CashWithoutQR_WithoutSent = db.getSumByCurrency(context, report.startTime, report.endTime, 0, false, 1, true);
        double Cash_WithoutSent = db.getSumByCurrency(context, report.startTime, report.endTime, 0, false, null, true);
        double value_Cash_Deposit = db.getSumByCurrency(context, report.startTime, report.endTime, 16, false, null, null);
        double value_Cash_Withdrawal = db.getSumByCurrency(context, report.startTime, report.endTime, 17, false, null, null);

        // The same kinds of sums, but from time 0 to the report end, used to compute the drawer
        // balance at the end of the period.
        double value_Cash_Start = db.getSumByCurrency(context, 0, report.endTime, 0, false, null, null);    // z tohohle musime odecist platby kartou
        double value_Cash_Start_cash = db.getSumByCurrency(context, 0, report.endTime, 0, false, 1, null);
        double value_Cash_Start_deposit = db.getSumByCurrency(context, 0, report.endTime, 16, false, null, null);
        double value_Cash_Start_withdrawal = db.getSumByCurrency(context, 0, report.endTime, 17, false, null, null);
        double value_Cash_begin = 0;
        // Drawer balance is all sales minus the card part plus deposits minus withdrawals, e.g.
        // 1000 - 300 + 500 - 200 + 0 = 1000.
        double value_Cash_ekr = value_Cash_Start - value_Cash_Start_cash + value_Cash_Start_deposit - value_Cash_Start_withdrawal + value_Cash_begin;

        // For type 7 the sums counted with the last argument true are removed from the totals, and
        // the separate line for them is suppressed by zeroing it.
        if (reportType == 7) {
            value_Cash -= Cash_WithoutSent;
            value_CashWithoutQR -= value_CashWithoutQR_WithoutSent;
            Cash_WithoutSent = 0;
        }
        // The formatted width of this value sets the column width for every amount, e.g. 12345.5
        // formats as 12345.50, giving 8 characters, so the amounts line up on the right.
        double allvalue = value_Cash + value_Cash_Withdrawal + value_Cash_begin;
        int maxDigits = String.format(Locale.getDefault(), "%.2f", allvalue).length();
        String currency = "Kč";

        s.append("Tržba CELKEM ").append(formatLoc(value_Cash, maxDigits)).append(" ").append(currency).append("\n");
        // The cash and card split is printed only when there is a card part; cash is the remainder
        // of the total.
        if (value_CashWithoutQR != 0) {
            s.append("Hotově       ").append(formatLoc(value_Cash - value_CashWithoutQR, maxDigits)).append(" ").append(currency).append("\n");
            s.append("Kartou       ").append(formatLoc(value_CashWithoutQR, maxDigits)).append(" ").append(currency).append("\n");
        }
        // Shown only when nonzero, which after the type 7 adjustment never happens for that type.
        if (Cash_WithoutSent != 0) {
            s.append("Neevidováno  ").append(formatLoc(Cash_WithoutSent, maxDigits)).append(" ").append(currency).append("\n");
        }
        // The block depends on all-time deposits and withdrawals, so it appears even for periods
        // with none, once any ever exist.
        if (value_Cash_Start_deposit != 0 || value_Cash_Start_withdrawal != 0) {
            s.append("\n");
            s.append("Vklady       ").append(formatLoc(value_Cash_Deposit, maxDigits)).append(" ").append(currency).append("\n");
            s.append("Výběry       ").append(formatLoc(value_Cash_Withdrawal, maxDigits)).append(" ").append(currency).append("\n");
            // kolik penez je v pokladne
            s.append("V zásuvce    ").append(formatLoc(value_Cash_ekr, maxDigits)).append(" ").append(currency).append("\n");
        }
        double exchangeRate = Configuration.getExchangeRate(context);
        // A positive configured rate enables a EUR section; the EUR sums are divided by that rate,
        // e.g. 2500 at rate 25 prints as 100.00 EUR.
        if (exchangeRate>0) {
            double value_Cash_EUR = db.getSumByCurrency(context, report.startTime, report.endTime, 0, true, null, null);
            double value_CashWithoutQR_EUR = db.getSumByCurrency(context, report.startTime, report.endTime, 0, true, 1, null);
            s.append("Tržba EUR    ").append(formatLoc(value_Cash_EUR/exchangeRate, maxDigits)).append(" EUR\n");
            if (value_CashWithoutQR_EUR != 0) {
                s.append("Hotově       ").append(formatLoc((value_Cash_EUR - value_CashWithoutQR_EUR)/exchangeRate, maxDigits)).append(" EUR\n");
                s.append("Kartou       ").append(formatLoc(value_CashWithoutQR_EUR/exchangeRate, maxDigits)).append(" EUR\n");
            }
        }
        s.append("\n");

        // Taxable shops get a VAT table after most bodies; non-taxable shops get only the lists.
        // Types outside 0 to 7 leave just the header and totals.
        if (Configuration.isTaxable(context)) {
            long minVatTS = Configuration.getVatKoefChangeDate(context);
            // Types 0 and 1 pass their own type so type 1 adds per-receipt lines; every other
            // taxable body is followed by the type 0 VAT table, which has no such lines.
            switch (reportType) {
                case 0:
                case 1:
                    createReportForTaxable(s, width, reportType, receipts, minVatTS);
                    break;
                case 3:
                    // Sales lists here do not add their own summary because the VAT table that
                    // follows ends with one.
                    createSalesList(s, width, receipts, false, false);
                    if (Configuration.getExchangeRate(context)>0) {
                        createSalesList(s, width, receipts, false, true);
                    }
                    createReportForTaxable(s, width, 0, receipts, minVatTS);
                    break;
                case 5:
                    createSalesListByCategories(s, width, receipts, false, false, false, context);
                    if (Configuration.getExchangeRate(context)>0) {
                        createSalesListByCategories(s, width, receipts, false, true, false, context);
                    }
                    createReportForTaxable(s, width, 0, receipts, minVatTS);
                    break;
                case 6:
                    createSalesListByCategories(s, width, receipts, false, false, true, context);
                    if (Configuration.getExchangeRate(context)>0) {
                        createSalesListByCategories(s, width, receipts, false, true, true, context);
                    }
                    createReportForTaxable(s, width, 0, receipts, minVatTS);
                    break;
                case 2:
                    createItemsListForNonTaxable(s, width, receipts, false);
                    createReportForTaxable(s, width, 0, receipts, minVatTS);
                    break;
                case 7:
                    createReportReceipts(s, width, reportType, receipts, false);
                    createReportForTaxable(s, width, 0, receipts, minVatTS);
                    break;
                case 4:
                    createItemsListByCategoriesForNonTaxable(s, width, receipts, false, context);
                    createReportForTaxable(s, width, 0, receipts, minVatTS);
                    break;
            }
        } else {
            // Non-taxable bodies have no VAT table, so only types 3, 2 and 7 ask their lists for a
            // summary; types 5, 6 and 4 end without one.
            switch (reportType) {
                case 0:
                case 1:
                    createReportForNonTaxable(s, width, reportType, receipts);
                    break;
                case 3:
                    createSalesList(s, width, receipts, true, false);
                    if (Configuration.getExchangeRate(context)>0) {
                        createSalesList(s, width, receipts, true, true);
                    }
                    break;
                case 5:
                    createSalesListByCategories(s, width, receipts, false, false, false, context);
                    if (Configuration.getExchangeRate(context)>0) {
                        createSalesListByCategories(s, width, receipts, false, true, false, context);
                    }
                    break;
                case 6:
                    createSalesListByCategories(s, width, receipts, false, false, true, context);
                    if (Configuration.getExchangeRate(context)>0) {
                        createSalesListByCategories(s, width, receipts, false, true, true, context);
                    }
                    break;
                case 2:
                    createItemsListForNonTaxable(s, width, receipts, true);
                    break;
                case 7:
                    createReportReceipts(s, width, reportType, receipts, true);
                    break;
                case 4:
                    createItemsListByCategoriesForNonTaxable(s, width, receipts, false, context);
                    break;
            }
        }
        return s.toString();
    }

    /**
     * Right-aligns a rounded amount in a field maxDigits wide, e.g. 12.5 with maxDigits 8 gives "
     * 12.50"; the default locale decides the decimal separator.
     */
    private String formatLoc(double value, int maxDigits) {
        return String.format(Locale.getDefault(), "%" + maxDigits + ".2f", DataHelper.round(value, 2));
    }

    private String formatLoc(double value) {
        return String.format(Locale.getDefault(), "%.2f", DataHelper.round(value, 2));
    }

    /**
     * Lists each receipt with its number, date and a total recomputed from its items, marking card
     * payments. The rounding summary appears only when explicitWithout is set.
     */
    private void createReportReceipts(StringBuffer s, int width, int reportType, List<Receipt> receipts, boolean explicitWithout) {
        Receipt.appendLine(s, width);
        s.append("Účtenka Datum        Částka").append("\n");
        Receipt.appendLine(s, width);

        boolean currency;
        double excahngeRate;
        double total = 0;
        double sum_total=0;

        for (Receipt r : receipts) {
            currency = r.isEur();
            excahngeRate = r.getExchangeRate();
            String cashType = "";
            // Payment method 1 is marked as card; the narrow 32-column layout uses a shorter
            // marker.
            if (r.getPaymentMethod() == 1) {
                cashType = width == 32 ? "kart" : "  kartou";
            }
            double sum = 0;
            List<Item> items = r.getItems();
            for (Item i : items) {
                // EUR receipts are converted back with that receipt's own stored rate, so each
                // receipt's total stays in the home currency.
                double price = currency ? i.priceEur * excahngeRate : i.price;
                double isum = i.amount * price;
                sum += isum;
            }
            total += sum;
            // Number padded to 7 characters, a 10-character date and an 8-wide amount, followed by
            // the optional card marker.
            s.append(String.format(Locale.getDefault(), "%7s %s %8.2f %s\n",
                    r.getNumber(),
                    DateFormat.format("dd.MM.yyyy", r.getDatetime()),
                    roundPrice(sum),
                    cashType));
            // The recorded receipt sums are totalled separately so the summary can show how far
            // they differ from the item totals.
            sum_total+=r.getSum();
        }
        if (explicitWithout) {
            appendSumary(s, width, total,sum_total);
        }
    }

    /**
     * Totals all receipts from their items and always ends with a summary; only type 1 also prints
     * the header and one line per receipt.
     */
    private void createReportForNonTaxable(StringBuffer s, int width, int reportType, List<Receipt> receipts) {
        if (reportType == 1) {
            Receipt.appendLine(s, width);
            s.append("Účtenka Datum  Čas");
            // The header fills the width exactly: 18 characters of labels, width-24 spaces and the
            // 6-character total label.
            Receipt.appendSpaces(s, width-24);
            s.append("Celkem").append("\n");
            Receipt.appendLine(s, width);
        }
        double total = 0;
        double sum_total = 0;
        for (Receipt r : receipts) {
            boolean currency = r.isEur();
            double excahngeRate = r.getExchangeRate();
            double sum = 0;
            List<Item> items = r.getItems();
            for (Item i : items) {
                double price = currency ? i.priceEur * excahngeRate : i.price;
                sum += i.amount * price;
            }
            total += sum;
            if (reportType == 1) {
                // Number (7), space and a 15-character date and time take 23 columns, leaving
                // width-23 for the amount, e.g. 25 at width 48. The space flag adds a leading
                // blank to positive amounts.
                s.append(String.format(Locale.getDefault(), "%7s %s% " + (width - 23) + ".2f\n",
                        r.getNumber(),
                        DateFormat.format("dd.MM. kk:mm:ss", r.getDatetime()),
                        roundPrice(sum)));
            }
            sum_total+=r.getSum();
        }
        // Unlike the receipt list, this list always gets its summary.
        appendSumary(s, width, total, sum_total);
    }

    /**
     * Groups item lines under the full category path of each matching ware, then prints each group
     * with its own header.
     */
    private void createItemsListByCategoriesForNonTaxable(StringBuffer s, int width, List<Receipt> receipts, boolean sumary, Context context) {
        // Full paths are used here, never just the top-level category.
        Map<String, String> mapWares = getMapWares(context, false);

        // mapa s polozkami a categoriemi
        Map<String, StringBuffer> mapItems = new HashMap<>();
        double total = 0;
        double sum_total=0;
        for (Receipt r : receipts) {
            List<Item> items = r.getItems();
            for (Item item : items) {
                // Match first by name and price, then by name alone, which getMapWares uses for
                // wares priced 0, and otherwise fall back to the unclassified label.
                String category = mapWares.get(item.name + ":" + item.price);
                if (category==null) {
                    category = mapWares.get(item.name);
                }
                if (category==null) {
                    category = NOT_CLASSIFIED;
                }
                StringBuffer sub = mapItems.get(category);
                if (sub == null) {
                    sub = new StringBuffer();
                    mapItems.put(category, sub);
                }
                // Each receipt line goes into its category's buffer, and its amount adds to the
                // overall total.
                total += appendItem(sub, width, r, item);
            }
            sum_total+=r.getSum();
        }
        // Groups come out in HashMap iteration order, which is neither alphabetical nor the order
        // first seen.
        for (String name : mapItems.keySet()) {
            s.append(name).append("\n");
            appendHeader2(s, width);
            s.append(mapItems.get(name));
            s.append("\n");
        }
        if (sumary) {
            appendSumary(s, width, total, sum_total);
        }
    }

    /**
     * Prints one line per sold item under a shared header, in receipt order, and totals the
     * amounts for the optional summary.
     */
    private void createItemsListForNonTaxable(StringBuffer s, int width, List<Receipt> receipts, boolean sumary) {
        appendHeader2(s, width);
        double total = 0;
        double sum_total=0;
        for (Receipt r : receipts) {
            List<Item> items = r.getItems();
            for (Item item : items) {
                total += appendItem(s, width, r, item);
            }
            sum_total+=r.getSum();
        }
        if (sumary) {
            appendSumary(s, width, total, sum_total);
        }
    }

    /**
     * Builds the VAT breakdown by rate, with optional per-receipt lines for type 1 and a separate
     * cash and card breakdown when any receipt used payment method 1.
     */
    private void createReportForTaxable(StringBuffer s, int width, int reportType, List<Receipt> receipts, long minVatTS) {
        if (reportType == 1) {
            Receipt.appendLine(s, width);
            s.append("Účtenka Datum  Čas");
            // Up to 42 columns the labels can't fit on one line, so the amount headers move to a
            // second line after width-24 spaces.
            if (width <=42)
            {
                s.append("\n");
                Receipt.appendSpaces(s, width-24);
            } else
            {
                Receipt.appendSpaces(s, width-42);
            }
            s.append("Základ      Daň   Celkem").append("\n");
            Receipt.appendLine(s, width);
        }

        // TreeMaps keep rates in ascending order, so the table lists the lowest rate first; the
        // card and cash maps split the same totals by payment method.
        Map<Double, Double> vats = new TreeMap<>();
        Map<Double, Double> bases = new TreeMap<>();
        Map<Double, Double> vats_card = new TreeMap<>();
        Map<Double, Double> bases_card = new TreeMap<>();
        Map<Double, Double> vats_cash = new TreeMap<>();
        Map<Double, Double> bases_cash = new TreeMap<>();

        double bases_card_sum = 0, sum_card = 0;
        double dsum_total = 0, sum_total = 0;

        for (Receipt receipt : receipts) {

            double[] usedVats = receipt.getUsedVats();

            double vat_sum = 0;
            double base_sum = 0;

            // Each rate a receipt uses contributes its own share, so a receipt with two rates
            // updates two entries in every map.
            for (double item : usedVats) {
                double vatKoef = 1;
                // Rates below 100 get a coefficient that depends on whether the receipt predates
                // the configured change date. Rates of 100 or more use 1, so their whole amount
                // counts as tax, and the printed base is 0.
                if (item < 100) {
                    long ts = receipt.getDatetime();
                    boolean beforeChange = ts < minVatTS;
                    vatKoef = EetUtil.getVatKoef(item, beforeChange);
                }
                // The amount for a rate is handled as a gross figure: the tax is the gross times
                // the coefficient, and the base is printed as gross minus tax, e.g. 121 with a
                // coefficient of 0.2 gives tax 24.20 and base 96.80.
                double base = receipt.getSumForTax(item);
                double vat_item = base * vatKoef;
                vat_sum += vat_item;
                base_sum += base;
                Double vat_total = vats.get(item);
                double vat_total_value = vat_total != null ? vat_total : 0;
                vats.put(item, vat_total_value + vat_item);
                Double base_total = bases.get(item);
                double base_total_value = base_total != null ? base_total : 0;
                bases.put(item, base + base_total_value);
                // Method 1 goes into the card maps and method 0 into the cash maps; receipts with
                // any other method appear only in the overall maps.
                if (receipt.getPaymentMethod() == 1) {
                    Double vat_card = vats_card.get(item);
                    double vat_card_value = vat_card != null ? vat_card : 0;
                    vats_card.put(item, vat_card_value + vat_item);
                    Double base_card = bases_card.get(item);
                    double base_card_value = base_card != null ? base_card : 0;
                    bases_card.put(item, base_card_value + base);
                } else if (receipt.getPaymentMethod() == 0) {
                    Double vat_cash = vats_cash.get(item);
                    double vat_cash_value = vat_cash != null ? vat_cash : 0;
                    vats_cash.put(item, vat_cash_value + vat_item);
                    Double base_cash = bases_cash.get(item);
                    double base_cash_value = base_cash != null ? base_cash : 0;
                    bases_cash.put(item, base_cash_value + base);
                }
            }
            // Up to 42 columns the number and date take one line and the base, tax and total a
            // second; wider layouts fit all on one line.
            if (reportType == 1) {
                if (width <=42) {
                    // Second line: a leading space, base field width-19, then two 8-wide fields,
                    // which adds up to the width exactly.
                    s.append(String.format(Locale.getDefault(), "%7s %s\n %" + (width - 19) + ".2f %8.2f %8.2f\n",
                            receipt.getNumber(),
                            DateFormat.format("dd.MM. kk:mm:ss", receipt.getDatetime()),
                            roundPrice(base_sum - vat_sum),
                            roundPrice(vat_sum),
                            roundPrice(base_sum)));
                }
                else
                {
                    // 7 + 1 + 12 + 1 columns, then a width-39 base field and two 8-wide fields,
                    // fill the width.
                    s.append(String.format(Locale.getDefault(), "%7s %s %" + (width - 39) + ".2f %8.2f %8.2f\n",
                            receipt.getNumber(),
                            DateFormat.format("dd.MM. kk:mm", receipt.getDatetime()),
                            roundPrice(base_sum - vat_sum),
                            roundPrice(vat_sum),
                            roundPrice(base_sum)));
                }
            }
            // The overall summary compares the summed gross amounts with the recorded receipt
            // sums; the card part is kept apart for the split below.
            dsum_total += base_sum;
            sum_total += receipt.getSum();
            if (receipt.getPaymentMethod() == 1) {
                bases_card_sum += base_sum;
                sum_card += receipt.getSum();
            }
        }

        // The 32-column layout uses shorter column headers to fit.
        Receipt.appendLine(s, width);
        if (width == 32) {
            s.append("Sazba   Základ      Daň   Celkem").append("\n");
        } else {
            s.append("Sazba       Základ         Daň      Celkem").append("\n");
        }
        for (Map.Entry<Double, Double> e : vats.entrySet()) {
            double rate = e.getKey();
            appendVatInfo(s, width, rate, e.getValue(), bases.get(rate));
        }
        appendSumary(s, width, dsum_total,sum_total);

        // The split is printed only when some receipt paid by card; without card receipts the
        // overall table already covers everything.
        if (vats_card.size() > 0) {
            s.append("Hotově").append("\n");
            for (Map.Entry<Double, Double> e : vats_cash.entrySet()) {
                double rate = e.getKey();
                appendVatInfo(s, width, rate, e.getValue(), bases_cash.get(rate));
            }
            // The cash totals are the overall totals minus the card totals, so receipts with a
            // method other than 0 or 1 count here, though the cash rows above leave them out.
            appendSumary(s, width, dsum_total - bases_card_sum,sum_total - sum_card, "Hotově celkem");
            s.append("Kartou").append("\n");
            for (Map.Entry<Double, Double> e : vats_card.entrySet()) {
                double rate = e.getKey();
                appendVatInfo(s, width, rate, e.getValue(), bases_card.get(rate));
            }
            appendSumary(s, width, bases_card_sum, sum_card, "Kartou celkem");
        }

    }

    /**
     * Follows parent links up to the root and returns the root category's name; an id of 0 or less
     * gives an empty name. Every parent in the chain must be in the list.
     */
    private String getMainCategory(long itemId, List<Item> categories) {
        String name = "";
        if (itemId > 0) {
            while (true) {
                Item item = findCategoryById(itemId, categories);
                name = item.name;
                itemId = item.parentId;
                if (itemId<=0) {
                    break;
                }
            }
        }
        // Runs of whitespace collapse to one space and the ends are trimmed, so names that differ
        // only in spacing come out the same.
        return name.replaceAll("\\s{2,}"," ").trim();
    }

    /**
     * Builds the path from root to the given category by prepending each ancestor's name as it
     * walks up the parents.
     */
    private String getCategoryPath(long itemId, List<Item> categories) {
        String path = "";
        if (itemId > 0) {
            while (true) {
                Item item = findCategoryById(itemId, categories);
                path = " - " + item.name + path;
                itemId = item.parentId;
                if (itemId<=0) {
                    break;
                }
            }
            // Removes the leading separator, e.g. " - A - B - C" becomes "A - B - C".
            path = path.substring(3);
        }
        return path.replaceAll("\\s{2,}"," ").trim();
    }

    /**
     * Linear search by id; returns null when no category has that id.
     */
    private Item findCategoryById(long itemId, List<Item> categories) {
        for (Item c : categories) {
            if (c.itemId == itemId) {
                return c;
            }
        }
        return null;
    }

    /**
     * Maps ware keys to category labels, either full paths or top-level names depending on
     * mainOnly. Both lists come from fresh database reads on every call.
     */
    private Map<String, String> getMapWares(Context context, boolean mainOnly) {
        // Items of type 2 act as categories, and their paths are worked out once per category
        // before the wares are mapped.
        List<Item> categories = new EetDb().getItemsByType(context, 2);

        // mapa id kategorie > cesta kategorie
        Map<Long, String> mapCategories = new HashMap<>();
        for (Item cat : categories) {
            String path = mainOnly ? getMainCategory(cat.itemId, categories) : getCategoryPath(cat.itemId, categories);
            mapCategories.put(cat.itemId, path);
        }

        // mapa item:cena > kategorie
        List<Item> wares = new EetDb().getItemsByType(context, 1);
        // Wares whose parent has no category path get the unclassified label.
        Map<String, String> mapWares = new HashMap<>();
        for (Item ware : wares) {
            String path = mapCategories.get(ware.parentId);
            if (path==null) {
                path = NOT_CLASSIFIED;
            }
            // Priced wares are keyed "name:price" and wares priced 0 just by name, matching the
            // lookup order used by the callers. A later ware with the same key overwrites an
            // earlier one.
            String key=ware.name + (ware.price!=0?":"+ware.price:"");
            mapWares.put(key, path);
        }
        return mapWares;
    }

    // sales list podle polozek
    private void createSalesList(StringBuffer s, int width, List<Receipt> receipts, boolean sumary, boolean byCurrency) {
        // mapa s polozkami
        HashMap<String, Item> mapItems = new HashMap<>();
        // Aggregates the receipts of one currency into merged item lines, sorts them and prints
        // them with a total. Receipts of the other currency are skipped entirely.
        double total = 0;
        double sum_total=0;
        for (Receipt r : receipts) {
            boolean currency = r.isEur();
            // True selects only EUR receipts and false only the others, so the two calls from
            // createReportAsText each list their own currency.
            if (currency==byCurrency) {
                List<Item> items = r.getItems();
                for (Item item : items) {
                    double price = addItem(mapItems, item, currency);
                    total += price * item.amount;
                }
                sum_total+=r.getSum();
            }
        }
        // Lines with a net negative amount are flipped to positive before sorting, so the largest
        // quantities print first.
        List<Item> salesList = sortMapItems(mapItems, byCurrency);
        double stotal = printListItems(salesList, s, width, byCurrency);
        s.append("\n");
        // This total comes from the printed lines, while the optional summary compares the addItem
        // total with the recorded receipt sums.
        Receipt.appendRight(s, width, String.format(Locale.getDefault(), "Celkem %11.2f", roundPrice(stotal)));

        if (sumary) {
            appendSumary(s, width, total, sum_total);
        }
    }

    /**
     * Merges the receipts of one currency into item lines like createSalesList, then groups those
     * lines by category, using top-level names when mainOnly is set and full paths otherwise.
     */
    private void createSalesListByCategories(StringBuffer s, int width, List<Receipt> receipts, boolean sumary, boolean byCurrency, boolean mainOnly, Context context) {
        // mapa s polozkami
        HashMap<String, Item> mapItems = new HashMap<>();
        double total = 0;
        double sum_total = 0;
        for (Receipt r : receipts) {
            boolean currency = r.isEur();
            if (currency==byCurrency) {
                List<Item> items = r.getItems();
                for (Item item : items) {
                    double price = addItem(mapItems, item, currency);
                    total += price * item.amount;
                }
                sum_total+=r.getSum();
            }
        }
        List<Item> salesList = sortMapItems(mapItems, byCurrency);

        Map<String, String> mapWares = getMapWares(context, mainOnly);


        // mapa s categoriemi
        Map<String, List<Item>> mapCategories = new HashMap<>();
        for (Item item : salesList) {
            // Tries the price as stored, then the negated price, because sortMapItems may have
            // flipped the sign of a line's price, and finally the bare name.
            String category = mapWares.get(item.name + ":" + item.price);
            if (category==null) {
                category = mapWares.get(item.name + ":" + (-item.price));
            }
            if (category==null) {
                category = mapWares.get(item.name);
            }
            if (category==null) {
                category = NOT_CLASSIFIED;
            }
            List<Item> sub = mapCategories.get(category);
            if (sub == null) {
                sub = new ArrayList<>();
                mapCategories.put(category, sub);
            }
            sub.add(item);
        }

        // Each category prints its own list and total; categories come in HashMap order, and the
        // overall summary appears only when requested.
        for (String categoryName : mapCategories.keySet()) {
            s.append(categoryName);
            s.append("\n");
            List<Item> list=mapCategories.get(categoryName);
            double stotal = printListItems(list, s, width, byCurrency);
            s.append("\n");
            Receipt.appendRight(s, width, String.format(Locale.getDefault(), "Celkem %11.2f", roundPrice(stotal)));
            s.append("\n");
        }
        if (sumary) {
            appendSumary(s, width, total, sum_total);
        }
    }

    /**
     * Column header shared by the item lines from appendItem. The 32-column form takes two lines,
     * and the wide form pads by width-42 so 29 + (width-42) + 13 fills the width.
     */
    private void appendHeader2(StringBuffer s, int width) {
        Receipt.appendLine(s, width);
        if (width==32) {
            s.append("Účtenka Datum  Čas        Celkem").append("\n");
            s.append("        Kusů x Položka          ").append("\n");
        }
        else {
            s.append("Účtenka Datum  Čas   Položka ");
            Receipt.appendSpaces(s, width-42);
            s.append("Kusů   Celkem").append("\n");
        }
        Receipt.appendLine(s, width);
    }

    // tiskne seznam polozek, vraci celkovou castku
    private double printListItems(List<Item> list, StringBuffer s, int width, boolean currency) {
        // Prints each merged line in the given currency and returns the sum of amount times price.
        // The header fills the width: 7 + (width-24) + 7 + 3 + 7.
        Receipt.appendLine(s, width);
        s.append("Položka");
        Receipt.appendSpaces(s, width-24);
        s.append(" Kusů  ").append(currency?"EUR":" Kč").append(" celkem").append("\n");
        Receipt.appendLine(s, width);
        double total = 0;
        for (Item pi : list) {
            String sAmount;
            // Whole amounts print without decimals, and fractional amounts print with three after
            // rounding, e.g. 1.5 becomes 1.500.
            if (pi.amount != Math.rint(pi.amount)) {
                sAmount = String.format(Locale.getDefault(), "%.3f", DataHelper.round(pi.amount, 3));
            } else {
                sAmount = String.format(Locale.getDefault(), "%.0f", pi.amount);
            }
            // The name gets whatever the amount and the 11-wide total leave, e.g. width 48 with
            // amount 3 leaves 48 - (2 + 1 + 11) = 34 characters.
            int restLen = width - ((sAmount.length() + 1) + 1 + 11);
            // Double hashes become a space, and the name is padded or cut to exactly restLen so
            // the columns align.
            String name = pi.name.replace("##", " ");
            String sName;
            if (name.length() < restLen) {
                sName = String.format("%-" + restLen + "s", name);
            } else {
                sName = name.substring(0, restLen);
            }
            // The currency flag picks which stored price is used, with no conversion, unlike the
            // receipt-based lists.
            double price = currency ? pi.priceEur : pi.price;
            double sum = pi.amount * price;
            String item = String.format(Locale.getDefault(), "%s %s %11.2f\n",sName,sAmount,roundPrice(sum));
            total += sum;
            s.append(item);
        }
        return total;
    }

    /**
     * Amounts are rounded to two decimals before formatting.
     */
    private double roundPrice(double value) {
        return DataHelper.round(value, 2);
    }

    /**
     * Uses the last loaded receipt's tax number. Without receipts it reads the number from the
     * loaded certificate, and any failure there leaves the empty string.
     */
    private String findDic(Context context, List<Receipt> receipts) {
        String dic = "";
        if ( receipts.size()>0) {
            Receipt receipt = receipts.get(receipts.size() - 1);
            dic = receipt.getDic();
        } else
        {
            try {
                dic = EetUtil.getDic(ReceiptHelper.loadCertificate(context));
            } catch (Exception e) {
                // ignore
            }
        }
        return dic;
    }

    // vraci cenu polozky
    private double addItem(Map<String,Item> list, Item item, boolean currency) {
        // Merges an item into the map and returns its price in the chosen currency, which can be
        // negative, so callers can add price times amount to their totals.
        double price = currency ? item.priceEur : item.price;
        // The key uses the absolute price, so a sale and a return of the same item at the same
        // rate and VAT share one line.
        String key = item.name + "," + Math.abs(price) + "," + item.vat;
        Item it = list.get(key);
        if (it == null) {
            it = new Item(item);
            list.put(key, it);
            // A line first created from a negative price stores a negated amount with positive
            // prices, e.g. a return of 1 at -10 becomes amount -1 at price 10.
            if (price < 0) {
                it.amount = -it.amount;
                it.price = -it.price;
                it.priceEur =-it.priceEur;
            }
        } else {
            // Later items add their amount for positive prices and subtract it for negative ones,
            // e.g. -1 then a sale of 3 gives a net amount of 2.
            it.amount += price >= 0 ? item.amount : -item.amount;
        }
        return price;
    }

    /**
     * Turns merged lines into a sorted list. Lines with a negative net amount are flipped so
     * amounts print positive, while amount times price keeps its sign.
     */
    private List<Item> sortMapItems(Map<String, Item> map, final boolean currency) {
        List<Item> list = new ArrayList<>(map.values());

        for (Item i : list) {
            if (i.amount < 0) {
                i.amount = -i.amount;
                i.price = -i.price;
                i.priceEur=-i.priceEur;
            }
        }

        // Sorts by amount, largest first, then by line total in the chosen currency, largest
        // first; the differences only decide the sign of the result.
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                // most first
                int result;
                result = (int) Math.signum(item2.amount - item1.amount);
                if (result != 0) {
                    return result;
                }
                double price1 = currency ? item1.priceEur : item1.price;
                double price2 = currency ? item2.priceEur : item2.price;
                result = (int) Math.signum(item2.amount * price2 - item1.amount * price1);
                return result;
            }
        });
        return list;
    }


    /**
     * Appends one receipt-item line in the appendHeader2 layout and returns its amount in home
     * currency, using the receipt's rate for EUR receipts.
     */
    private double appendItem(StringBuffer s, int width, Receipt receipt, Item item) {
        String sAmount;
        if (item.amount != Math.rint(item.amount)) {
            sAmount = String.format(Locale.getDefault(), "%.3f", DataHelper.round(item.amount, 3));
        } else {
            sAmount = String.format(Locale.getDefault(), "%.0f", item.amount);
        }
        boolean currency = receipt.isEur();
        double excahngeRate = receipt.getExchangeRate();

        double price = currency ? item.priceEur * excahngeRate : item.price;
        double sum = item.amount * price;
        String sName = item.name.replace("##", " ");	// navazujici polozky
        // The 32-column layout prints the number, time and amount on one line, and the quantity
        // and name indented on the next.
        if (width == 32) {
            String item2 = String.format(Locale.getDefault(), "%7s %s %8.2f\n",
                    receipt.getNumber(),
                    DateFormat.format("dd.MM. kk:mm:ss", receipt.getDatetime()),
                    roundPrice(sum));
            s.append(item2);
            item2 = String.format("        %s x %s\n", sAmount, sName);
            s.append(item2);
        } else {
            // The fixed columns take 30 characters, and the name fills restLen minus the amount
            // and a space, e.g. width 48 with amount 2 gives 18 - 1 - 1 = 16 characters.
            int restLen = width - 30;
            if (sName.length()+ 1 + sAmount.length() <= restLen) {
                sName = String.format("%-" + (restLen - sAmount.length() - 1) + "s", sName);
            }
            else {
                sName = sName.substring(0, restLen - sAmount.length() - 1);
            }
            String line = String.format(Locale.getDefault(), "%7s %s %s %s %8.2f\n",
                    receipt.getNumber(),
                    DateFormat.format("dd.MM. kk:mm", receipt.getDatetime()),
                    sName,sAmount,
                    roundPrice(sum));
            s.append(line);
        }
        return sum;
    }

    /**
     * Summary with the default label for the grand total.
     */
    private void appendSumary(StringBuffer s, int width, double sum_total, double sum_total_total) {
        appendSumary(s, width, sum_total, sum_total_total, "CELKEM");
    }

    /**
     * Prints the computed total between separator lines, followed by a rounding line for the
     * difference from the recorded receipt sums.
     */
    private void appendSumary(StringBuffer s, int width, double sum_total, double sum_total_total, String sValue) {
        Receipt.appendLine(s, width);
        Receipt.appendRight(s, width, String.format(Locale.getDefault(),"%s %11.2f", sValue, roundPrice(sum_total)));
        // The rounding line appears only for differences of at least 0.01, e.g. items 99.60
        // against a receipt sum of 100.00 prints 0.40.
        double diff=sum_total_total-sum_total;
        if (Math.abs(diff) >= 0.01) {
            Receipt.appendRight(s, width, String.format(Locale.getDefault(), "Zaokrouhlení %11.2f", roundPrice(diff)));
        }
        Receipt.appendLine(s, width);
    }

    /**
     * Prints one VAT table row, with base worked out as the gross amount minus the tax. Rates of
     * 100 or more are shown as a special regime with only the gross amount.
     */
    private void appendVatInfo(StringBuffer s, int width, double rate, double vat, double base) {
        if (width==32) {
            String item2;
            // A regular row is exactly 32 columns plus a newline: 6 for the rate, then three
            // 8-wide amounts with spaces between.
            if (rate < 100) {
                item2 = String.format(Locale.getDefault(), "  %2.0f%% %8.2f %8.2f %8.2f\n", rate, roundPrice(base - vat), roundPrice(vat), roundPrice(base));
            } else {
                item2 = String.format(Locale.getDefault(), "Zvláštní režim       %11.2f\n", roundPrice(base), roundPrice(base));
            }
            // A length other than 33 means an amount overflowed its field, so the row is split
            // over two lines with 11-wide fields instead.
            if (item2.length()==33) {
                s.append(item2);
            } else {
                item2 = String.format(Locale.getDefault(), "  %2.0f%%       %11.2f         \n", rate, roundPrice(vat));
                s.append(item2);
                item2 = String.format(Locale.getDefault(), "   %11.2f       %11.2f\n", roundPrice(base - vat), roundPrice(base));
                s.append(item2);
            }
        }
        else {
            String item2;
            if (rate < 100) {
                //               sazba      zaklad       dan        celkem
                item2 = String.format(Locale.getDefault(),"  %2.0f%%  %11.2f %11.2f %11.2f\n",rate, roundPrice(base-vat), roundPrice(vat), roundPrice(base));
            } else {
                // The shown rate is reduced by 100, e.g. a stored 115 prints as 15%, next to the
                // gross amount.
                item2 = String.format(Locale.getDefault(),"  %2.0f%%       zvláštní režim DPH %11.2f\n", rate-100, roundPrice(base));
            }
            s.append(item2);
        }
    }


}
