/*
 * Base AsyncTask that locks screen orientation and shows a non-cancellable progress dialog before
 * the work. Afterwards it shows the returned message, if not null, in a dialog titled from the
 * resource given at construction, then unlocks orientation. The context is held through a weak
 * reference and cast to Activity in both callbacks.
 */
package cz.calnora.eet.babisjevul;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cz.calnora.DialogFragmentOk;
import cz.calnora.Utils;

import java.lang.ref.WeakReference;

public abstract class TaskLongOperation extends AsyncTask<String, String, String> {

	private ProgressDialog dialog;
	private WeakReference<Context> contextRef;
	private String title;
	
	/**
	 * The title string is resolved once here, from the context passed in.
	 */
	public TaskLongOperation(Context context, int resTitleId) {
		contextRef = new WeakReference<Context>(context);
		title = context.getString(resTitleId);
	}

    @Override
    protected void onPostExecute(String message) {
    	Context context = contextRef.get();
    	if (message != null) {
	    	DialogFragmentOk newFragment = DialogFragmentOk.newInstance(title, message);
			newFragment.show(((Activity)context).getFragmentManager(), "dialogOk");
    	}
    	
    	dialog.dismiss();
    	Utils.unlockScreenOrientation((Activity)context);
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	Context context = contextRef.get();
    	Utils.lockScreenOrientation((Activity)context);
    	dialog = new ProgressDialog(context);
    	dialog.setCancelable(false);
    	dialog.setMessage(context.getString(R.string.In_progress_));
    	dialog.show();
    }
}
