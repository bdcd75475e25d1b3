package dorrilor.notification.mmandroidnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Schedules and cancels local notifications. Each one is a broadcast alarm to
 * ScheduledNotificationReceiver, keyed by notifId, so the same id replaces or cancels it.
 */
public class Main {
    private static final String CHANNEL_ID = "mmchannel";
    private static final String DELIMITER = "~#";
    public static final String LOG_TAG = "MMLocalNotification";

    /**
     * Static so that ScheduledNotificationReceiver can check whether this activity is in the
     * foreground. The most recently constructed Main sets it.
     */
    static Activity currentActivity = null;
    private boolean isChannelExist = false;

    public Main(Activity _currentActivity){
        currentActivity = _currentActivity;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = "MysticMessenger Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{ 0, 707, 77, 77});
            channel.setShowBadge(true);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    public void scheduleLocalNotification(int notifId, String notificationInfo){
        //wanted scheduled date and time should be ahead from current date and time
        //context is set by Activity
        //set notification channel in api level 26 and higher

        // notificationInfo fields, joined by DELIMITER: title, message, soundName, scheduledDate, displayIndex, inGamePopup
        String[] notificationDetails = notificationInfo.split(DELIMITER);
        try {
            //Create a channel if necessary, only in api level 26 and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.isChannelExist){
                // The flag is set before the channel is created, so the channel is set up at most
                // once per Main instance.
                this.isChannelExist = true;
                this.createNotificationChannel();
            }

            //get locale for proper datetime parsing, depending on OS version
            Locale locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = currentActivity.getResources().getConfiguration().getLocales().get(0);
            }
            else {
                locale = currentActivity.getResources().getConfiguration().locale;
            }

            Calendar calendar = Calendar.getInstance();

            // scheduled date is expected as "MM/dd/yyyy HH:mm:ss"
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", locale);

            // converts wall-clock time to elapsed realtime used by the alarm
            long difference = System.currentTimeMillis() - SystemClock.elapsedRealtime();

            // notificationInfo must have at least six fields. Only ParseException is caught, so a
            // short string throws an index exception to the caller.
            calendar.setTime(sdf.parse(notificationDetails[3]));
            long futureInMillis = calendar.getTimeInMillis() - difference;

            Resources res = currentActivity.getResources();
            // getIdentifier returns 0 when the drawable is missing.
            int app_icon_app_notif_id = res.getIdentifier("app_icon_custom_white", "drawable", currentActivity.getPackageName());

            //notification builder setting...
            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(currentActivity, CHANNEL_ID)
                    .setSmallIcon(app_icon_app_notif_id)
                    .setContentTitle(notificationDetails[0])
                    .setContentText(notificationDetails[1])
                    .setWhen(calendar.getTimeInMillis())
                    .setAutoCancel(true);

            //vibration for api level 25 or lower; on 26 and higher the channel's pattern applies
            mBuilder.setVibrate(new long[] {0, 707, 77, 77});

            Intent resultIntent = new Intent(currentActivity, currentActivity.getClass());
            // Using notifId as the request code keeps tap intents separate per notification.
            // FLAG_CANCEL_CURRENT replaces any earlier one with the same id.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    currentActivity,
                    notifId,
                    resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
            mBuilder.setContentIntent(resultPendingIntent);
            Notification notification = mBuilder.build();

            //Scheduler...
            Intent notificationIntent = new Intent(currentActivity, ScheduledNotificationReceiver.class);
            // Only "true", in any case, gives true; any other text gives false.
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_LOCAL, Boolean.parseBoolean(notificationDetails[5]));
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_ID, notifId);
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION, notification);
            // The raw string is passed on unchanged so Unity gets back the same fields it sent.
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_UNITY, notificationInfo);
            notificationIntent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_SOUND, notificationDetails[2]);

            //update flag replaces the extras of an existing pending intent with the same id
            PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
            /*Send Notification for Older OS*/
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
            }
            /* Send Notification for api level 19 to 22 */
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
            }
            /* Send Notification for Doze State */
            else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
            }
        } catch (ParseException e) {
            Log.d(LOG_TAG, "Notification failed to be scheduled because datetime parsing failed.");
        }
    }

    public void cancelAllNotifications(String csvNotifIds){
        // An empty string, or an entry padded with spaces such as " 2", fails parseInt. It is
        // logged and skipped without stopping the other ids.
        String[] arrayOfIds = csvNotifIds.split(",");
        for(String strId : arrayOfIds){
            try {
                int id = Integer.parseInt(strId);
                this.cancelNotification(id);
            } catch (NumberFormatException e) {
                Log.d(LOG_TAG, "Unable to cancel notification with non-int ID: " + strId);
            }
        }
    }

    public void cancelNotification(int notifId){
        //will cancel the specific notification AFTER it was scheduled (a pending intent)
        Intent notificationIntent = new Intent(currentActivity, ScheduledNotificationReceiver.class);
        // The match uses component and request code only, not extras, so a bare intent with the
        // same notifId finds the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}
