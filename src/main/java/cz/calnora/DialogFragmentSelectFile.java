/*
 * Shows a dialog for browsing the file system and reports a chosen file or folder path to an
 * OnFileSelectedListener. onCreateDialog reads the mask and the start directory from its
 * arguments, or the saved directory after recreation. fillList then rebuilds the list shared with
 * the adapter. Item clicks move dir into a folder, move up through the back entry, or report a
 * file's full path and close the dialog. In folder mode, the button reports dir with a trailing
 * slash. If setListener was not called, the listener is taken from the hosting activity on first
 * use.
 */
package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cz.calnora.eet.babisjevul.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DialogFragmentSelectFile extends DialogFragment
{
	private List<FileInfo> list;
	private ArrayAdapterFiles adapter;
	private String dir;
	private String mask;
	private OnFileSelectedListener listener;
	private boolean isSelectFolder;
		
	/**
	 * Converts a wildcard mask to a regular expression: "." becomes a literal dot, "*" becomes
	 * ".+" (one or more characters), and other characters pass through unchanged. For example,
	 * "*.txt" becomes ".+\.txt".
	 */
	private static String MaskToRegexp(String mask)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < mask.length(); i++)
		{
			switch (mask.charAt(i))
			{
				case '.':
					buf.append("\\.");
					break;
				case '*':
					buf.append(".+");
					break;
				default:
					buf.append(mask.charAt(i));
			}
		}
		return buf.toString();
	}
	
	
	/**
	 * An empty dir is listed as the root and gets no back entry. Any other dir first gets a back
	 * entry built from its path, marked with whether it is readable. Entries are sorted so that
	 * directories (prefixed with a space) come before files (prefixed with "~"), each group by
	 * upper-cased name. If listFiles returns null, only the back entry remains.
	 */
	private void fillList(List<FileInfo> list, String dir)
	{
		list.clear();
		if (dir.isEmpty())
		{
			dir = "/";
		} else
		{
			FileInfo backItem = new FileInfo(dir);
			backItem.isReadable = new File(dir).canRead();
			list.add(backItem);
		}
			
		File rootDir = new File(dir);
		File[] fileList = rootDir.listFiles();
		
		if (fileList !=  null)
		{
			Arrays.sort(fileList, new Comparator<File>()
			{
                @Override
                public int compare(File f1, File f2)
                {
                    String n1 = (f1.isDirectory() ? " " : "~") + f1.getName().toUpperCase();
                    String n2 = (f2.isDirectory() ? " " : "~") + f2.getName().toUpperCase();
                    return n1.compareTo(n2);
                }
            });
			
			for (File f : fileList)
			{
				FileInfo fi = new FileInfo(f);
				fi.isReadable = f.canRead();
				list.add(fi);					
			}
		}
	}
			
	/**
	 * The folder-mode button reports the current directory with a trailing slash and closes the
	 * dialog.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View view)
		{
			if (listener == null)
			{
				listener = (OnFileSelectedListener)getActivity();
			}
			listener.onFileSelected(dir + "/");
			dismiss();			
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
		{
			FileInfo info = list.get(position);
			if (info.isDirectory)
			{
				// Appends the folder name without a doubled slash at the root: "/" plus "sdcard"
				// gives "/sdcard", and "/sdcard" plus "Download" gives "/sdcard/Download".
				dir += (dir.equals("/") ? info.name : "/" + info.name);
			} else
			if (info.isBack)
			{
				// Cuts the path at the last slash, so "/sdcard/Download" becomes "/sdcard" and
				// "/sdcard" becomes "", which fillList lists as the root.
				dir = dir.substring(0, dir.lastIndexOf('/'));
			} else
			{
				// Files are reported only in file mode. An entry named "/" and files in folder
				// mode just fall through to the refresh.
				if (!info.name.equals("/") && !isSelectFolder)
				{
					dir += (dir.equals("/") ? info.name : "/" + info.name);					
					if (listener == null)
					{
						listener = (OnFileSelectedListener)getActivity();
					}
					listener.onFileSelected(dir);
					dismiss();
					return;
				}
			}
			// The adapter holds this same list, so refilling it and notifying the adapter updates
			// the view.
			fillList(list, dir);
			adapter.notifyDataSetChanged();
		}
	};
	
    public interface OnFileSelectedListener
    {
        /**
         * @param filename the filename
         */
        void onFileSelected(String filename);
    }


    /** Create new instance.
     *
     * @param dir Target directory.
     * @param mask filter mask. If null, no mask is used.
     * @param selectFolder True, if folder should be selected or false, if file
     * @return new instance */
    public static DialogFragmentSelectFile newInstance(final String dir, final String mask, final boolean selectFolder)
    {
            final DialogFragmentSelectFile f = new DialogFragmentSelectFile();
            final Bundle args = new Bundle();
            args.putString("dir", dir);
            args.putString("mask", mask);
            args.putBoolean("isSelectFolder", selectFolder);
            f.setArguments(args);
            return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
    	mask = getArguments().getString("mask");
    	isSelectFolder = getArguments().getBoolean("isSelectFolder");
        // After recreation, the saved directory is used instead of the argument, so the browsing
        // position is kept.
        dir = (savedInstanceState == null ? getArguments() : savedInstanceState).getString("dir");
        if (mask == null) mask = "";
        else mask = MaskToRegexp(mask);
        // Strips a trailing slash except from "/" itself, so "/sdcard/" becomes "/sdcard". This
        // keeps the path joins in the click handler from doubling slashes.
        if ((dir != null) && (dir.length() > 1) && (dir.endsWith("/")))
        {
        	dir = dir.substring(0, dir.length() - 1);
        }
        list = new ArrayList<>();
        fillList(list, dir);
        
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.layout_filelist, null); 
        ListView listView = (ListView)view.findViewById(R.id.listView_files);
        adapter = new ArrayAdapterFiles(getActivity(), list, mask);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);
        
        Button button = (Button)view.findViewById(R.id.button_selectFolder);
        if (!isSelectFolder)
        {
        	button.setVisibility(View.GONE);
        } else
        {
        	button.setOnClickListener(onClickListener);
        }
        
        return new AlertDialog.Builder(getActivity())
         .setView(view)
         .setTitle(isSelectFolder ? "Vyberte složku" : "Vyberte soubor")
         .create();
    }
    
    
    @Override
    public void onResume() {
        // Stretches the dialog window to the full height of its parent.
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the current directory, which onCreateDialog reads back after recreation.
            outState.putString("dir", dir);
    }

    public void setListener(OnFileSelectedListener listener)
    {
    	this.listener = listener;
    }

	
}
