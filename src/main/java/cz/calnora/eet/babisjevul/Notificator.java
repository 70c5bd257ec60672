/*
 * Lazy singleton that manages one persistent status notification whose small icon reflects a
 * numeric state. notify posts only when the state changes. cancel removes the notification and
 * blocks further notify calls until start clears the flag and resets the state.
 */
package cz.calnora.eet.babisjevul;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class Notificator {
    /**
     * One fixed id means each post replaces the previous notification instead of adding a new one.
     */
    private static final int NOTIFICATIONS_ID = 1;
    private static Notificator instance;
    private boolean isCanceled = false;
    /**
     * -1 matches no known state, so the first notify after start always posts.
     */
    private int state = -1;


    private void _notify(Context context, int ic)
    {
        Intent notificationIntent = new Intent(context, ActivityMain.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification brings up the main activity as a launcher entry.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0); // na co kliknem v systemove liste

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getResources().getString(R.string.app_name);

        String channelId = "EET_Pokladna_Channel";
        // Channels are required from API 26. Creating the same channel id again on each post does
        // not add a duplicate channel.
        if(Build.VERSION.SDK_INT >= 26) {
            String channelDescription = "Upozornění na stav aplikace";
            NotificationChannel mChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(title);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null,null);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentIntent(contentIntent) // na co klinkne uzivatel v liste...
                .setSmallIcon(ic) // ikonka ve LISTE notifikaci
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)) // ikonka ROZBALENE v LISTE notifikaci
                .setAutoCancel(false) // nedojde k zruseni notifikace pri kliknuti
                .setContentTitle(getColoredTitle(title))
                .setContentText(context.getString(R.string.Application_is_ready_))
                .setVibrate(new long[]{0L})
                .setDefaults(0);

        notificationManager.notify(NOTIFICATIONS_ID, builder.build());
    }


    /**
     * Colors the first character red and characters 1–2 black, and makes the first three bold. The
     * title must have at least three characters for these spans.
     */
    private CharSequence getColoredTitle(String title) {

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();

        SpannableString et = new SpannableString(title);
        et.setSpan(new ForegroundColorSpan(0xfff44336), 0, 1, 0);
        et.setSpan(new ForegroundColorSpan(0xff000000), 1, 3, 0);
        et.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 3, 0);

        ssBuilder.append(et);

        return ssBuilder;
    }


    /**
     * Created on first call and reused afterwards, so isCanceled and state are shared by all
     * callers.
     */
    public static Notificator getInstance()
    {
        if (instance == null) instance = new Notificator();
        return instance;
    }

    public void cancel(Context context)
    {
        isCanceled = true;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATIONS_ID);
    }


    /**
     * States 0 and 3 share the same icon. Any other value leaves the icon at 0 but still posts and
     * records the state.
     */
    public void notify(Context context, int what)
    {
        if (isCanceled) return;
        if (what != state)
        {
           state = what;
           int ic = 0;
           switch (state)
           {
               case 0:  ic = R.mipmap.printer_empty;    break;
               case 1:  ic = R.mipmap.printer_no_bt;    break;
               case 2:  ic = R.mipmap.printer_error;    break;
               case 3:  ic = R.mipmap.printer_empty;    break;
               case 4:  ic = R.mipmap.ic_print_white_24dp; break;
           }

           _notify(context,ic);
        }
    }

    /**
     * Clearing the state means the next notify posts even if it repeats the state from before
     * cancel.
     */
    public void start()
    {
        isCanceled = false;
        state = -1;
    }

}
