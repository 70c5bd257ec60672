/*
 * Builds the rows of a file list from FileInfo entries, reusing recycled row views through a
 * holder stored as the view's tag, so each child view is looked up only once per row. The text
 * colour depends on whether the entry is readable and whether its name matches the mask given at
 * construction. Directories and the back entry get an icon but no size or time.
 */
package cz.calnora;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.calnora.eet.babisjevul.R;

import java.util.List;

public class ArrayAdapterFiles extends ArrayAdapter<FileInfo> {

	private final List<FileInfo> list;
	private String mask;
	
	/**
	 * The caller's list is kept by reference, so getView always reads the current contents of that
	 * same list. The mask is passed to String.matches, so it is a regular expression that must
	 * match the whole name.
	 */
	ArrayAdapterFiles(Context context, List<FileInfo> list, String mask) {
		super(context.getApplicationContext(), R.layout.layout_fileline, list);
		this.list = list;
		this.mask = mask; 
		
		inflater = LayoutInflater.from(context);
	}
	
	class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView fileTime;
		ImageView icon;
	}

	private LayoutInflater inflater; 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		ViewHolder viewHolder;
		// A fresh row has its four child views found once and cached in a new holder set as its
		// tag; a recycled row reads that holder back instead.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.layout_fileline, null, true);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) rowView.findViewById(R.id.imageView_icon);
			viewHolder.fileName = (TextView) rowView.findViewById(R.id.textView_filename);
			viewHolder.fileSize = (TextView) rowView.findViewById(R.id.textView_filesize);
			viewHolder.fileTime = (TextView) rowView.findViewById(R.id.textView_filetime);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		FileInfo fileInfo = list.get(position); 
		int textColor = (fileInfo.isReadable) ? Color.WHITE : 0xFF808080;
		
		// Matching is tried only for readable entries, so an unreadable file keeps the unreadable
		// colour even when its name fits the mask.
		if (fileInfo.isReadable && fileInfo.name.matches(mask)) {
			textColor = 0xFF90CAF9;
		}
		
		viewHolder.fileName.setTextColor(textColor);
		viewHolder.fileName.setText(fileInfo.name);

		viewHolder.fileSize.setText(fileInfo.isDirectory ? "" : fileInfo.sizeAsString);
		
		boolean iconVisible = fileInfo.isDirectory || fileInfo.isBack;
		// INVISIBLE keeps the icon's layout space, so plain files leave a blank slot; the image is
		// replaced only for the back entry or a directory.
		viewHolder.icon.setVisibility(iconVisible ? View.VISIBLE : View.INVISIBLE);
		
		if (fileInfo.isBack) {
			viewHolder.icon.setImageResource(R.drawable.ic_arrow_back_white_36dp);
		} else if (fileInfo.isDirectory) {
			viewHolder.icon.setImageResource(R.drawable.ic_folder_white_36dp);
		}
		
		viewHolder.fileTime.setText(fileInfo.isDirectory ? "" : fileInfo.timeAsString);
		return rowView;
	}
}
