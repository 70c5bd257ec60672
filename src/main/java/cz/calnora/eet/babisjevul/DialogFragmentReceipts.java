/*
 * Shows one receipt at a time in a title-less dialog, using a ViewPager over the receipt list
 * owned by ActivityReceipts, with buttons that act on the receipt on screen. onCreateView wires up
 * the buttons and the pager. onPageSelected keeps the receipt field in step with the page, loads
 * the receipt's items from EetDb on first view, and enables resend and storno according to the
 * receipt's state. Print, save and the two share buttons render text through ReceiptHelper, while
 * resend hands the receipt to EetResenderTask. Storno may first pass through DialogFragmentPin,
 * whose onPinOk callback dismisses this dialog and opens the storno screen.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cz.calnora.AndroidPrinter;
import cz.calnora.PdfCreatorFree;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class DialogFragmentReceipts
        extends DialogFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener, DialogFragmentPin.PinDialogListener
{
    /**
     * Kept as fields because onPageSelected changes their enabled state every time the page
     * changes.
     */
    private Button         buttonResend;
    private Button         buttonStorno;
    /**
     * The same list object as ActivityReceipts.receipts, assigned by the ReceiptAdapter
     * constructor, so it stays null until onCreateView has built the adapter.
     */
    private List<Receipt>  receipts;
    /**
     * The receipt on the current page; every button handler and onPinOk act on it.
     */
    private Receipt        receipt;

    private class ReceiptAdapter extends FragmentStatePagerAdapter {

        /**
         * Casts the hosting activity to ActivityReceipts, so this dialog can only work when shown
         * from that activity.
         */
        ReceiptAdapter(FragmentManager fm) {
            super(fm);
            receipts = ((ActivityReceipts) getActivity()).receipts;
        }

        @Override
        public int getCount() {
            return receipts.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only its position. FragmentStatePagerAdapter creates pages on
            // demand and may destroy and recreate them as the user swipes.
            Bundle args = new Bundle();
            args.putInt("pos", position);
            Fragment fragment = new FragmentReceipt();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * The position selects the page the pager opens on.
     */
    public static DialogFragmentReceipts newInstance(int position) {

        DialogFragmentReceipts dfl = new DialogFragmentReceipts();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        dfl.setArguments(args);
        dfl.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dfl;
    }

    /**
     * With no operator PIN configured, the PIN dialog is skipped and the storno opens at once.
     * Otherwise the PIN dialog is shown with the tag "storno" and calls back onPinOk once the
     * right PIN is typed.
     */
    private void storno() {
        String s = Configuration.getPinOperator(getActivity());
        if (!s.isEmpty()) {
            DialogFragmentPin dfl = DialogFragmentPin.newInstance(DialogFragmentPin.TYPE_OPERATOR);
            dfl.show(getFragmentManager(), "storno");
        }
        else {
            onPinOk("storno");
        }
    }

    /**
     * The receipt always goes to the Epson printing path. When the print manager option is on, it
     * is also written as a PDF and sent to the Android print framework.
     */
    void printReceipt(Receipt receipt, String text) {
        String qrData = ReceiptHelper.getQrDataByLicense(getActivity(), true, receipt);
        ReceiptHelper.printViaEpson(getActivity(), text, true, qrData);

        boolean printManager = Configuration.isPrintManager(getActivity());
        if (printManager) {
            // The PDF always goes to the same file in external storage, so each print overwrites
            // the previous one; only the print job name carries the receipt timestamp.
            String filepath    = Environment.getExternalStorageDirectory() + "/uctenka.pdf";
            // The logo is stored in the configuration as Base64 text and is decoded to raw bytes
            // for the PDF.
            byte[] logo        = Base64.decode(Configuration.getLogo(getActivity()), Base64.DEFAULT);
            int lineLength     = Configuration.getLineLength(getActivity());
            int pdfFontSize    = Configuration.getPdfFontSize(getActivity());
            new PdfCreatorFree().createFile(filepath,
                    text,
                    true,
                    logo, lineLength, pdfFontSize);

            String d = Utils.getFileTimestamp(receipt.getDatetime());
            String fileName = "uctenka_" + d + ".pdf";
            new AndroidPrinter().printDocument(getActivity(), filepath, "EET účtenka", fileName);
        }
    }

    void saveReceipt(Receipt receipt, String text) {

        String folder = Configuration.getStoragePath(getActivity(), false);
        String d = Utils.getFileTimestamp(receipt.getDatetime());
        // The receipt number is appended to the timestamp, which keeps file names apart for
        // receipts that share a timestamp.
        String fileName = "uctenka_" + d + "_" + receipt.getNumber();
        Utils.saveFile(getActivity(), folder, fileName, Utils.MIME_TXT, text);
        // The message shown is read from Utils.lastResult right after saveFile returns.
        Utils.showDialogOK(getActivity(), "Účtenka", Utils.lastResult);
    }

    void openStorno(Receipt receipt) {
        // Receipts of type 19 are withdrawn through DialogFragmentEkasaSpecialReceipt in mode 2.
        // Every other type opens ActivityStorno with the receipt id and request code 1.
        if (receipt.getType() == 19) {
            DialogFragmentEkasaSpecialReceipt dfl = DialogFragmentEkasaSpecialReceipt
                    .newInstance(2, receipt);
            dfl.show(getFragmentManager(), "dialogWithdraw");
        }
        else {
            Intent i = new Intent(getActivity(), ActivityStorno.class);
            i.putExtra("RECEIPT_ID", receipt.getId());
            startActivityForResult(i, 1);
        }
    }

    // listener

    @Override
    public void onClick(View v) {
        // text is declared in the print case and reused by the later cases, because the whole
        // switch body is one scope.
        switch (v.getId()) {
            case R.id.button_print:
                String text = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                printReceipt(receipt, text);
                break;

            case R.id.button_resend: {
                // The task takes a list, so the single receipt is wrapped in one; buttonResend is
                // handed over with it.
                List<Receipt> list = new ArrayList<Receipt>();
                list.add(receipt);
                new EetResenderTask(getActivity(), list, buttonResend, false).execute();
                break;
            }
            case R.id.button_save:
                text = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                saveReceipt(receipt, text);
                break;

            case R.id.button_sharePdf: {
                String subject = "EET účtenka " + Receipt.getDatetimeAsString(receipt.getDatetime());
                String body = "Vaše účtenka...\n\n" + Configuration.getReceiptFooter(getActivity());

                int pdfFontSize = Configuration.getPdfFontSize(getActivity());
                text = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                Utils.sharePdf(getActivity(), subject, body, text, "uctenka.pdf", pdfFontSize);
                break;
            }

            case R.id.button_shareTxt: {
                String subject = "EET účtenka " + Utils.getDatetimeAsString(receipt.getDatetime());
                text = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                Utils.shareText(getActivity(), subject, text);
                break;
            }

            case R.id.button_storno: {
                storno();
                break;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_receipt, container); // hlavni layout
        ((Button) view.findViewById(R.id.button_print)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.button_save)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.button_sharePdf)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.button_shareTxt)).setOnClickListener(this);
        (buttonStorno = (Button) view.findViewById(R.id.button_storno)).setOnClickListener(this);
        (buttonResend = (Button) view.findViewById(R.id.button_resend)).setOnClickListener(this);
        // The adapter must be set before onPageSelected runs, because the adapter's constructor is
        // what fills the receipts list.
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager_receipts);
        viewPager.setAdapter(new ReceiptAdapter(getChildFragmentManager()));
        int position = getArguments().getInt("pos");
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(position);
        // Called directly because the pager does not report selecting the page it already shows,
        // such as position 0. This sets receipt and the button states in every case.
        onPageSelected(viewPager.getCurrentItem());

        return view;
    }

    /**
     * Required by ViewPager.OnPageChangeListener; only page selection matters here.
     */
    @Override public void onPageScrollStateChanged           (int s) {}
    @Override public void onPageScrolled          (int a, float b, int c) {}

    @Override
    public void onPageSelected(int position) {
        receipt = receipts.get(position);
        // Items are loaded once per receipt and cached on the object: the type 0 items whose
        // parent is this receipt's id.
        if (receipt.getItems() == null) {
            EetDb db = new EetDb();
            List<Item> items = db.getItemsByTypeAndParentId(getActivity(), 0, receipt.getId());
            receipt.setItems(items);
        }
        // Resend is offered only when no FIK is stored and the type is neither 16 nor 17. For
        // example, a type 0 receipt with an empty FIK enables it, but one with a FIK does not.
        buttonResend.setEnabled(
                ((receipt.getFik() == null) || receipt.getFik().isEmpty())
                && (receipt.getType() != 16)
                && (receipt.getType() != 17));
        // Storno is allowed only for type 0 receipts.
        buttonStorno.setEnabled(receipt.getType() == 0);
    }

    @Override
    public void onPinOk(String s) {
        // The tag argument is ignored; the storno opens for whichever receipt is current.
        dismiss();
        openStorno(receipt);
    }


}
