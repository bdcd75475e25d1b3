/*
 * Handles the broadcasts fired by the alarms that Main schedules, reading the extras Main stored
 * under the key constants below. If the intent asks for an in-game popup and the app's process is
 * in the foreground, it hands the whole delimited notification info string to a Unity object and
 * shows nothing. Otherwise it posts the Notification that Main built and parcelled into the
 * intent, and plays the sound resource the intent names.
 */
package dorrilor.notification.mmandroidnotificationplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.List;

public class ScheduledNotificationReceiver extends BroadcastReceiver {
    /**
     * Names of the Unity game object and the method that receive the info string through
     * UnitySendMessage.
     */
    static final String remoteNotificationCallback = "OnReceivingLocalNotification";
    static final String remoteObjectName = "DorrilorIAP";

    /**
     * Extra keys shared with Main's scheduling code, so renaming one here changes what both sides
     * read and write.
     */
    public static String NOTIFICATION_LOCAL = "notification_local";
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_UNITY = "notificationInfo";
    public static String NOTIFICATION_SOUND = "notificationSound";
    /**
     * Static, so it is shared by every receiver instance: it is set once a sound starts and
     * cleared when it completes, and while it is true further sounds are skipped.
     */
    static boolean isPlaying = false;
    MediaPlayer mediaPlayer= null;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        boolean hasInGamePopup = intent.getBooleanExtra(NOTIFICATION_LOCAL, false);

        // Main.currentActivity is the static that Main's constructor sets; if it is still null in
        // this process, isForeground returns false and the system notification path runs.
        if(hasInGamePopup && isForeground(Main.currentActivity)){
            String notificationInfo = intent.getStringExtra(NOTIFICATION_UNITY);
            UnityPlayer.UnitySendMessage(ScheduledNotificationReceiver.remoteObjectName, ScheduledNotificationReceiver.remoteNotificationCallback, notificationInfo);
        }
        else {
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            // Falls back to id 0 if the extra is absent.
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            notificationManager.notify(id, notification);
            PlayCustomNotificationSound(context, intent.getStringExtra(NOTIFICATION_SOUND));
            Log.d(Main.LOG_TAG, intent.getStringExtra(NOTIFICATION_UNITY));
        }
    }

    private static boolean isForeground(Context context){
        if(context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            String packageName = context.getPackageName();

            for (ActivityManager.RunningAppProcessInfo task : tasks) {
                // Matches the process name against the package name, so it only counts the process
                // that carries the package's name and only at foreground importance.
                if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == task.importance && packageName.equals(task.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    void PlayCustomNotificationSound(Context context, String customSoundName){
        /* Check or get the notification sound which is in raw folder. */
        int notificationFileRawId = context.getResources().getIdentifier(customSoundName, "raw", context.getPackageName());

        // getIdentifier gives 0 when no raw resource has that name, so the method returns before
        // opening any descriptor.
        if(notificationFileRawId == 0){
            Log.d(Main.LOG_TAG, "Custom sound not found!");
            return;
        }

        /* Create an AssetFileDescriptor. */
        AssetFileDescriptor afd = context.getResources().openRawResourceFd (notificationFileRawId);
        try {
            if(mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                Log.d(Main.LOG_TAG, "MediaPlayer created!");
            }
            // Returning here still runs the finally block, so the descriptor opened above is
            // closed.
            if(isPlaying){
                Log.d(Main.LOG_TAG, "Sound Already Playing...");
                return;
            }
            /* Set setAudioStreamType to STREAM_NOTIFICATION. */
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // If SDK >= 21 set audio attributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and higher the notification stream is carried as the legacy stream
                // type inside the attributes.
                AudioAttributes aa = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build();
                mediaPlayer.setAudioAttributes(aa);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            }
            /* Call the prepare() method. */
            mediaPlayer.prepare();
            // prepare() is synchronous, so the player is ready to start here.
            mediaPlayer.start();
            // Set only after start succeeds; if an earlier step throws, the flag stays false.
            isPlaying = true;

            /* setOnCompletionListener to the MediaPlayer. */
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released, and the next sound gets a new one.
                    isPlaying = false;
                    // stop, reset and release mediaPlayer.
                    mp.stop();
                    mp.reset();
                    mp.release();
                    // Clearing the field lets the next call on this instance create a new player
                    // instead of reusing the released one.
                    mediaPlayer = null;
                    Log.d(Main.LOG_TAG, "Sound Finished!");
                }
            });
        } catch (Exception ex) {
            // Any failure from setting the source, preparing or starting is only printed.
            ex.printStackTrace();
        } finally {
            // The player keeps its own copy of the descriptor.
            try {
                if (afd != null) afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
