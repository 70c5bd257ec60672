/*
 * Holds one file entry's id, name, size and modification time, with display strings, built from a
 * File, a JSON object or plain values. The JSON form carries only id, name, time and size; reading
 * it back rebuilds the size and time strings.
 */
package cz.calnora;

import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class FileInfo {

    public String id;
    public String name;
    public boolean isDirectory;
    public boolean isBack;
    public boolean isReadable;
    public long time;
    public String timeAsString;
    public long size;
    public String sizeAsString;

    /**
     * Only name and isBack are set; all other fields keep their defaults.
     */
    public FileInfo(String name) {
        this.name = name;
        this.isBack = true;
    }

    /**
     * Divides by 1024 until the value is below 1024. One truncated decimal is added only when the
     * result is under 10 and the last division left a remainder: 1536 gives "1.5 KB", 2,500,000
     * gives "2.3 MB", and 20,000 gives "19 KB".
     */
    private String size2string(long size) {
        int i = 0;
        long rest = 0;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        while ((size >= 1024)) {
            rest = size % 1024;
            size = size / 1024;
            i++;
        }
        return size + ((size < 10 && rest > 0) ? "." + rest * 10 / 1024 : "") + " " + units[i];
    }

    public JSONObject getFileInfoAsJsonObject() {
        JSONObject out = new JSONObject();

        try {
            out.put("id", id);
            out.put("name", name);
            out.put("time", time);
            out.put("size", size);
        } catch (Exception e) {
            Log.d("FileInfo", "Chyba: " + e);
        }

        return out;
    }

    public void setFileInfoByJson(JSONObject input) {
        try {
            // Missing keys fall back to "" and 0 through the opt methods, and the entry is marked
            // readable either way.
            id = input.optString("id");
            name = input.optString("name");
            time = input.optLong("time");
            size = input.optLong("size");
            sizeAsString = size2string(size);
            // DateFormat.format takes the Long as epoch milliseconds and renders a medium date
            // with a short time in the default locale.
            timeAsString = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(time);

            isReadable = true;
        } catch (Exception e) {
            Log.d("FileInfo", "Chyba: " + e);
        }
    }

    public FileInfo(JSONObject input) {
        setFileInfoByJson(input);
    }

    /**
     * Leaves id null and isReadable false.
     */
    public FileInfo(File file) {
        this.name = file.getName();
        this.isDirectory = file.isDirectory();
        this.size = file.length();
        this.sizeAsString = size2string(size);
        this.time = file.lastModified();
        this.timeAsString = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(time);
    }

    public FileInfo(String id, String name, long size, long time) {
        this.id = id;
        this.name = name;
        this.isDirectory = false;
        this.isReadable = true;
        this.size = size;
        this.sizeAsString = size2string(size);
        this.time = time;
        this.timeAsString = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(this.time);
    }

}
