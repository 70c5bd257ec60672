/*
 * Shows a given list of FileInfo entries in a dialog and passes the tapped entry to an
 * OnGmailSelectedListener. The list travels through the fragment arguments as JSON of the form
 * {"infos":[...]}. newInstance writes it with getFileInfosAsJsonString, and onCreateDialog
 * rebuilds it with setFileInfosByJsonString. setListener must be called before an item is tapped,
 * since the click handler uses listener directly.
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
import android.widget.ListView;

import cz.calnora.eet.babisjevul.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogFragmentSelectGmail extends DialogFragment {
	private List<FileInfo> list;
	private OnGmailSelectedListener listener;
		
	public interface OnGmailSelectedListener {
        void onFileSelected(FileInfo fileInfo);
    }
	
	/**
	 * Each entry becomes one array element through getFileInfoAsJsonObject. The array is attached
	 * only after the loop, so an exception on any entry leaves "{}". The reader then fails on the
	 * missing "infos" and shows an empty list.
	 */
	private static String getFileInfosAsJsonString(List<FileInfo> list){
		JSONObject listJsonObj = new JSONObject();
		try{
			JSONArray fileInfos = new JSONArray();
			
			for(FileInfo fileInfo: list){
				JSONObject fileInfoJsonObj = fileInfo.getFileInfoAsJsonObject();
				fileInfos.put(fileInfoJsonObj);
			}
			
			listJsonObj.put("infos", fileInfos);
		}catch(Exception e){
			e.printStackTrace();
		}
		return listJsonObj.toString();
	}
	
	/**
	 * Appends to infos rather than replacing its contents. A bad element ends the loop, and the
	 * entries read before it are kept.
	 */
	public static void setFileInfosByJsonString(String jsonListString, List<FileInfo> infos){
		try{
			JSONObject fullObj = new JSONObject(jsonListString);
			JSONArray infosArr = fullObj.getJSONArray("infos");
			
			for(int i=0; i < infosArr.length(); i++){
				JSONObject info = infosArr.getJSONObject(i);

				infos.add(new FileInfo(info));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			FileInfo info = list.get(position);
			listener.onFileSelected(info);
			dismiss();
		}
	};
	
    /** Create new instance.
     *
     * @param list files to choose from
     * @return new instance */
    public static DialogFragmentSelectGmail newInstance(List<FileInfo> list) {
        final DialogFragmentSelectGmail f = new DialogFragmentSelectGmail();
        final Bundle args = new Bundle();
        
        String jsonFiList = getFileInfosAsJsonString(list);
        args.putString("list", jsonFiList);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The new list is assigned to the field before parsing, so the click handler indexes the
        // same list the adapter shows.
        setFileInfosByJsonString(getArguments().getString("list"), list = new ArrayList<>());
        
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.layout_filelist, null); 
        ListView listView = (ListView)view.findViewById(R.id.listView_files);
        // Passes ".+" as the mask, the same pattern MaskToRegexp produces from "*".
        ArrayAdapterFiles adapter = new ArrayAdapterFiles(getActivity(), list, ".+");
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);
        
        // Only entries can be chosen here, so the folder button from the shared layout is hidden.
        view.findViewById(R.id.button_selectFolder).setVisibility(View.GONE);
       
        return new AlertDialog.Builder(getActivity()).setView(view).setTitle("Vyberte soubor").create();
        
    }
    
    
    @Override
    public void onResume() {
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Writes the current list back as JSON under the same "list" key used in the arguments.
    	outState.putString("list", getFileInfosAsJsonString(list));
    }

    public void setListener(OnGmailSelectedListener listener) {
    	this.listener = listener;
    }

}
