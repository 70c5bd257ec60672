/*
 * Static helpers for an Android app: file and stream I/O, date and timestamp formatting, text
 * conversion for single-byte output, package and service checks, and launching share, mail,
 * browser and dialog screens. Every date formatter sets and then reads one shared Calendar, so
 * each call overwrites the time left by the one before, and results stay consistent only when
 * calls are not made concurrently. The file and stream helpers report failure by returning 1 or
 * null and leaving the exception message in lastError, while saveFile also writes a user-facing
 * outcome to lastResult. openFile chooses between a plain path and a document-tree URI, and
 * getDisplayName and saveFile follow the same split.
 */
package cz.calnora;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("WeakerAccess")
public class Utils {

	/**
	 * Each MIME constant is a pair: index 0 is the MIME type given to the document provider, and
	 * index 1 is the file extension that openFile and getDisplayName append to names.
	 */
	public final static String[] MIME_TXT = { "text/plain", ".txt" };
	public final static String[] MIME_JSON = { "application/json", ".json" };
	public final static String[] MIME_CSV = { "text/csv", ".csv" };
	public final static String[] MIME_PDF = { "application/pdf", ".pdf" };
	public final static String[] MIME_XML = { "text/xml", ".xml" };
	public final static String[] MIME_ZIP = { "application/zip", ".zip" };

	/**
	 * One Calendar in the default time zone, reused by every date formatter; each formatter sets
	 * its time first and then reads the fields.
	 */
	private static final Calendar cal = Calendar.getInstance();
	/**
	 * Shared generator behind rnd(n).
	 */
	private static Random rnd = new Random();
	/**
	 * Message of the last exception caught by the I/O helpers; it is never cleared on success, so
	 * read it only right after a failure return.
	 */
	public static String lastError;
	/**
	 * User-facing text describing the last saveFile outcome, success or failure, including the
	 * display name of the target.
	 */
	public static String lastResult;

	/**
	 * Returns true when the last signed-in account already holds the send, labels and email
	 * scopes. Otherwise it starts a permission request tagged with requestCode and returns false;
	 * the answer arrives later in the activity's onActivityResult, so callers must check again
	 * there. The context must be an Activity because of the cast.
	 */
	public static boolean checkGmailPermissions(Context context, int requestCode) {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		Scope emailScope = new Scope("https://www.googleapis.com/auth/userinfo.email");
		if (!GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/gmail.send"), new Scope("https://www.googleapis.com/auth/gmail.labels"), emailScope)) {
			GoogleSignIn.requestPermissions((Activity) context, requestCode, GoogleSignIn.getLastSignedInAccount(context),
					new Scope("https://www.googleapis.com/auth/gmail.send"), new Scope("https://www.googleapis.com/auth/gmail.labels"), emailScope);
			return false;
		} else {
			System.out.println("Oprávnění pro GMAIL jsou OK.");
			return true;
		}
	}

	/**
	 * Reads the stream to its end in 10 KB chunks and returns all the bytes. The stream is not
	 * closed here, so the caller owns it. On IOException it sets lastError and returns null rather
	 * than a partial array.
	 */
	public static byte[] convertStreamToByteArray(InputStream is) {
		int len;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 10];
			while ((len = is.read(buffer, 0, buffer.length)) > 0) {
				bout.write(buffer, 0, len);
			}
			return bout.toByteArray();
		} catch (IOException e) {
			lastError = e.getMessage();
			Log.d("", "Chyba: " + e);
			return null;
		}
	}

	/**
	 * Copies the stream into a file in 4 KB chunks, replacing any existing content. Returns 0 on
	 * success and 1 on any exception, with the message in lastError. The output file is closed in
	 * every case; the input stream is left open.
	 */
	public static int createFileFromInputStream(InputStream inputStream, String fileName) {
		//write the inputStream to a FileOutputStream
		try {
			OutputStream out = new FileOutputStream(fileName);
			try {
				byte buf[] = new byte[1024 * 4];
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
			return 0;
		} catch (Exception e) {
			lastError = e.getMessage();
			Log.d("", "Chyba: " + e);
		}
		return 1;
	}

	/**
	 * Reads a system property through reflection on the hidden SystemProperties class. Any
	 * reflection failure is printed and yields null.
	 */
	public static String getAndroidOsSystemProperty(String propName) {
		String propVal = null;
		try {
			@SuppressLint("PrivateApi") Class prop = Class.forName("android.os.SystemProperties");
			Method m = prop.getMethod("get", String.class);
			propVal = (String) m.invoke(null, propName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return propVal;
	}

	/**
	 * Returns the versionName of this app's own package, or an empty string if the lookup throws.
	 */
	public static String getAppVersion(Context context) {
		String appVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (Exception e) {
		}
		return appVersion;
	}

	/**
	 * Encodes text in code page 852 through the runtime charset when that charset is available.
	 * Otherwise the fallback writes exactly one byte per char: ASCII below 128 as it is, each
	 * letter listed in the switch as its fixed code, and anything else as a space.
	 */
	public static byte[] getBytesAsCP852(String ret) {
		byte[] result;
		try {
			result = ret.getBytes("IBM852");
		} catch (UnsupportedEncodingException e) {
			result = new byte[ret.length()];
			for (int i = 0; i < result.length; i++) {
				char ch = ret.charAt(i);
				// Default for characters the switch does not list, so unknown non-ASCII characters
				// come out as spaces.
				char b = ' ';
				if (ch < 128) {
					b = ch;
				} else {
					switch (ch) {
						case 'Č':
							b = (char) 0xAC;
							break;
						case 'č':
							b = (char) 0x9F;
							break;
						case 'Ď':
							b = (char) 0xD2;
							break;
						case 'ď':
							b = (char) 0xD4;
							break;
						case 'Ě':
							b = (char) 0xB7;
							break;
						case 'ě':
							b = (char) 0xD8;
							break;
						case 'Ň':
							b = (char) 0xD5;
							break;
						case 'ň':
							b = (char) 0xE5;
							break;
						case 'Ř':
							b = (char) 0xFC;
							break;
						case 'ř':
							b = (char) 0xFD;
							break;
						case 'Š':
							b = (char) 0xE6;
							break;
						case 'š':
							b = (char) 0xE7;
							break;
						case 'Ť':
							b = (char) 0x9B;
							break;
						case 'ť':
							b = (char) 0x9C;
							break;
						case 'Ů':
							b = (char) 0xDE;
							break;
						case 'ů':
							b = (char) 0x85;
							break;
						case 'Ž':
							b = (char) 0xA6;
							break;
						case 'ž':
							b = (char) 0xA7;
							break;
						case 'Ý':
							b = (char) 0xED;
							break;
						case 'ý':
							b = (char) 0xEC;
							break;
						case 'Ú':
							b = (char) 0xE9;
							break;
						case 'ú':
							b = (char) 0xA3;
							break;
						case 'É':
							b = (char) 0x90;
							break;
						case 'é':
							b = (char) 0x82;
							break;
						case 'Í':
							b = (char) 0xD6;
							break;
						case 'í':
							b = (char) 0xA1;
							break;
						case 'Á':
							b = (char) 0xB5;
							break;
						case 'á':
							b = (char) 0xA0;
							break;
						case 'Ó':
							b = (char) 0xE0;
							break;
						case 'ó':
							b = (char) 0xA2;
							break;
						case 'Ä':
							b = (char) 0x8E;
							break;
						case 'ä':
							b = (char) 0x84;
							break;
						case 'Ö':
							b = (char) 0x99;
							break;
						case 'ö':
							b = (char) 0x94;
							break;
						case 'Ü':
							b = (char) 0x9A;
							break;
						case 'ü':
							b = (char) 0x81;
							break;
						case 'ß':
							b = (char) 0xE1;
							break;
					}
				}
				// The narrowing cast keeps the low 8 bits, which is why the table values can be
				// held in a char first.
				result[i] = (byte) b;
			}
		}
		return result;
	}

	/**
	 * Darkens a color for a pressed state by scaling each channel to four fifths with integer
	 * division, e.g. red 255 becomes 204 and 200 becomes 160. Alpha is dropped, so the result is
	 * always fully opaque.
	 */
	public static int getColorPressed(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		r = r * 4 / 5;
		g = g * 4 / 5;
		b = b * 4 / 5;
		return Color.rgb(r, g, b);
	}

	/**
	 * Zero-pads day and month to two digits and the year to four, e.g. day 5 and month 3 become 05
	 * and 03, so every result has the same width.
	 */
	public static String getDateAsFixedString(long time) {
		cal.setTime(new Date(time));
		final int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the + 1 here and in every formatter below.
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		return String.format(Locale.getDefault(), "%02d.%02d.%04d", day, month, year);
	}

	/**
	 * Same fields as getDateAsFixedString without padding, so the width varies.
	 */
	public static String getDateAsString(long time) {
		cal.setTime(new Date(time));
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		return String.format(Locale.getDefault(), "%d.%d.%d", day, month, year);
	}

	public static String getDatetimeAsFixedString(long time) {
		cal.setTime(new Date(time));
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int sec = cal.get(Calendar.SECOND);
		return String.format(Locale.getDefault(), "%02d.%02d.%04d %02d:%02d:%02d",
				day, month, year, hour, minute, sec);
	}

	/**
	 * Only minutes and seconds are padded, e.g. hour 9, minute 5, second 7 give 9:05:07.
	 */
	public static String getDatetimeAsString(long time) {
		cal.setTime(new Date(time));
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int sec = cal.get(Calendar.SECOND);
		return String.format(Locale.getDefault(), "%d.%d.%d %d:%02d:%02d",
				day, month, year, hour, minute, sec);
	}

	public static String getDatetimeAsStringWithoutSeconds(long time) {
		cal.setTime(new Date(time));
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		return String.format(Locale.getDefault(), "%d.%d.%d %d:%02d",
				day, month, year, hour, minute);
	}

	/**
	 * Builds a readable name for a save target. For a content URI the last path segment replaces
	 * the URI, and a slash is added unless the segment ends in a colon, so the result reads as a
	 * folder path. A plain dir is used as it is and must already end with a separator.
	 */
	public static String getDisplayName(String dir, String fileName, String[] mime) {
		if (dir.startsWith("content:")) {
			dir = Uri.parse(dir).getLastPathSegment();
			if (!dir.endsWith(":")) {
				dir += "/";
			}
		}
		return dir + fileName + mime[1];
	}

	/**
	 * Takes the exception message, falls back to the cause's message and then to toString, so the
	 * text is never null, and appends the stack trace after a blank line. If building the trace
	 * throws, the message alone is returned.
	 */
	public static String getExceptionMessage(Exception e) {
		String text = e.getMessage();
		if ((text == null) && (e.getCause() != null)) {
			text = e.getCause().getMessage();
		}
		if (text == null) {
			text = e.toString();
		}
		try {
			text += "\n\n" + Log.getStackTraceString(e);
		} catch (Exception ignored) {
		}
		return text;
	}

	/**
	 * File.length returns 0 for a missing file, so a size of 0 does not prove the file exists.
	 */
	public static long getFileSize(String filePath) {
		File file = new File(filePath);
		return file.length();
	}

	public static String getFileTimestamp() {
		return getFileTimestamp(System.currentTimeMillis());
	}

	/**
	 * Compact, sortable stamp of the form year, month, day, dash, hour, minute, second, e.g. time
	 * 9:05:07 becomes 090507 after the dash.
	 */
	public static String getFileTimestamp(long millis) {
		cal.setTime(new Date(millis));
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		final int sec = cal.get(Calendar.SECOND);
		return String.format(Locale.getDefault(), "%4d%02d%02d-%02d%02d%02d", year, month, day, hour, minute, sec);
	}

	/**
	 * setTimeInMillis sets the same instant as setTime(new Date(millis)) in the other formatters.
	 */
	public static String getFileTimestampDay(long millis) {
		cal.setTimeInMillis(millis);
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		return String.format(Locale.getDefault(), "%4d%02d%02d", year, month, day);
	}

	public static String getFileTimestampMonth(long millis) {
		cal.setTimeInMillis(millis);
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		return String.format(Locale.getDefault(), "%4d%02d", year, month);
	}

	/**
	 * Dividing the zero-based month by 3 gives quarters 0 to 3, e.g. month index 7 → 7 / 3 = 2,
	 * plus 1 → Q3.
	 */
	public static String getFileTimestampQuorter(long millis) {
		cal.setTimeInMillis(millis);
		final int year = cal.get(Calendar.YEAR);
		final int quarter = (cal.get(Calendar.MONTH) / 3) + 1;
		return String.format(Locale.getDefault(), "%4d-Q%d", year, quarter);
	}

	/**
	 * The week number follows the Calendar's locale rules for the first day of the week; the
	 * printed year is the calendar year, not a week-based year.
	 */
	public static String getFileTimestampWeek(long millis) {
		cal.setTimeInMillis(millis);
		final int year = cal.get(Calendar.YEAR);
		final int week = cal.get(Calendar.WEEK_OF_YEAR);
		return String.format(Locale.getDefault(), "%4d-W%02d", year, week);
	}

	public static String getFileTimestampYear(long millis) {
		cal.setTimeInMillis(millis);
		final int year = cal.get(Calendar.YEAR);
		return String.format(Locale.getDefault(), "%4d", year);
	}

	/**
	 * Ten-character stamp made of the year offset from 2000, then month, day, hour and minute. %2d
	 * pads a one-digit offset with a space, not a zero.
	 */
	public static String getVersionTimestamp(long millis) {
		cal.setTime(new Date(millis));
		final int year = cal.get(Calendar.YEAR) - 2000;
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);
		return String.format(Locale.getDefault(), "%2d%02d%02d%02d%02d", year, month, day, hour, minute);
	}

	/**
	 * Returns true when the package manager finds the given package name, and false on any
	 * exception, including an unknown package. GET_ACTIVITIES also loads activity info, which is
	 * not used.
	 */
	public static boolean isAppInstalled(Context context, String uri) {
		boolean appInstalled;
		try {
			PackageManager pm = context.getPackageManager();
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		} catch (Exception e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	/**
	 * Check if service is running
	 *
	 * @param context      Context
	 * @param serviceClass tested service class
	 * @return true if service is running
	 */
	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list; services are matched by fully qualified class
		// name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same check as isAppInstalled, without extra flags.
	 */
	public static boolean isPackageInstalled(Context c, String targetPackage) {
		boolean installed;
		try {
			c.getPackageManager().getPackageInfo(targetPackage, 0);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Reads the whole file as UTF-8 lines and rejoins them with "\n" after every line, so CRLF
	 * endings become LF and a final newline is added when missing. On failure it returns whatever
	 * was read so far, often empty, and sets lastError.
	 */
	public static String loadFile(String filePath) {
		StringBuilder sb = new StringBuilder(1024);
		final String EOLN = "\n";
		try {
			File file = new File(filePath);
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append(EOLN);
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		return sb.toString();
	}

	/**
	 * Pins the activity to its current orientation family; the sensor variants still allow the
	 * 180° flip within it. Undo it with unlockScreenOrientation.
	 */
	public static void lockScreenOrientation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * Opens a stream that the caller must close. A dir starting with "/" is a file-system path
	 * joined directly with the name and extension. Anything else is parsed as a document-tree URI;
	 * if that tree cannot be written, IllegalAccessException carries its last path segment.
	 */
	public static OutputStream openFile(Context context, String dir, String fileName, String[] mime) throws FileNotFoundException, IllegalAccessException {
		OutputStream outputStream;
		if (dir.startsWith("/")) {
			String fullPathName = dir + fileName + mime[1];
			outputStream = new FileOutputStream(fullPathName);
		} else {
			DocumentFile df = DocumentFile.fromTreeUri(context, Uri.parse(dir));
			if (df.canWrite()) {
				// An existing document with the same name and extension is deleted first, so that
				// the new document replaces it.
				DocumentFile f = df.findFile(fileName + mime[1]);
				if (f != null) {
					f.delete();
				}
				String fileName2 = fileName;
				// The extension is added to the created name only for JSON; other types get the
				// bare name together with their MIME type from mime[0].
				if (mime[1].equals(".json")) {
					fileName2 += ".json";
				}
				// df now refers to the new document, and its URI is the one opened for writing.
				df = df.createFile(mime[0], fileName2);
				outputStream = context.getContentResolver().openOutputStream(df.getUri());

			} else {
				String uriText = Uri.parse(dir).getLastPathSegment();
				throw new IllegalAccessException("Nelze zapisovat na " + uriText);
			}
		}
		return outputStream;
	}

	@SuppressWarnings({"SpellCheckingInspection", "StringConcatenationInLoop"})
	public static String removeDiacritics(String source) {
		StringBuffer result = new StringBuffer();
		for (int len = source.length(), i = 0; i < len; i++) {
			char c = source.charAt(i);
			switch (c) {
				case 'á':
				case 'ä':
					c = 'a';
					break;
				case 'Á':
				case 'Ä':
					c = 'A';
					break;
				case 'Č':
					c = 'C';
					break;
				case 'č':
					c = 'c';
					break;
				case 'Ď':
					c = 'D';
					break;
				case 'ď':
					c = 'd';
					break;
				case 'é':
				case 'ě':
					c = 'e';
					break;
				case 'É':
				case 'Ě':
					c = 'E';
					break;
				case 'í':
					c = 'i';
					break;
				case 'Í':
					c = 'I';
					break;
				case 'ň':
					c = 'n';
					break;
				case 'Ň':
					c = 'N';
					break;
				case 'ó':
				case 'ö':
					c = 'o';
					break;
				case 'Ó':
				case 'Ö':
					c = 'O';
					break;
				case 'ř':
					c = 'r';
					break;
				case 'Ř':
					c = 'R';
					break;
				case 'š':
				case 'ß':
					c = 's';
					break;
				case 'Š':
					c = 'S';
					break;
				case 'Ť':
					c = 'T';
					break;
				case 'ť':
					c = 't';
					break;
				case 'ú':
				case 'ü':
				case 'ů':
					c = 'u';
					break;
				case 'Ú':
				case 'Ü':
				case 'Ů':
					c = 'U';
					break;
				case 'ý':
					c = 'y';
					break;
				case 'Ý':
					c = 'Y';
					break;
				case 'Ž':
					c = 'Z';
					break;
				case 'ž':
					c = 'z';
					break;
				default:
					if (c > '~') {
						c = ' ';
					}
					break;
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Returns a pseudo-random value below n by taking the absolute value of a random int modulo n;
	 * n of zero throws ArithmeticException.
	 */
	public static int rnd(int n) {
		return Math.abs(rnd.nextInt()) % n;
	}

	/**
	 * Writes text as UTF-8 through openFile, so directory can be either a path or a tree URI.
	 * Returns 0 or 1 and always sets lastResult with the display name; a failure also sets
	 * lastError.
	 */
	public static int saveFile(Context context, String directory, String filename, String[] mime, String text) {
		int rv;
		try {
			OutputStream os = openFile(context, directory, filename, mime);
			try {
				Writer writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
				writer.write(text);
				// Closing the writer flushes the buffered text and also closes os. The os.close in
				// finally covers failures that happen before this line.
				writer.close();
			} finally {
				os.close();
			}
			lastResult = "Soubor se úspěšně vytvořil\n" + getDisplayName(directory, filename, mime);
			rv = 0;
		} catch (Exception e) {
			lastError = e.getMessage();
			lastResult = "Nastala chyba při vytváření souboru\n" + getDisplayName(directory, filename, mime) + "\n\n" + lastError;
			Log.d("", "Chyba: " + e);
			rv = 1;
		}
		return rv;
	}

	/**
	 * Encodes text with the named charset and writes it, truncating any existing file. An unknown
	 * charset name throws, so the method returns 1 and sets lastError.
	 */
	public static int saveFileBinary(String fileName, String text, String charSet) {
		int rv;
		try {
			File file = new File(fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(text.getBytes(charSet));
			} finally {
				fos.close();
			}
			rv = 0;
		} catch (Exception e) {
			lastError = e.getMessage();
			Log.d("", "Chyba: " + e);
			rv = 1;
		}
		return rv;
	}

	/**
	 * Posting delays the selection until the view handles its message queue, after pending adapter
	 * changes are laid out, so getCount includes newly added rows.
	 */
	public static void scrollListViewToBottom(final ListView listView) {
		listView.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				listView.setSelection(listView.getCount() - 1);
			}
		});
	}

	public static void sendTo(Context context, String address, String subject, String text, String fileName) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		Uri uri = Uri.parse("file://" + fileName);
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		emailIntent.setData(Uri.parse("mailto:" + (address == null ? "" : address)));
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(emailIntent);
		} catch (Exception e) {
			Toast.makeText(context, "E-mail nelze odeslat!\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a PDF at the root of external storage from bodyText, the configured logo and the
	 * configured line length, then shares it through FileProvider so that receiving apps get a
	 * content URI. The authority string resource must match the provider that the app declares.
	 */
	@SuppressWarnings("deprecation")
	public static void sharePdf(Activity activity, String subject, String title, String bodyText, String fileName, int attachmentType) {
		String pdfSd = Environment.getExternalStorageDirectory() + "/" + fileName;
		byte[] imageAsBytes = Base64.decode(cz.calnora.eet.babisjevul.Configuration.getLogo(activity), Base64.DEFAULT);
		int lineLength = cz.calnora.eet.babisjevul.Configuration.getLineLength(activity);
		new PdfCreatorFree().createFile(pdfSd, bodyText, true, imageAsBytes, lineLength, attachmentType);
		ShareCompat.IntentBuilder cii;
		Uri pdf = FileProvider.getUriForFile(activity, activity.getString(cz.calnora.eet.babisjevul.R.string.file_provider_authority), new File(pdfSd));
		cii = ShareCompat.IntentBuilder.from(activity).setText(title).setType("application/pdf").setSubject(subject).setStream(pdf);
		cii.startChooser();
	}

	/**
	 * Same flow for body content given as a list of objects; no logo is decoded here.
	 */
	public static void sharePdf(Activity activity, String subject, String title, List<Object> bodyList, String fileName, int attachmentType) {
		String pdfSd = Environment.getExternalStorageDirectory() + "/" + fileName;
		int lineLength = cz.calnora.eet.babisjevul.Configuration.getLineLength(activity);
		new PdfCreatorFree().createFile(pdfSd, bodyList, true, lineLength, attachmentType);
		Uri pdf = FileProvider.getUriForFile(activity, activity.getString(cz.calnora.eet.babisjevul.R.string.file_provider_authority), new File(pdfSd));
		ShareCompat.IntentBuilder cii = ShareCompat.IntentBuilder.from(activity).setText(title).setType("application/pdf").setSubject(subject).setStream(pdf);
		cii.startChooser();
	}

	public static void shareText(Activity activity, String subject, String text) {
		ShareCompat.IntentBuilder cii = ShareCompat.IntentBuilder.from(activity);
		cii.setText(text).setType("text/plain").setSubject(subject).startChooser();
	}

	/**
	 * The context must be an Activity; the dialog is shown through the framework fragment manager
	 * under the tag "dialogOk".
	 */
	public static void showDialogOK(Context context, String title, String message) {
		DialogFragmentOk fragment = DialogFragmentOk.newInstance(title, message);
		fragment.show(((Activity) context).getFragmentManager(), "dialogOk");
	}

	/**
	 * Opens url in whatever app handles it; any failure, such as no handler, is silently ignored.
	 */
	public static void startWWW(Context context, String url) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browserIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Drops markup and decodes entities. The overload that takes flags exists only from API 24, so
	 * older versions use the deprecated one-argument form.
	 */
	@SuppressWarnings("deprecation")
	public static String stripHtml(String html) { // metoda pro odstranení všech HTML tagů
		String text;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
		} else {
			text = Html.fromHtml(html).toString();
		}
		return text;
	}

	/**
	 * Strips trailing chars at or below the space, so tabs, newlines and other control chars go
	 * too, while leading ones stay. E.g. "ab \t\n" → endPos 2 → "ab", and an all-blank string
	 * gives "". Returns the same instance when nothing is trimmed.
	 */
	public static String trimRight(String text) {
		int len = text.length();
		int endPos = len;
		while ((endPos > 0) && (text.charAt(endPos - 1) <= ' ')) {
			endPos--;
		}
		return (endPos < len) ? text.substring(0, endPos) : text;
	}

	/**
	 * Returns orientation control to the user's setting after lockScreenOrientation.
	 */
	public static void unlockScreenOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
}
