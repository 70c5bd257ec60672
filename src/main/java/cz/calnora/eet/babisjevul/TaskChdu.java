/*
 * Base for background export tasks that also serve as the export listener. onPreExecute and
 * onPostExecute bracket the work with a non-cancellable progress dialog and a result dialog. The
 * listener callbacks feed progress text and print jobs. The context must be an Activity, since the
 * result dialog is shown through its fragment manager.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cz.calnora.DialogFragmentOk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import sk.meldelor.ekasa.ChduExportUtils;
import sk.meldelor.ekasa.chdu.ChduFileInfo;
import sk.meldelor.ekasa.datamessages.DataMessage;

public abstract class TaskChdu extends AsyncTask<String, String, String> implements ChduExportUtils.ExportListener {

	Context context;
	private ProgressDialog dialog;

	TaskChdu(Context context) {
		this.context = context;
	}
	
	@Override
    protected void onCancelled(String result) {
		super.onCancelled(result);
    }

    @Override
    protected void onPostExecute(String result) {
    	dialog.dismiss();
    	DialogFragmentOk newFragment = DialogFragmentOk.newInstance(null, result);
		newFragment.show(((Activity)context).getFragmentManager(), "dialogOk");
    }

    @Override
    protected void onProgressUpdate(String... p) {
        dialog.setMessage(p[0]);
    }  
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	dialog = new ProgressDialog(context);
    	dialog.setCancelable(false);
    	dialog.show();
    }

	/**
	 * Consecutive lines are joined with newlines, and each line starting with "QR: " becomes its
	 * own entry; e.g. "A\nQR: x\nB" gives ["A\n", "QR: x", "B\n"].
	 */
	@Override
	public void onPrint(String text) {
		// text blocks separated by "QR: " lines
		List<Object> printerOutput = new ArrayList<>();
		String[] lines = text.split("\\r?\\n");
		StringBuffer sb = new StringBuffer(1024);
		for (String line:lines) {
			if (line.startsWith("QR: ")) {
				if (sb.length() > 0) printerOutput.add(sb.toString());
				sb.setLength(0);
				printerOutput.add(line);
			} else {
				sb.append(line).append("\n");
			}
		}
		if (sb.length() > 0) printerOutput.add(sb.toString());
		EkasaUtils.printViaChdu(context, printerOutput);
	}

	/**
	 * publishProgress passes the text to onProgressUpdate on the UI thread, which shows it in the
	 * dialog.
	 */
	@Override
	public void onProgress(int current, int max) {
		publishProgress("Záznam " + current + " z " + max);
	}

	@Override
	public void onMessage(DataMessage message) {
		
	}

	@Override
	public boolean onFile(ChduFileInfo fileInfo) throws IOException, XmlPullParserException {
		return false;
	}

}
