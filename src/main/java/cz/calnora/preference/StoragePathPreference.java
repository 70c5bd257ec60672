/*
 * Shows and stores a user-chosen storage location as a preference. The persisted value is either a
 * plain file-system path or a content tree URI string. Below Android 6 a click opens a
 * DialogFragmentSelectFile, and the chosen path comes back through onFileSelected. setValue takes
 * a tree URI, claims persistable access to it and stores it. The summary is rebuilt from the
 * persisted value and turns red when the location cannot be written.
 */
package cz.calnora.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.provider.DocumentFile;
import android.util.AttributeSet;
import android.view.View;

import cz.calnora.DialogFragmentSelectFile;

import java.io.File;

public class StoragePathPreference extends Preference
	implements DialogFragmentSelectFile.OnFileSelectedListener
{
	/**
	 * Fragment tag used both to show the dialog and to find it again after the activity is
	 * recreated.
	 */
	private static final String TAG_FRAGMENT = "dialogSelectStoragePath";

	public StoragePathPreference(Context context, AttributeSet attr)
	{
		super(context, attr);
	}

	/**
	 * For a content URI the summary is a prefix plus the URI's last path segment with one trailing
	 * colon cut, so a segment "primary:" shows as "primary". A plain path is shown as is. Either
	 * gets the warning suffix in red when not writable, and an empty value keeps the current
	 * summary.
	 */
	private CharSequence createSummary()
	{
		String mDownloadedDirString = getPersistedString("");
		CharSequence summary = mDownloadedDirString;
		if (mDownloadedDirString.startsWith("content:"))
		{
			String tmp = "Úložiště " + Uri.parse(mDownloadedDirString).getLastPathSegment();
			if (tmp.endsWith(":")) tmp = tmp.substring(0, tmp.length() - 1);
			DocumentFile df = DocumentFile.fromTreeUri(getContext(), Uri.parse(mDownloadedDirString));
			if (df != null && !df.canWrite())
			{
				summary = PreferenceHelper.getRedText(tmp + " - nelze zapisovat!");
			}
			else
			{
				summary = tmp;
			}
		}
		else if (!mDownloadedDirString.isEmpty())
		{
			File df = new File(mDownloadedDirString);
			if (!df.canWrite()) summary = PreferenceHelper.getRedText(summary + " - nelze zapisovat!");
		}
		else
		{
			summary = getSummary();
		}

		return summary;
	}

	@Override
	protected void onAttachedToActivity()
	{
		super.onAttachedToActivity();

		try
		{
			// Reattaches this preference as listener to a dialog left open across recreation; a
			// failed cast or lookup is ignored.
			DialogFragmentSelectFile df = (DialogFragmentSelectFile) (((Activity) getContext()).getFragmentManager().findFragmentByTag(TAG_FRAGMENT));
			if (df != null)
			{
				df.setListener(this);
			}
		}
		catch (Exception e)
		{
		}
	}

	protected void onBindView(View view)
	{
		try
		{
			setSummary(createSummary());
		}
		catch (Exception e)
		{
		}
		super.onBindView(view);
	}

	@Override
	protected void onClick()
	{
		super.onClick();

		Activity act = (Activity) getContext();

		// Request code 13 is passed along with the permission check; without granted permission
		// nothing opens.
		if (!PreferenceHelper.isStoragePermissionsGranted(act, 13)) return;

		// Only below API 23 is the dialog shown here; on newer versions this method does nothing
		// further after the permission check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			DialogFragmentSelectFile df = DialogFragmentSelectFile.newInstance(getPersistedString(Environment.getExternalStorageDirectory() + "/"), null, true);
			df.setListener(this);
			df.show(act.getFragmentManager(), TAG_FRAGMENT);
		}

	}

	@Override
	public void onFileSelected(String fullPath)
	{
		persistString(fullPath);
		setSummary(fullPath);
	}

	@TargetApi(19)
	public void setValue(Uri uri)
	{
		getContext().grantUriPermission(getContext().getPackageName(), uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		// Keeps read and write access across restarts, then drops write access on every other
		// persisted URI whose string differs, so only the chosen tree stays writable.
		getContext().getContentResolver().takePersistableUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

		// release the write permission of all other persisted URIs
		for (UriPermission perm : getContext().getContentResolver().getPersistedUriPermissions())
		{
			if (!uri.toString().equals(perm.getUri().toString()))
			{
				getContext().getContentResolver().releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}

		persistString(uri.toString());
		setSummary(createSummary());
	}
}
