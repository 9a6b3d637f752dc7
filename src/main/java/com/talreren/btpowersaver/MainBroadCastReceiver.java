/*
 * Turns Bluetooth off after a configurable idle period and handles the actions of the notification
 * it posts. Adapter state broadcasts and device link events start or cancel one alarm, whose
 * DISABLE_BT broadcast comes back to this receiver. When that alarm fires with the power saver
 * preference on, Bluetooth is disabled and, if enabled in settings, a notification offers to turn
 * it back on. SettingsFragment also calls the static helpers to reschedule when settings change,
 * so scheduleDisableAlarm and cancelDisableAlarm must build the alarm PendingIntent identically.
 */
package com.talreren.btpowersaver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import java.util.Objects;

public class MainBroadCastReceiver extends BroadcastReceiver
{
	/**
	 * Builds the same PendingIntent as scheduleDisableAlarm (same class, action, request code 0
	 * and flags) so AlarmManager matches and cancels the pending alarm; with no alarm set this
	 * does nothing.
	 */
	protected static void cancelDisableAlarm(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, MainBroadCastReceiver.class).setAction("com.talreren.btpowersaver.DISABLE_BT"), 0);
		Objects.requireNonNull(alarmManager).cancel(alarmPendingIntent);
	}
	
	private static void cancelNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 76 is the id used by showDisabledNotification; the two must stay equal.
		Objects.requireNonNull(notificationManager).cancel(76);
	}
	
	private static void disableBluetooth(Context context)
	{
		BluetoothAdapter.getDefaultAdapter().disable();

		// The notification is posted only after a disable triggered by the alarm.
		if (MainBroadCastReceiver.isNotificationEnabled(context)) {
			showDisabledNotification(context);
		}
	}
	
	private static void enableBluetooth()
	{
		BluetoothAdapter.getDefaultAdapter().enable();
	}
	
	/**
	 * Example: the default of 5 minutes gives 5 * 60 * 1000 = 300000 ms.
	 */
	private static int getConnectionTimeoutMillis(Context context)
	{
		// Preference is stored in minutes
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("connectionTimeout", 5) * 60 * 1000;
	}
	
	/**
	 * True if any of the six listed profiles reports STATE_CONNECTED; connecting or disconnecting
	 * states count as not connected.
	 */
	protected static boolean hasActiveProfileConnections()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		int a2dpConn = btAdapter.getProfileConnectionState(BluetoothProfile.A2DP);

		int headsetConn = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		int healthConn = btAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
		int gattConn = btAdapter.getProfileConnectionState(BluetoothProfile.GATT);
		int hearingAidConn = btAdapter.getProfileConnectionState(BluetoothProfile.HEARING_AID);

		// HID_DEVICE is queried only on Android 9 (P) and later; on older versions it counts as
		// disconnected.
		int hidDeviceConn = BluetoothProfile.STATE_DISCONNECTED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			hidDeviceConn = btAdapter.getProfileConnectionState(BluetoothProfile.HID_DEVICE);
		}

		return (a2dpConn == BluetoothProfile.STATE_CONNECTED ||
				headsetConn == BluetoothProfile.STATE_CONNECTED ||
				healthConn == BluetoothProfile.STATE_CONNECTED ||
				gattConn == BluetoothProfile.STATE_CONNECTED ||
				hearingAidConn == BluetoothProfile.STATE_CONNECTED ||
				hidDeviceConn == BluetoothProfile.STATE_CONNECTED);
	}
	
	protected static boolean isBluetoothEnabled()
	{
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}
	
	private static void showDisabledNotification(Context context)
	{
		// Both actions come back to this receiver. They share request code 0 but differ by action,
		// so they stay two distinct PendingIntents.
		Intent enableBluetoothIntent = new Intent(context, MainBroadCastReceiver.class);
		enableBluetoothIntent.setAction("com.talreren.btpowersaver.NOTIFICATION_ENABLE_BT_CLICKED");

		PendingIntent enableBluetoothPendingIntent = PendingIntent.getBroadcast(context, 0, enableBluetoothIntent, 0);

		Intent dismissIntent = new Intent(context, MainBroadCastReceiver.class);
		dismissIntent.setAction("com.talreren.btpowersaver.NOTIFICATION_DISMISS_CLICKED");

		PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, 0);

		// The channel id must match the one created in SettingsFragment.createNotificationChannel,
		// or on Android 8 and later the notification is not shown.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com-talreren.btpowersaver.notifications");

		builder.setSmallIcon(R.drawable.bt_off_notification);
		builder.setContentTitle("Bluetooth disabled");
		builder.setContentText("Bluetooth Power Saver disabled Bluetooth");
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// Tapping the notification body acts like Dismiss and does not turn Bluetooth back on.
		builder.setContentIntent(dismissPendingIntent);

		builder.addAction(R.drawable.bt_on_notification, "Enable Bluetooth", enableBluetoothPendingIntent);
		builder.addAction(R.drawable.dismiss, "Dismiss", dismissPendingIntent);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(76, builder.build());
	}

	/**
	 * Arms the DISABLE_BT alarm on the elapsed-realtime clock for now plus the timeout, waking the
	 * device when it fires. set replaces any alarm already held for the same PendingIntent, so
	 * repeated calls restart the countdown instead of stacking.
	 */
	protected static void scheduleDisableAlarm(Context context)
	{
		long duration = getConnectionTimeoutMillis(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
				Context.ALARM_SERVICE);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, MainBroadCastReceiver.class).setAction("com.talreren.btpowersaver.DISABLE_BT"), 0);
		Objects.requireNonNull(alarmManager).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration
				, alarmPendingIntent);
	}
	
	private static boolean isPowerSaverEnabled(Context context)
	{
		// Defaults to false, so nothing is disabled until the user turns the feature on.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useBtPowerSaver", false);
	}
	
	private static boolean isNotificationEnabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useNotification", false);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) &&
				isPowerSaverEnabled(context)) {
			// A missing extra yields 0, which matches neither case, and transitional states such
			// as turning on are ignored.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
				case BluetoothAdapter.STATE_OFF:
					// Bluetooth is already off, so a pending disable is no longer needed.
					cancelDisableAlarm(context);
					break;
				case BluetoothAdapter.STATE_ON:
					// Bluetooth just turned on: start the timeout right away
					cancelNotification(context);
					scheduleDisableAlarm(context);
					break;
			}
		} else if ((BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) &&
				isPowerSaverEnabled(context))) {
			// Any new link stops the countdown, whatever its profile.
			cancelDisableAlarm(context);
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			// The countdown restarts only if no listed profile is still connected. This branch
			// does not check the power saver preference, but an alarm set while it is off is
			// ignored when it fires, because the DISABLE_BT branch checks it.
			if (!hasActiveProfileConnections()) {
				scheduleDisableAlarm(context);
			}
		} else if ("com.talreren.btpowersaver.DISABLE_BT".equals(action) &&
				isPowerSaverEnabled(context)) {
			// The preference is read again at fire time, so turning the feature off after
			// scheduling still prevents the disable.
			disableBluetooth(context);
		} else if ("com.talreren.btpowersaver.NOTIFICATION_ENABLE_BT_CLICKED".equals(
				action)) {
			// Sent by the notification's Enable action; the notification is then removed.
			enableBluetooth();
			cancelNotification(context);
		} else if ("com.talreren.btpowersaver.NOTIFICATION_DISMISS_CLICKED".equals(action)) {
			cancelNotification(context);
		}
	}
	
}
