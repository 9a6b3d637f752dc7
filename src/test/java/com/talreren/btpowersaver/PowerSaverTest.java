/*
 * Exercises the Bluetooth power saver under Robolectric. Adapter-state and ACL broadcasts,
 * delivered by idling the main looper, arm or cancel an ELAPSED_REALTIME_WAKEUP alarm. Firing that
 * alarm's PendingIntent turns Bluetooth off and can post notification 76 with Enable and Dismiss
 * actions. Preferences are committed before each broadcast because the outcome follows their value
 * at delivery. The last test drives the same alarm from the settings screen through
 * MainActivityTest's helpers.
 */
package com.talreren.btpowersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    private final ShadowBluetoothAdapter shadowBluetooth = shadowOf(bluetooth);
    /**
     * Shadows of the real alarm and notification services, from which tests read back what the app
     * scheduled and posted.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    private void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers before the
     * caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendState(int state) {
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /**
     * Fires an alarm operation or notification action as the system would, then idles for the same
     * reason.
     */
    private void send(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks only the earliest alarm: for 5 minutes it expects now plus 300000 ms. When no alarm
     * is scheduled this fails with a NullPointerException.
     */
    private void assertAlarmIn(int minutes) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The settings screen's clicks move the test clock on by a few milliseconds.
        assertEquals(SystemClock.elapsedRealtime() + minutes * 60 * 1000L, alarm.triggerAtTime, 1000);
    }

    /** Arms the disable alarm through Bluetooth turning on, then fires it. */
    private void fireDisableAlarm() throws PendingIntent.CanceledException {
        // The adapter is switched on first, since the broadcast only reports the change and the
        // alarm must find Bluetooth on to turn it off.
        shadowBluetooth.setEnabled(true);
        sendState(BluetoothAdapter.STATE_ON);
        send(alarms.peekNextScheduledAlarm().operation);
    }

    @Test
    public void bluetoothOnArmsTheAlarmAndOffCancelsIt() {
        set("useBtPowerSaver", true);
        // A leftover notification 76 is posted first to show that Bluetooth turning on removes it.
        app.getSystemService(NotificationManager.class).notify(76, new Notification());
        sendState(BluetoothAdapter.STATE_ON);
        assertAlarmIn(5);
        assertNull(notifications.getNotification(76));

        sendState(BluetoothAdapter.STATE_OFF);
        assertNull(alarms.peekNextScheduledAlarm());

        set("useBtPowerSaver", false);
        sendState(BluetoothAdapter.STATE_ON);
        // With the feature off, turning on arms nothing new.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void connectionsCancelTheAlarmAndTheLastDisconnectArmsIt() {
        set("useBtPowerSaver", true);
        sendState(BluetoothAdapter.STATE_ON);
        // Any ACL connection cancels the pending alarm.
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertNull(alarms.peekNextScheduledAlarm());

        shadowBluetooth.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        // A disconnect while A2DP stays connected keeps the alarm off, so profile states decide,
        // not the event alone.
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertNull(alarms.peekNextScheduledAlarm());

        shadowBluetooth.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        // With no profile connected, the same disconnect arms the default five minutes.
        assertAlarmIn(5);
    }

    @Test
    public void alarmDisablesBluetoothAndNotifiesWhenAsked() throws Exception {
        set("useBtPowerSaver", true);
        set("useNotification", true);
        fireDisableAlarm();
        assertFalse(bluetooth.isEnabled());
        Notification notification = notifications.getNotification(76);
        assertEquals("Bluetooth disabled", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Enable Bluetooth", notification.actions[0].title.toString());
        assertEquals("Dismiss", notification.actions[1].title.toString());

        // Cleared so the null check below proves no notification came while notifications were
        // off.
        app.getSystemService(NotificationManager.class).cancel(76);
        set("useNotification", false);
        fireDisableAlarm();
        assertFalse(bluetooth.isEnabled());
        assertNull(notifications.getNotification(76));

        set("useBtPowerSaver", false);
        shadowBluetooth.setEnabled(true);
        // Sent straight to the receiver with the feature off, the disable action leaves Bluetooth
        // on.
        send(new Intent(app, MainBroadCastReceiver.class).setAction("com.talreren.btpowersaver.DISABLE_BT"));
        assertTrue(bluetooth.isEnabled());
    }

    @Test
    public void notificationButtonsEnableBluetoothOrDismiss() throws Exception {
        set("useBtPowerSaver", true);
        set("useNotification", true);
        fireDisableAlarm();
        // The first action turns Bluetooth back on and clears the notification; the second only
        // clears it.
        send(notifications.getNotification(76).actions[0].actionIntent);
        assertTrue(bluetooth.isEnabled());
        assertNull(notifications.getNotification(76));

        fireDisableAlarm();
        send(notifications.getNotification(76).actions[1].actionIntent);
        assertNull(notifications.getNotification(76));
    }

    @Test
    public void settingsScreenRearmsTheAlarm() {
        shadowBluetooth.setEnabled(true);
        // Bluetooth is on before launch, so switching the feature on from the screen can arm the
        // alarm at once.
        MainActivity activity = MainActivityTest.launch();
        MainActivityTest.pref(activity, "useBtPowerSaver").performClick();
        assertAlarmIn(5);

        ((SeekBarPreference) MainActivityTest.pref(activity, "connectionTimeout")).setValue(10);
        // The timeout counts minutes: setting 10 moves the alarm ten minutes out.
        assertAlarmIn(10);

        MainActivityTest.pref(activity, "useBtPowerSaver").performClick();
        assertNull(alarms.peekNextScheduledAlarm());

        // With a headset connected, switching the feature back on arms nothing.
        shadowBluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        MainActivityTest.pref(activity, "useBtPowerSaver").performClick();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
