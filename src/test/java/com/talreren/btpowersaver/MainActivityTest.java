/*
 * Drives MainActivity under Robolectric and checks its settings list, the publisher link, and how
 * billing decides whether the ad banner shows and removeAds is enabled. Each test seeds either the
 * ads_removed preference or BillingClient.STORE before launching. Billing replies arrive as
 * messages on the main looper, so the looper is idled before asserting. STORE is static and
 * outlives a test, so emptyStore clears it afterwards.
 */
package com.talreren.btpowersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String UPGRADE = "btpowersaver_upgrade";

    /**
     * setup takes the activity through create, start and resume. Idling the main looper then runs
     * work queued during startup, so billing replies have arrived before the caller asserts.
     * PowerSaverTest reuses this helper.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds the preference in the SettingsFragment held by fragment_container. An unknown key
     * gives null, so a caller then fails with a NullPointerException rather than an assertion.
     */
    static Preference pref(MainActivity activity, String key) {
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return settings.findPreference(key);
    }

    /**
     * Reads the flag the activity stores once the upgrade is owned; it is false when never
     * written.
     */
    private static boolean adsRemoved(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ads_removed", false);
    }

    /**
     * Shown means the banner is VISIBLE and removeAds is enabled; hidden means GONE and disabled.
     * The last test checks the two apart because a lost connection splits them.
     */
    private static void assertAds(MainActivity activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(shown, pref(activity, "removeAds").isEnabled());
    }

    @After
    public void emptyStore() {
        // Without this, a purchase one test adds would still be in the static list when the next
        // test launches.
        BillingClient.STORE.clear();
    }

    @Test
    public void firstStartShowsSettingsAndAdsWhileUnpaid() {
        MainActivity activity = launch();

        assertEquals(" Bluetooth Power Saver", activity.getSupportActionBar().getTitle());
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
        for (String key : new String[] {"useBtPowerSaver", "connectionTimeout", "useNotification", "moreFromTalreren", "removeAds"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertAds(activity, true);
    }

    @Test
    public void moreAppsOpensThePublishersStorePage() {
        MainActivity activity = launch();
        pref(activity, "moreFromTalreren").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://search?q=pub:ExamplePublisher", started.getDataString());
    }

    @Test
    public void upgradeOwnedInTheStoreRemovesAds() {
        // Already acknowledged, so the startup purchase query alone should find it and remove the
        // ads.
        BillingClient.STORE.add(new Purchase(UPGRADE, Purchase.PurchaseState.PURCHASED, "token", true));
        MainActivity activity = launch();

        assertTrue(adsRemoved(activity));
        assertAds(activity, false);
    }

    @Test
    public void storedUpgradeSkipsBilling() {
        // commit writes synchronously, so the flag is in place before the activity reads it at
        // launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ads_removed", true).commit();
        // An unpaid store would show the ads if billing were started.
        assertAds(launch(), false);
    }

    @Test
    public void unpaidPurchaseFlowIsCancelled() {
        MainActivity activity = launch();
        pref(activity, "removeAds").performClick();
        // The flow's USER_CANCELED answer is posted to the main looper, so the toast exists only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertAds(activity, true);
    }

    @Test
    public void completedPurchaseIsAcknowledgedAndRemovesAds() {
        MainActivity activity = launch();
        Purchase purchase = new Purchase(UPGRADE, Purchase.PurchaseState.PURCHASED, "token", false);
        // It must be in STORE, since acknowledgePurchase marks only stored purchases whose token
        // matches. Idling then delivers the acknowledgement and turns f() true.
        BillingClient.STORE.add(purchase);
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(purchase.f());
        assertTrue(adsRemoved(activity));
        assertAds(activity, false);
    }

    @Test
    public void otherPurchasesAndErrorsKeepTheAds() {
        MainActivity activity = launch();
        // Neither counts: one is another product and the upgrade is only PENDING, so the ads stay.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Arrays.asList(
                new Purchase("other_product", Purchase.PurchaseState.PURCHASED, "a", false),
                new Purchase(UPGRADE, Purchase.PurchaseState.PENDING, "b", false)));
        assertFalse(adsRemoved(activity));
        assertAds(activity, true);

        // No idle runs before the check, so the failure toast comes straight from the callback,
        // here with a null list.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billingSetupFailureShowsAdsAndLostConnectionDisablesRemoveAds() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ads_removed", true).commit();
        MainActivity activity = launch();
        // Even with ads_removed stored, a failed setup brings the ads back and enables removeAds.
        activity.onBillingSetupFailed();
        assertAds(activity, true);

        // A lost connection leaves the banner visible but disables removeAds.
        activity.onBillingUnavailable();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(pref(activity, "removeAds").isEnabled());
    }
}
