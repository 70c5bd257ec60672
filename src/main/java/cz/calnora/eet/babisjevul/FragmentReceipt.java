/*
 * Shows one receipt, chosen by the "pos" argument from the hosting ActivityReceipts' list, as text
 * with a logo and a QR image above it. Items are loaded from the database on first display and
 * kept on the shared Receipt. The text and the QR size are both scaled to the configured line
 * length.
 */
package cz.calnora.eet.babisjevul;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.calnora.BitmapImageView;
import cz.calnora.Utils;
import cz.calnora.preference.ImagePreference;

public class FragmentReceipt extends Fragment  {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.layout_receipt_content, container, false);

        // select receipt on posiion
        int pos = getArguments().getInt("pos");
        // The host must be an ActivityReceipts, and "pos" must be a valid index into its receipts
        // list.
        Receipt receipt = ((ActivityReceipts) getActivity()).receipts.get(pos);

        // load items if not loaded yet
        if (receipt.getItems() == null) {
            // The loaded items stay on the shared Receipt object, so later views of the same
            // receipt skip the database.
            receipt.setItems(new EetDb().getItemsByTypeAndParentId(getActivity(), 0, receipt.getId()));
        }

        // whole receipt content
        String content = Utils.trimRight(ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt));
        content = content + "\n";

        // decode logo
        final Bitmap logo = ImagePreference.decodeBase64(Configuration.getLogo(getActivity()));
        if (logo != null) {
            logo.setDensity(120);
            BitmapImageView imageView = (BitmapImageView) view.findViewById(R.id.imageView_logo);
            imageView.setRatio(((double)logo.getHeight())/((double)logo.getWidth()));       // aspect ratio
            imageView.setImageBitmap(logo);
        }

        // now set QR code
        Bitmap qrCode = ReceiptHelper.encodeAsQrBitmap(ReceiptHelper.getQrDataByLicense(getActivity(), true, receipt), Configuration.getLineLength(getActivity()) < 48 ? 384 : 576);
        if (qrCode != null) {
            qrCode.setDensity(120);
            BitmapImageView imageView = (BitmapImageView) view.findViewById(R.id.imageView_qr);
            imageView.setRatio(((double)qrCode.getHeight())/((double)qrCode.getWidth()));       // aspect ratio
            imageView.setImageBitmap(qrCode);
        }

        // set receipt
        TextView textView = (TextView) view.findViewById(R.id.textView_receipt);
        // The text size is inversely proportional to the characters per line, so lines fill a
        // similar width. Example: 32 characters gives about 12.3, and 48 gives about 8.2.
        textView.setTextSize(394.0F/Configuration.getLineLength(getActivity()));
        textView.setText(content);

        return view;
    }

}
