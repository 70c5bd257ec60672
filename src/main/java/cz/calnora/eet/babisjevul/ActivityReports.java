/*
 * Lists time-range sales reports, lets the user open one as a text report and print, save or share
 * it, and lets the user pick the report style from the options menu. onCreate builds the Report
 * list and hands it to ArrayAdapterReports, which draws each row with its date range and sum. A
 * tap goes through onItemClick, which opens showReport directly for the first two rows or when no
 * operator PIN is configured, and otherwise asks for the PIN first. The chosen report type is
 * stored in Configuration, so showTitle, the checked menu item and the text built in showReport
 * all read the same setting.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.calnora.AndroidPrinter;
import cz.calnora.DeviceTc;
import cz.calnora.PdfCreatorFree;
import cz.calnora.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ActivityReports extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        DialogFragmentPin.PinDialogListener {

    /**
     * True when no operator PIN is configured or once one has been accepted; rows after the first
     * two show their sums and open only while this holds. The adapter keeps its own copy, so
     * onPinOk updates both.
     */
    private boolean isPinOk;
    private ArrayAdapterReports adapter;

    /**
     * Always hands the text to the Epson path first. If the print manager is enabled in settings,
     * it also renders the same text to a PDF with a fixed name in external storage and sends that
     * file to the Android print service, so each call overwrites the previous report.pdf.
     */
    private void printDocument(String reportText) {
        // Epson soft
        ReceiptHelper.printViaEpson(this, reportText, false, null);
        // Android print manager
        if (Configuration.isPrintManager(this)) {
            String fileName = Environment.getExternalStorageDirectory() + "/report.pdf";
            int fontSize = Configuration.getPdfFontSize(this);
            PdfCreatorFree pdf = new PdfCreatorFree();
            pdf.createFile(fileName, reportText, true, null, 48, fontSize);
            String jobName = "prehled_" + Utils.getFileTimestamp() + ".pdf";
            new AndroidPrinter().printDocument(this, fileName, "Přehled", jobName);
        }
    }

    /**
     * Ulozi text jako PDF na SD kartu
     * @param reportText text
     */
    private void saveAsPdf(String reportText) {
        String fileName;
        // Unlike printDocument, the name includes Utils.getFileTimestamp() instead of reusing
        // report.pdf.
        fileName = Environment.getExternalStorageDirectory() + "/prehled_" + Utils.getFileTimestamp() + ".pdf";
        int fontSize = Configuration.getPdfFontSize(this);
        PdfCreatorFree pdf = new PdfCreatorFree();
        pdf.createFile(fileName, reportText, true, null, 48, fontSize);
        Utils.showDialogOK(this, "Přehled", "Uložen do souboru:\n" + fileName);
    }

    /**
     * Ulozi text do souboru na SD karte
     * @param reportText text
     */
    private void saveAsTxt(String reportText) {
        Utils.saveFile(this,
                Configuration.getStoragePath(this, false),
                "prehled_" + Utils.getFileTimestamp(),
                Utils.MIME_TXT,
                reportText);
        // Utils.lastResult is read right after saveFile, so the dialog shows whatever message that
        // call left there.
        Utils.showDialogOK(this, "Přehled", Utils.lastResult);
    }

    /**
     * Builds the text of the report at adapter position i with the current report type and line
     * width, and shows it in a dialog with print, save and share buttons. The storno and resend
     * buttons of the shared receipt layout are hidden here.
     */
    private void showReport(int i) {
        final Report item = adapter.getItem(i);
        int reportType = Configuration.getReportType(this);
        int width = Configuration.getLineLength(this);
        final String reportText = new Reports().createReportAsText(this, reportType, width, new EetDb(), item);
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_receipt, null, false);
        TextView textView = (TextView) dialogLayout.findViewById(R.id.textView_receipt);
        // Font size shrinks as the configured line length grows so that a full line fits the
        // dialog; a 42-character line gives 420 / 42 = 10 sp.
        textView.setTextSize(420f / Configuration.getLineLength(this));
        textView.setText(reportText);

        String dialogTitle = item.name;

        String androidDateFormat = "dd.MM.yyyy kk:mm";
        // AlertDialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        Button button = (Button) dialogLayout.findViewById(R.id.button_print);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                printDocument(reportText);
            }
        });
        button = (Button) dialogLayout.findViewById(R.id.button_save);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveAsTxt(reportText);
            }
        });
        button = (Button) dialogLayout.findViewById(R.id.button_sharePdf);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // endTime is treated as an exclusive end, so one millisecond is taken off to show
                // the last included moment.
                String title = "Přehled " + DateFormat.format(androidDateFormat, item.startTime)
                        + " - " + DateFormat.format(androidDateFormat, item.endTime - 1);
                int fontSize = Configuration.getPdfFontSize(ActivityReports.this);
                Utils.sharePdf(ActivityReports.this,
                        title,
                        "Přehled...",
                        reportText,
                        "prehled.pdf",
                        fontSize);
                dialog.dismiss();
            }
        });
        button = (Button) dialogLayout.findViewById(R.id.button_shareTxt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String title = "Přehled " + DateFormat.format(androidDateFormat, item.startTime)
                        + " - " + DateFormat.format(androidDateFormat, item.endTime - 1);
                Utils.shareText(ActivityReports.this,
                        title,
                        reportText);
            }
        });
        button = (Button) dialogLayout.findViewById(R.id.button_storno);
        button.setVisibility(View.GONE);
        button = (Button) dialogLayout.findViewById(R.id.button_resend);
        button.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Sets the toolbar title from the stored report type. The numbers 0 to 7 match those saved by
     * onOptionsItemSelected, and any other value leaves the title unchanged.
     */
    private void showTitle() {
        switch (Configuration.getReportType(this)) {
            case 0:
                getSupportActionBar().setTitle(getString(R.string.Summary_reports));
                break;
            case 1:
                getSupportActionBar().setTitle(getString(R.string.Receipt_overviews));
                break;
            case 2:
                getSupportActionBar().setTitle(getString(R.string.Item_reports));
                break;
            case 3:
                getSupportActionBar().setTitle(getString(R.string.Sales_reports));
                break;
            case 4:
                getSupportActionBar().setTitle(getString(R.string.Item_reports_in_groups));
                break;
            case 5:
                getSupportActionBar().setTitle(getString(R.string.Sales_reports_in_groups));
                break;
            case 6:
                getSupportActionBar().setTitle(getString(R.string.Sales_reports_in_main_groups));
                break;
            case 7:
                getSupportActionBar().setTitle(getString(R.string.Registered_receipt_overviews));
                break;
        }
    }

    /**
     * Call when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Reports reports = new Reports();
        List<Report> reportList;
        // The list is built once per activity creation. Changing the report type later does not
        // rebuild it; the new type only affects the text made in showReport.
        reportList = reports.createReports(this);

        ListView mainListView = (ListView) findViewById(R.id.listView_reports);
        // An empty operator PIN means no PIN check, so every row is open from the start.
        isPinOk = Configuration.getPinOperator(this).isEmpty();
        mainListView.setAdapter(adapter = new ArrayAdapterReports(this, reportList, isPinOk));
        mainListView.setOnItemClickListener(this);
        showTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reports, menu);
        int reportType = Configuration.getReportType(this);
        // The menu item at index reportType is checked, so the order of items in R.menu.reports
        // must follow the report type numbers 0 to 7.
        menu.getItem(reportType).setChecked(true);
        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long l) {
        // Positions 0 and 1 never need the PIN. For other rows the position is put into the
        // dialog's tag, and onPinOk later parses its argument back into a position.
        if (isPinOk || i <= 1) {
            showReport(i);
        } else {
            DialogFragmentPin dialogFragment = DialogFragmentPin.newInstance(DialogFragmentPin.TYPE_OPERATOR);
            dialogFragment.show(getSupportFragmentManager(), "" + i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is checked before the switch, so items that fall to the default branch are
        // checked too. A report type case only saves the type and updates the title; the list and
        // its sums stay as they are.
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.action_overview:
                Configuration.setReportType(this, 0);
                showTitle();
                return true;
            case R.id.action_details:
                Configuration.setReportType(this, 1);
                showTitle();
                return true;
            case R.id.action_wares:
                Configuration.setReportType(this, 2);
                showTitle();
                return true;
            case R.id.action_sales:
                Configuration.setReportType(this, 3);
                showTitle();
                return true;
            case R.id.action_wares_by_categories:
                Configuration.setReportType(this, 4);
                showTitle();
                return true;
            case R.id.action_sales_by_categories:
                Configuration.setReportType(this, 5);
                showTitle();
                return true;
            case R.id.action_sales_by_main_categories:
                Configuration.setReportType(this, 6);
                showTitle();
                return true;
            case R.id.action_registered_receipts:
                Configuration.setReportType(this, 7);
                showTitle();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the DeviceTc connection whenever the activity leaves the foreground.
        DeviceTc.getInstance().close(this);
    }

    @Override
    public void onPinOk(String pin) {
        adapter.isPinOk = true;
        isPinOk = true;
        adapter.notifyDataSetChanged();
        // The argument is parsed with Integer.valueOf, so it must be a decimal row position; any
        // other text throws NumberFormatException.
        showReport(Integer.valueOf(pin));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Draws one row per Report with its name, date range, sum and currency. Sums of rows past the
     * first two stay hidden until the PIN is accepted, and row 10 gets clickable dates for a
     * custom range.
     */
    class ArrayAdapterReports extends ArrayAdapter<Report> {
        private final List<Report> list;
        private LayoutInflater inflater;
        private boolean isPinOk;

        ArrayAdapterReports(Context context, List<Report> list, boolean isOperatorEnabled) {
            // The base class gets the application context, while rows are inflated with an
            // inflater built from the context passed in.
            super(context.getApplicationContext(), R.layout.layout_reportline, list);
            this.list = list;
            inflater = LayoutInflater.from(context);
            this.isPinOk = isOperatorEnabled;
        }

        /**
         * Builds a local-time timestamp from calendar fields; month is zero-based as in Calendar,
         * which matches the monthOfYear value from DatePicker.
         */
        final long datetime2millis(int year, int month, int day, int hourOfDay, int minute,
                                   int seconds) {
            Calendar cal = new GregorianCalendar();
            cal.set(year, month, day, hourOfDay, minute, seconds);
            return cal.getTimeInMillis();
        }

        /**
         * Makes textView open a date picker preset to today. The chosen day becomes the report's
         * start at 00:00:00 when isFrom is true, and otherwise its end at 23:59:59. Once both ends
         * are set, the sum is queried again from the database.
         */
        private void setListener(final Report report, final TextView textView, final boolean isFrom) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    DatePickerDialog datePicker = new DatePickerDialog(ActivityReports.this,
                            new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            if (isFrom) {
                                report.startTime = datetime2millis(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            } else {
                                report.endTime = datetime2millis(year, monthOfYear, dayOfMonth, 23, 59, 59);
                            }
                            if (report.startTime > 0 && report.endTime > 0) {
                                EetDb db = new EetDb();
                                report.sum = db.getSum(ActivityReports.this, report.startTime, report.endTime);
                            } else {
                                // NaN marks an unknown sum, and getView then leaves the sum text
                                // empty.
                                report.sum = Double.NaN;
                            }
                            notifyDataSetChanged();
                        }
                    }, year, month, day);
                    datePicker.show();
                }
            });
        }

        @Override
        public
        @NonNull
        View getView(int i, View view, @NonNull ViewGroup viewGroup) {
            // reuse views
            final ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.layout_reportline, null, true);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.textView_name);
                holder.fromText = (TextView) view.findViewById(R.id.textView_from);
                holder.toText = (TextView) view.findViewById(R.id.textView_to);
                holder.sumText = (TextView) view.findViewById(R.id.textView_sum);
                holder.currencyText = (TextView) view.findViewById(R.id.textView_currency);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Report report = list.get(i);

            // Only row 10 has editable dates. The other rows clear their listeners and
            // clickability because a recycled view may come from row 10 and still carry its
            // pickers.
            if (i == 10) {
                setListener(report, holder.fromText, true);
                setListener(report, holder.toText, false);
            } else {
                holder.fromText.setOnClickListener(null);
                holder.fromText.setClickable(false);
                holder.toText.setOnClickListener(null);
                holder.toText.setClickable(false);
            }

            String from = report.startTime > 0 ? Utils.getDateAsFixedString(report.startTime) : "zadejte 'od'";
            String to = report.endTime > 0 ? Utils.getDateAsFixedString(report.endTime - 1) : "zadejte 'do'";
            String text1;
            // When both ends format to the same string, the second text view is left empty so the
            // date is not repeated; otherwise it gets " - " followed by the end.
            if (from.equals(to)) {
                text1 = "";
            } else {
                text1 = " - " + to;
            }
            String sum = "";
            // Same rule as onItemClick: rows 0 and 1 always show their sum, and the others show
            // "---" until the PIN is accepted.
            if (isPinOk || i <= 1) {
                if (!Double.isNaN(report.sum)) {
                    sum = DataHelper.formatNumber(report.sum, 0);
                }
            } else {
                sum = "---";
            }

            holder.nameText.setText(report.name);
            holder.fromText.setText(from);
            holder.toText.setText(text1);
            holder.sumText.setText(sum);
            holder.currencyText.setText("Kč");

            return view;
        }

        /**
         * Caches the row's text views in the view's tag so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView nameText;
            TextView fromText;
            TextView toText;
            TextView sumText;
            TextView currencyText;
        }
    }
}
