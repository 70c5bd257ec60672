/*
 * Lets the user restore settings from a Gmail message: a click checks the storage permission and
 * starts TaskGetList, which searches Gmail for messages whose subject matches namePrefix and shows
 * them in a DialogFragmentSelectGmail. The dialog reports the pick through onFileSelected, which
 * starts TaskGetMessage to run downloadAndImport off the UI thread. Both tasks lock the screen
 * orientation and show a progress dialog before running, then remove that dialog by tag, report
 * the outcome and unlock afterwards. The type attribute chooses between importing the first saved
 * attachment ("all") and applying the message body as preference XML.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import cz.calnora.DialogFragmentOk;
import cz.calnora.DialogFragmentProgress;
import cz.calnora.DialogFragmentSelectGmail;
import cz.calnora.FileInfo;
import cz.calnora.Utils;
import cz.calnora.eet.babisjevul.Configuration;
import cz.calnora.eet.babisjevul.GmailHelper;

import java.util.List;

public class ImportFromGmailPreference extends Preference implements DialogFragmentSelectGmail.OnGmailSelectedListener
{
	/**
	 * Namespace URI under which the custom namePrefix and type attributes are read from the
	 * preference's XML declaration.
	 */
	private static final String MOBILECITYNS = "http://calnora.cz";
	private static final String TAG_SELECT_GMAIL = "dialogSelect";
	private String namePrefix;
	private String type;

	public ImportFromGmailPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// An absent attribute leaves the field null; a null type matches no "all" check, so the
		// body-as-XML branch is used.
		namePrefix = attrs.getAttributeValue(MOBILECITYNS, "namePrefix");
		type = attrs.getAttributeValue(MOBILECITYNS, "type");
	}

	/**
	 * Called only from TaskGetMessage.doInBackground; every exception thrown here becomes the
	 * error text of the result dialog.
	 */
	private void downloadAndImport(String id) throws Exception
	{
		GmailHelper helper = new GmailHelper(getContext());
		if ("all".equals(type))
		{
			// Attachments are written to the root of external storage, which needs the storage
			// permission checked in onClick.
			String storageDir = Environment.getExternalStorageDirectory() + "/";
			String[] files = helper.loadMessageAttachments(id, storageDir);
			if (files.length<1)
				throw new Exception("Žádný soubor nebyl nalezen.");

			// Only the first saved file is imported; any further attachments are left unused.
			ImportPreference.importAll(getContext(), files[0]);
		}
		else
		{
			String xml = helper.loadMessageBody(id);
			if (xml.isEmpty())
				throw new Exception("Soubor je prázdný.");

			if (!xml.startsWith("<?xml"))
				throw new Exception("Soubor není XML.");

			// Counters are read before the XML overwrites them, so restoring an older backup
			// cannot move them backwards.
			String receiptNumber = Configuration.getNextReceiptNumber(getContext());
			String noregNumber = Configuration.getNextNoregReceiptNumber(getContext());

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			PreferenceHelper.setPreferencesByXml(preferences, xml);

			String newReceiptNumber = Configuration.getNextReceiptNumber(getContext());
			// Example: current next number 120 and backup value 95 gives 120 > 95, so 120 is
			// written back; a non-numeric value throws NumberFormatException and is reported as an
			// error.
			if (Integer.valueOf(receiptNumber)>Integer.valueOf(newReceiptNumber))
			{
				// starší záloha nastavení, chceme zachovat vyšší číslo:
				Configuration.setNextReceiptNumber(getContext(), receiptNumber);
			}

			String newNoregNumber = Configuration.getNextNoregReceiptNumber(getContext());
			if (Integer.valueOf(noregNumber)>Integer.valueOf(newNoregNumber))
			{
				// starší záloha nastavení, chceme zachovat vyšší číslo:
				Configuration.setNextNoregReceiptNumber(getContext(), noregNumber);
			}
		}
	}

	@Override
	protected void onAttachedToActivity()
	{
		super.onAttachedToActivity();

		try
		{
			// Re-attaches this preference as listener to a selection dialog still held by the
			// fragment manager, for example after the activity was recreated; a failed cast or
			// lookup is ignored.
			FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
			DialogFragmentSelectGmail selectGmail = (DialogFragmentSelectGmail) fragmentManager.findFragmentByTag(TAG_SELECT_GMAIL);
			if (selectGmail != null)
			{
				selectGmail.setListener(this);
			}
		}
		catch (Exception ignored)	{	}
	}

	@Override
	protected void onClick()
	{
		super.onClick();

		// When this returns false the click does nothing more and no search starts.
		if (!PreferenceHelper.isStoragePermissionsGranted((Activity)getContext(), 13))
			return;

		new TaskGetList().execute();
	}

	@Override
	public void onFileSelected(FileInfo file)
	{
		new TaskGetMessage().execute(file);
	}

	private class TaskGetList extends AsyncTask<String, Integer, Integer>
	{
		private static final String TAG_PROGRESS = "dialogProgress";
		private List<FileInfo> files;
		private String errorMessage;

		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				GmailHelper helper = new GmailHelper(getContext());
				// Gmail search syntax limiting the listing to messages whose subject matches the
				// prefix.
				String query = "subject:" + namePrefix;
				files = helper.loadListMessages(query);
			}
			catch (UserRecoverableAuthIOException e)
			{
				// The exception carries an intent that lets the user grant Gmail access; returning
				// 1 makes onPostExecute ask the user to retry.
				Intent intent = e.getIntent();
				getContext().startActivity(intent);
				return 1;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				errorMessage = Utils.getExceptionMessage(e);
				return 2;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
			DialogFragmentProgress fragmentProgress = (DialogFragmentProgress) fragmentManager.findFragmentByTag(TAG_PROGRESS);
			// commitAllowingStateLoss lets the dialog be removed even if the activity has already
			// saved its state.
			fragmentManager.beginTransaction().remove(fragmentProgress).commitAllowingStateLoss();

			// Result codes: 0 success, 1 access refused (intent already started), 2 any other
			// failure with errorMessage set.
			if (result==0)
			{
				if (files.size()==0)
				{
					String message = "Nebyl nalezen žádný soubor.";
					try
					{
						DialogFragmentOk.newInstance(null, message).show(fragmentManager, "dialogOk");
					}
					catch (Exception ignored)	{	}
				}
				else
				{
					DialogFragmentSelectGmail fragmentSelectGmail = DialogFragmentSelectGmail.newInstance(files);
					// The listener must be set before showing, so the user's choice reaches
					// onFileSelected.
					fragmentSelectGmail.setListener(ImportFromGmailPreference.this);
					try
					{
						fragmentSelectGmail.show(fragmentManager, TAG_SELECT_GMAIL);
					}
					catch (Exception ignored)	{	}
				}
			}
			else
			{
				String message;
				if (result==1)
					message = "Přístup na Gmail byl odmítnut kvůli chybějícímu oprávnění. Pokud je nyní oprávnění povolené, zkuste akci znovu.";
				else
					message = "Nastala chyba u přístupu k Gmailu.\n\n" + errorMessage;
				try
				{
					DialogFragmentOk.newInstance("Obnovení nastavení", message).show(fragmentManager, "dialogOk");
				}
				catch (Exception ignored)	{	}
			}

			Utils.unlockScreenOrientation((Activity) getContext());
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Holding the orientation keeps the activity from being recreated while the task runs
			// and its callbacks cast getContext() to Activity.
			Utils.lockScreenOrientation((Activity) getContext());

			FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
			DialogFragmentProgress fragmentProgress = DialogFragmentProgress.newInstance("Probíhá komunikace s Gmailem...");
			fragmentProgress.show(fragmentManager, TAG_PROGRESS);
		}
	}

	private class TaskGetMessage extends AsyncTask<FileInfo, Integer, Integer>
	{
		/**
		 * A tag different from TaskGetList's keeps the two progress dialogs from being confused
		 * when looked up.
		 */
		private static final String TAG_PROGRESS = "dialogProgress2";
		private String errorMessage;
		private FileInfo file;

		@Override
		protected Integer doInBackground(FileInfo... params)
		{
			// Kept in a field because onPostExecute names the file in its message.
			file = params[0];

			try
			{
				downloadAndImport(file.id);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				errorMessage = Utils.getExceptionMessage(e);
				return 2;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
			DialogFragmentProgress fragmentProgress = (DialogFragmentProgress) fragmentManager.findFragmentByTag(TAG_PROGRESS);
			fragmentManager.beginTransaction().remove(fragmentProgress).commitAllowingStateLoss();

			// Type "all" shows a result dialog here only on failure.
			if (!"all".equals(type) || result != 0)
			{
				// Success text, replaced below by the error text when result is not 0.
				String message = "Podle souboru\n"+file.name;
				if (result != 0)
					message = "Nastala chyba u čtení konfigurace ze souboru\n"+file.name+"\n\n" + errorMessage;

				try
				{
					DialogFragmentOk.newInstance("Obnovení nastavení", message).show(fragmentManager, "dialogOk");
				}
				catch (Exception ignored)	{	}
			}

			Utils.unlockScreenOrientation((Activity) getContext());

			// Recreating the activity rebuilds the settings screen so it shows the values just
			// applied from the XML; the "all" branch skips this.
			if (result==0 && !"all".equals(type))
				((Activity) getContext()).recreate();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			Utils.lockScreenOrientation((Activity) getContext());

			FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
			DialogFragmentProgress fragmentProgress = DialogFragmentProgress.newInstance("Probíhá komunikace s Gmailem...");
			fragmentProgress.show(fragmentManager, TAG_PROGRESS);
		}
	}
}
