/*
 * Main screen that hosts the settings fragment and a banner ad, and implements BillingActivity's
 * hooks by showing or hiding the ad and enabling or disabling the remove-ads preference. Owning or
 * buying the upgrade stores the flag, hides the ad and disables the preference; errors re-enable
 * it so the purchase can be retried.
 */
package com.talreren.btpowersaver;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Objects;

public class MainActivity extends BillingActivity {
    private SettingsFragment settingsFragment;
    private AdView adView;

    private void hideAds() {
        adView = this.findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
    }

    /**
     * Every call requests a fresh ad before making the view visible.
     */
    private void showAds() {
        adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBillingUnavailable() {
        // Leaves ad visibility as it is and only disables the purchase preference, since
        // launchPurchaseFlow needs a connected client.
        settingsFragment.setRemoveAdsEnabled(false);
    }

    @Override
    protected void onBillingSetupFailed() {
        showAds();
        settingsFragment.setRemoveAdsEnabled(true);
    }

    @Override
    protected void onUpgradeOwned() {
        removeAds();
        hideAds();
        settingsFragment.setRemoveAdsEnabled(false);
    }

    @Override
    protected void onUpgradeNotOwned() {
        showAds();
        settingsFragment.setRemoveAdsEnabled(true);
    }

    @Override
    protected void showPurchaseError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // Re-enabled so the user can try the purchase again after a cancel or failure.
        settingsFragment.setRemoveAdsEnabled(true);
    }

    @Override
    protected void onPurchaseAcknowledged() {
        removeAds();
        hideAds();
        settingsFragment.setRemoveAdsEnabled(false);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The billing hooks look up R.id.adView, so this layout must be in place before any of
        // them runs.
        setContentView(R.layout.main_layout);

        // Throws if the theme provides no action bar; the unchecked calls below rely on this
        // check.
        Objects.requireNonNull(this.getSupportActionBar()).setLogo(R.mipmap.ic_launcher_round);

        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayUseLogoEnabled(true);
        this.getSupportActionBar().setElevation(4f);
        this.getSupportActionBar().setTitle(" " + getString(R.string.app_name));

        // Every billing hook calls settingsFragment, so it is assigned here in onCreate.
        settingsFragment = new SettingsFragment();

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, settingsFragment);
        transaction.commit();



        // Initializes the ads SDK; ad requests themselves are made in showAds.
        MobileAds.initialize(this);
    }
}
