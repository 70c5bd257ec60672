/*
 * Static UI helpers that pick a grid column count from screen width, draw the last receipt total
 * onto an icon bitmap, and colour the toolbar from the activity's intent and mode flags.
 * getIconWithSum also stores the receipt it read in lastReceipt.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class GuiHelper
{
	/**
	 * Replaced on every getIconWithSum call; null when EetDb returned no receipt.
	 */
	public static Receipt lastReceipt;
	
	/**
	 * Divides the screen width in dp by the column width converted from px to dp, using half the
	 * width in landscape. For example, 800 dp in landscape with 100 dp columns gives 4, and a
	 * screen narrower than one column gives 0.
	 */
	public static int getDefaulNumColumns(Context a_context)
	{
		int ret;
		
		android.content.res.Configuration c = a_context.getResources().getConfiguration();
		int screenWidthDp = c.screenWidthDp;
		float gridViewColumnWidth = a_context.getResources().getDimension(R.dimen.gridView_columnWidth);
		int gridview_columnWidthDp = (int)(gridViewColumnWidth / a_context.getResources().getDisplayMetrics().density);
		
		if (c.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
		{
			ret = (screenWidthDp / 2) / gridview_columnWidthDp;
		}
		else
		{
			ret = screenWidthDp / gridview_columnWidthDp;
		}
		
		return ret;
	}
	
	public static Drawable getIconWithSum(Context a_context)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bitmap must be mutable for the Canvas below to draw onto it.
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeResource(a_context.getResources(), R.mipmap.printer_last, options);
		
		EetDb eetDb = new EetDb();

		lastReceipt = eetDb.getLastReceipt(a_context);
		
		if (lastReceipt != null)
		{
			String s;
			int fontSize;
			double sum = lastReceipt.getSum();
			
			// EUR receipts show the sum divided by the exchange rate with two decimals; others
			// show whole units.
			if (lastReceipt.isEur())
			{
				s = String.format(Locale.getDefault(), "%.2f", sum / lastReceipt.getExchangeRate());
			}
			else
			{
				s = String.format(Locale.getDefault(), "%.0f", sum);
			}
			
			// The font size depends on the unconverted sum: 14 below 10000, otherwise 12.
			if (sum < 10000)
			{
				fontSize = 14;
			}
			else
			{
				fontSize = 12;
			}

			// Converts to pixels by densityDpi / 160, so size 14 at 480 dpi gives 42 px.
			int scaledFontSize = (int)(fontSize * (a_context.getResources().getDisplayMetrics().densityDpi / 160f));
			
			Paint paint = new Paint();
			paint.setColor (Color.WHITE);
			paint.setTextSize (scaledFontSize);
			
			// create a canvas where we can draw on
			Canvas canvas = new Canvas(bitmap);
			Rect textBounds = new Rect();
			
			// The text is centred using its measured width, shifted by scaledFontSize / fontSize,
			// an integer ratio (42 / 14 = 3 above). Its baseline is placed at the text height, so
			// it sits at the top edge.
			paint.getTextBounds (s, 0, s.length(), textBounds);
			
			// and draw the text on the bitmap
			canvas.drawText (s, (bitmap.getWidth() - textBounds.width() - scaledFontSize / fontSize) / 2, textBounds.height(), paint);
		}
		
		// return the combined bitmap
		return new BitmapDrawable(a_context.getResources(), bitmap);
	}
	
	public static void setToolbarColor(AppCompatActivity a_context, boolean a_darkerMode, boolean a_demoMode)
	{
		Intent intent = a_context.getIntent();
		String action = intent.getAction();

		// The receipt-processing action takes priority over demo mode, and demo mode over the
		// darker flag.
		if ("ACTION_PROCESS_RECEIPT".equals(action))
		{
			a_context.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4CAF50")));
		}
		else if (a_demoMode)
		{
			a_context.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E91E63")));
		}
		else
		{
			a_context.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(a_darkerMode ? Color.parseColor("#f44336") : Color.parseColor("#039BE5")));
		}
	}
}
