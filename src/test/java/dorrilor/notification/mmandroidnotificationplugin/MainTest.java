/*
 * Tests the notification plugin's Main under Robolectric. Scheduling a notification sets an alarm,
 * and firing that alarm runs ScheduledNotificationReceiver, which posts a notification or, for a
 * popup while the app is in front, sends the info to Unity. info builds the "~#"-separated string
 * that scheduleLocalNotification parses. Log lines under Main.LOG_TAG and Unity messages under
 * "Unity" are read back from ShadowLog.
 */
package dorrilor.notification.mmandroidnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Activity game;
    private Main main;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        main = new Main(game);
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // isPlaying is static, so it is reset here or a sound from an earlier test would leak into
        // this one.
        ScheduledNotificationReceiver.isPlaying = false;
    }

    private String info(String sound, boolean popup) {
        // The fields are title, message, sound name, date and time in MM/dd/yyyy HH:mm:ss, "0",
        // and the popup flag.
        return "Title~#Message~#" + sound + "~#12/31/2030 10:00:00~#0~#" + popup;
    }

    private void fire() {
        // Fires the first scheduled alarm and idles the main looper so that the receiver runs.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> logs() {
        List<String> msgs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Main.LOG_TAG)) msgs.add(item.msg);
        return msgs;
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void scheduleSetsAnAlarmAtTheGivenTime() throws Exception {
        main.scheduleLocalNotification(7, info("chime", false));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        long wallClock = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("12/31/2030 10:00:00").getTime();
        // The alarm is set on the elapsed-realtime clock. Adding (wall time now − elapsed now)
        // converts the trigger time to wall time, which must match the given date within one
        // second.
        long elapsed = scheduled.get(0).getTriggerAtMs() + System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime();
        assertTrue(Math.abs(elapsed - wallClock) < 1000);
    }

    @Test
    public void aBadDateIsLoggedAndNothingScheduled() {
        // "2030-12-31" does not match MM/dd/yyyy HH:mm:ss, so parsing fails, no alarm is set and
        // the failure is logged.
        main.scheduleLocalNotification(7, "Title~#Message~#chime~#2030-12-31~#0~#false");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(logs().contains("Notification failed to be scheduled because datetime parsing failed."));
    }

    @Test
    public void theAlarmPostsTheNotificationAndPlaysItsSound() {
        // Gives every media source a 100 ms duration so that the player can prepare and play the
        // sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        main.scheduleLocalNotification(7, info("chime", false));
        fire();
        Notification notification = posted(7);
        assertNotNull(notification);
        // The small icon must be the app_icon_custom_white drawable.
        assertEquals(game.getResources().getIdentifier("app_icon_custom_white", "drawable", game.getPackageName()),
                notification.getSmallIcon().getResId());
        assertTrue(ScheduledNotificationReceiver.isPlaying);
    }

    @Test
    public void aMissingSoundIsLogged() {
        main.scheduleLocalNotification(7, info("nosuchsound", false));
        fire();
        assertNotNull(posted(7));
        assertTrue(logs().contains("Custom sound not found!"));
    }

    @Test
    public void anInGamePopupGoesToUnityOnlyWhileTheAppIsInFront() {
        main.scheduleLocalNotification(7, info("chime", true));
        fire();
        // While the app is in front, a popup notification goes to Unity as
        // OnReceivingLocalNotification with the whole info string, and nothing is posted.
        assertEquals("DorrilorIAP.OnReceivingLocalNotification(" + info("chime", true) + ")",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertNull(posted(7));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = game.getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Listing the app's process as IMPORTANCE_CACHED makes it count as background, so the same
        // popup is posted as a notification instead.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        main.scheduleLocalNotification(8, info("chime", true));
        fire();
        assertNotNull(posted(8));
    }

    @Test
    public void cancelRemovesTheAlarmsAndSkipsNonNumbers() {
        for (int id = 1; id <= 3; id++) main.scheduleLocalNotification(id, info("chime", false));
        // IDs are comma-separated. "x" is logged and skipped, so only alarm 3 is left.
        main.cancelAllNotifications("1,2,x");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(logs().contains("Unable to cancel notification with non-int ID: x"));
        main.cancelNotification(3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
