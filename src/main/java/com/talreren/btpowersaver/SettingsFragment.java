/*
 * Preference screen for the power saver that also creates the notification channel and forwards
 * the remove-ads click to the hosting BillingActivity. While the screen is resumed, it listens for
 * preference changes and re-arms or cancels the receiver's disable alarm, so a new timeout or
 * toggle takes effect at once. MainActivity sets the remove-ads preference's enabled state through
 * setRemoveAdsEnabled.
 */
package com.talreren.btpowersaver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.util.Objects;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Switch for the useBtPowerSaver key; its checked state decides between rescheduling and
	 * cancelling in onSharedPreferenceChanged.
	 */
	private SwitchPreference useBtPowerSaverPref;
	private Preference moreAppsPref;
	private Preference removeAdsPref;

    /**
     * Runs only on Android 8 (O) and later, where channels exist. Re-creating an existing channel
     * does not reset the importance the user chose, so running this on each onCreatePreferences
     * keeps user changes.
     */
    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notifications";
            String channelId = "com-talreren.btpowersaver.notifications";
            String description = "Bluetooth power saver app notifications";
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
            channel.setDescription(description);

            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
			Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        }
    }

    @Override
    public void onResume()
    {
	    super.onResume();
	    // Registered here and removed in onPause, so preference changes only reschedule the alarm
	    // while this screen is in the foreground.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.main_preferences, rootKey);
		useBtPowerSaverPref = findPreference("useBtPowerSaver");
		moreAppsPref = findPreference("moreFromTalreren");
		removeAdsPref = findPreference("removeAds");

		// Both keys must exist in R.xml.main_preferences; a missing one throws here.
		Objects.requireNonNull(moreAppsPref).setOnPreferenceClickListener(this);
		Objects.requireNonNull(removeAdsPref).setOnPreferenceClickListener(this);

		createNotificationChannel();
	}

	public void setRemoveAdsEnabled(boolean enabled) {
		// Throws if called before onCreatePreferences has found the preference.
		Objects.requireNonNull(removeAdsPref).setEnabled(enabled);
	}

	/**
	 * Returning false lets the preference's default click handling still run. The remove-ads
	 * branch casts the host to BillingActivity, so this fragment must be hosted by one.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (preference.equals(moreAppsPref)) {
			Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
			moreAppsIntent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
			startActivity(moreAppsIntent);
		} else if (preference.equals(removeAdsPref)) {
			((BillingActivity) this.getActivity()).launchPurchaseFlow();
		}

		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Reacts only to the toggle and the timeout; other keys are ignored.
		if (key.equals("useBtPowerSaver") || key.equals("connectionTimeout")) {
			if (this.useBtPowerSaverPref.isChecked()) {
				// Cancels first, then re-arms only if Bluetooth is on and no listed profile is
				// connected. For example, changing the timeout from 5 to 10 minutes while idle
				// restarts a 600000 ms countdown from now.
				MainBroadCastReceiver.cancelDisableAlarm(getActivity());

				if (MainBroadCastReceiver.isBluetoothEnabled() && !(MainBroadCastReceiver.hasActiveProfileConnections())) {
					MainBroadCastReceiver.scheduleDisableAlarm(getActivity());
				}
			} else {
				// Turning the feature off only removes any pending alarm.
				MainBroadCastReceiver.cancelDisableAlarm(getActivity());
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
