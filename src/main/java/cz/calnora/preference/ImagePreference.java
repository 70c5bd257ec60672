package cz.calnora.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.calnora.eet.babisjevul.R;
import cz.calnora.printer.Other;

import java.io.ByteArrayOutputStream;

/**
 * Preference that holds one black-and-white image, persisted as a Base64-encoded PNG string. An
 * empty persisted string means "no image" and hides the preview frame.
 */
public class ImagePreference extends Preference
{
	private CharSequence summary;

	/** Objekt bitmapy v černobílé paletě. */
	private Bitmap bitmapBW;

	/** Zobrazovací prvek pro náhledový obrázek. */
	private ImageView imageView;

	private FrameLayout frame;

	public ImagePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The summary from XML is kept here because it is replaced with "" while an image is shown
		// and restored when the image is cleared.
		summary = getSummary();
	}

	/**
	 * Vytvoří bitmapu z URI zdroje.
	 * @param context	Aplikační kontext.
	 * @param imageUri	URI zdroje bitmapy.
	 * @return	Bitmapa v paletě ARGB8888.
	 */
	private static Bitmap createBitmapByUri(Context context, Uri imageUri)
	{
		Bitmap resultBitmap = null;

		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);

		String picturePath;
		try
		{
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picturePath = cursor.getString(columnIndex);
		}
		finally
		{
			cursor.close();
		}

		// Zjisti si velikost obrázku bez jeho načítání
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the dimensions are read into outWidth/outHeight; no pixels are allocated yet.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);

		options.inJustDecodeBounds = false;
		if (options.outWidth > 1200)
			// Subsampling by to smaller image
			options.inSampleSize = options.outWidth / 1200;

		resultBitmap = BitmapFactory.decodeFile(picturePath, options);

		return resultBitmap;
	}

	/**
	 * Vytvoří bitmapu a zamění šířku za zadanou a proporcionálně změní velikost.
	 * @param context	Kontext aplikace.
	 * @param imageUri	URI zdroje bitmapy.
	 * @param desiredWidth	Požadovaná šířka v bodech.
	 * @return	Bitmapa ARGB8888.
	 */
	private Bitmap createNormalizedBitmap(Context context, Uri imageUri, int desiredWidth)
	{
		Bitmap resultBitmap = null;
		try
		{
			// The image is resized before the per-pixel grey and threshold passes so those loops
			// run on the small printer-width image. The string is persisted only if every step
			// succeeds.
			resultBitmap = createBitmapByUri(context, imageUri);
			resultBitmap = resizeBitmap(resultBitmap, desiredWidth);

			resultBitmap = creteMonochromeBitmap(resultBitmap);

			// Převod šedých úrovní na black & white:
			monochromeToBW(resultBitmap);

			// Změna nastavení:
			String base64 = encodeToBase64(resultBitmap);
			persistString(base64);


		}
		catch (Exception e)
		{
			e.printStackTrace();
			resultBitmap = null;
		}

		return resultBitmap;
	}

	/**
	 * Převede bitmapu na odstíny šedé.
	 * @param bitmap	Zdrojová bitmapa ARGB8888.
	 * @return	Bitmapa v odstínech šedi ARGB8888.
	 */
	private static Bitmap creteMonochromeBitmap(Bitmap bitmap)
	{
		Bitmap monochromeBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(monochromeBitmap);
		ColorMatrix ma = new ColorMatrix();
		// Saturation 0 turns the image grey. Alpha passes through, and monochromeToBW uses it.
		ma.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(ma));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return monochromeBitmap;
	}

	/**
	 * Převede řetězec kódovaný Base64 do objektu bitmapy.
	 * @param data	Řetězec kódovaný pomocí Base64.
	 * @return	ARGB8888 Bitmapa.
	 */
	public static Bitmap decodeBase64(String data)
	{
		byte[] image = Base64.decode(data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	/**
	 * Asynchronní dekódování dat kódovaných pomocí Base64 do bitmapy.
	 * @param data	Řetězec data kódovaný pomocí Base64.
	 */
	private void decodeBitmapInTask(String data)
	{
		DataProcessTask task = new DataProcessTask();
		task.execute(data);
	}

	private int dp2px(float dp)
	{
		// Scale is densityDpi / 160, e.g. 480 dpi gives 3, so 28 dp becomes 84 px.
		final float scale = getContext().getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
		return (int) (dp * scale);
	}

	/**
	 * Zakóduje bitmapu pomocí Base64 do řetězce
	 * @param bitmap	Bitmapa k zakódování.
	 * @return	Řetězec s Base64 daty ekvivalennt bitmapě.
	 */
	private static String encodeToBase64(Bitmap bitmap)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless (the quality value does not apply to it), so the pixels stay pure black
		// and white after a round trip.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		return encodedImage;
	}

	/**
	 * Metoda přeměnil šedá pixely na bíle nebo černé.
	 * @param bitmap	Odstínů šedi v ARGB8888.
	 */
	private static void monochromeToBW(Bitmap bitmap)
	{
		int mid = 128;
		int factor = 1000;
		// The weights 299 + 587 + 114 sum to 1000, so lightness spans 0..255000 in integer math
		// and the threshold is 128 * 1000.
		int bwLimit = mid * factor;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int alpha;
		int lightness;
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				int pixel = bitmap.getPixel(x, y);
				lightness = 299 * Color.red(pixel);
				lightness += 587 * Color.green(pixel);
				lightness += 114 * Color.blue(pixel);

				alpha = Color.alpha(pixel);
				// A pixel is black only if it is darker than mid-grey and mostly opaque. Grey 128
				// (lightness 128000) and any pixel with alpha <= 128 become white.
				pixel = (lightness < bwLimit && alpha > mid) ? Color.BLACK : Color.WHITE;

				bitmap.setPixel(x, y, pixel);
			}
		}
	}

	/**
	 * Přizpůsobí šířku bitmapy šířce papíru tiskárny a zachová poměr stran obrázku.
	 * @param sourceBitmap	Zdrojová bitmapa.
	 * @param desiredWidth	Šířka, na kterou nastavit obrázek.
	 * @return	Nově vytvořená bitmapa.
	 */
	private static Bitmap resizeBitmap(Bitmap sourceBitmap, int desiredWidth)
	{
		// Zarovnání na 8px
		desiredWidth = ((desiredWidth + 7) / 8) * 8;
		// Both sides are rounded up to a multiple of 8, e.g. 1000x700 at width 384 gives 268 then
		// 272. A bitmap already at the target width is returned unchanged with its own height.
		int desiredHeight = (sourceBitmap.getHeight() * desiredWidth / sourceBitmap.getWidth() + 7) / 8 * 8;

		if (sourceBitmap.getWidth()!=desiredWidth)
			sourceBitmap = Other.resizeImage(sourceBitmap, desiredWidth, desiredHeight);

		return sourceBitmap;
	}

	/**
	 * Asynchronně vytvoří černobílou bitmapu z obrázku daného URI.
	 * @param imageUri	URI zdroje obrázku.
	 */
	public void createBitmapInTask(Uri imageUri)
	{
		BitmapProcessTask task = new BitmapProcessTask();
		task.execute(imageUri);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View view = super.onCreateView(parent);

		try
		{
			// The default preference view and the image frame are stacked vertically. On any
			// exception, the plain default view is returned.
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);

			frame = new FrameLayout(getContext());

			imageView = new ImageView(getContext());
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(bitmapBW);
			if (bitmapBW==null)
			{
				String data = getPersistedString("");
				// The image appears in imageView only when DataProcessTask finishes.
				decodeBitmapInTask(data);
			}

			ImageButton clearButton = new ImageButton(getContext());
			clearButton.setImageResource(R.mipmap.ic_content_clear_grey_36dp);
			clearButton.setColorFilter(0xfff44336);
			clearButton.setLayoutParams(new ViewGroup.LayoutParams(dp2px(28), dp2px(28)));
			clearButton.setBackgroundResource(R.drawable.bg_transparent);
			clearButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// "" is the "no image" marker checked when the view is built.
					persistString("");
					setSummary(summary);
					frame.setVisibility(View.GONE);
				}
			});

			frame.addView(imageView);
			frame.addView(clearButton);

			layout.addView(view);
			layout.addView(frame);

			String existingString = getPersistedString("");
			if (existingString.isEmpty())
			{
				setSummary(summary);
				frame.setVisibility(View.GONE);
			}
			else
				setSummary("");

			return layout;
		}
		catch (Exception ignored)	{	}

		return view;
	}

	private class BitmapProcessTask extends AsyncTask<Uri, Integer, Long>
	{
		@Override
		protected Long doInBackground(Uri... params)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
			// lineLength is stored as a string. Fewer than 48 characters per line selects a 384 px
			// image, otherwise 576 px.
			int LineLength = Integer.valueOf(preferences.getString("lineLength", "32"));
			int targetImageWidth;
			if(LineLength < 48)
			{
				targetImageWidth = 384;
			}
			else
			{
				targetImageWidth = 576;
			}

			// Written on the background thread and read on the UI thread in onPostExecute.
			Bitmap bitmap = createNormalizedBitmap(getContext(), params[0], targetImageWidth);
			if (bitmap == null)
				return 1L;
			bitmapBW = bitmap;
			return 0L;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			// imageView is null until onCreateView has run.
			if (imageView != null && result == 0L)
			{
				imageView.setImageBitmap(bitmapBW);
				frame.setVisibility(View.VISIBLE);
				setSummary("");
			}
		}
	}

	private class DataProcessTask extends AsyncTask<String, Integer, Long>
	{
		@Override
		protected Long doInBackground(String... params)
		{
			bitmapBW = decodeBase64(params[0]);

			return 0L;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			if (imageView!=null)
			{
				imageView.setImageBitmap(bitmapBW);
			}
		}
	}
}
