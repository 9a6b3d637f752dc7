/*
 * Runs a one-time in-app purchase that removes ads, and reports the outcomes to a subclass through
 * six abstract hooks. On create it skips billing entirely if the stored ads_removed flag is
 * already set. Otherwise it connects a BillingClient, then asynchronously looks up the product
 * details and checks existing purchases to call onUpgradeOwned or onUpgradeNotOwned.
 * launchPurchaseFlow does nothing until the details lookup has stored skuDetails, and completed
 * purchases come back through onPurchasesUpdated to handlePurchase. Ownership is kept in default
 * SharedPreferences, so later starts skip the billing round trip.
 */
package com.talreren.btpowersaver;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Created in onCreate only while ads are not yet removed, so it stays null otherwise.
     * launchPurchaseFlow and queryExistingPurchases check it for null first; handlePurchase is
     * reached from onPurchasesUpdated, which this client calls as its listener.
     */
    private BillingClient billingClient;
    /**
     * Null until the details query started in onBillingSetupFinished returns an entry for the
     * product id; launchPurchaseFlow does nothing while it is null.
     */
    private SkuDetails skuDetails;

    /**
     * The first two hooks fire when setup throws, disconnects or fails. The ownership pair comes
     * from queryExistingPurchases, and the last two from the purchase path.
     */
    protected abstract void onBillingUnavailable();
    protected abstract void onBillingSetupFailed();
    protected abstract void onUpgradeOwned();
    protected abstract void onUpgradeNotOwned();
    protected abstract void showPurchaseError(String message);
    protected abstract void onPurchaseAcknowledged();

    /**
     * Returns false while the key is absent, so ads show until a purchase has been recorded.
     */
    public boolean isAdsRemoved() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("ads_removed", false);
    }

    public void removeAds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ads_removed", true);
        // commit writes synchronously, so the flag is persisted when this returns; nothing in this
        // class sets it back to false.
        editor.commit();
    }

    /**
     * Does nothing, without any message, if skuDetails is still null, the client is missing or its
     * b() check fails, leaving the preference as it was. A RuntimeException from the launch is
     * turned into a purchase error message instead.
     */
    protected void launchPurchaseFlow() {
        try {
            if (skuDetails != null && billingClient != null && billingClient.b()) {
                BillingFlowParams.Builder builder = BillingFlowParams.e();
                builder.setSkuDetails(skuDetails);

                BillingFlowParams billingFlowParams = builder.a();
                billingClient.launchBillingFlow(this, billingFlowParams);
            }
        } catch (RuntimeException e) {
            showPurchaseError("Could not start purchase");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-null list is processed. Anything else, including OK with a
        // null list, ends in an error message.
        if (billingResult.a() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Purchases whose e() value is not the product id string are ignored.
            for (Purchase purchase : purchases) {
                if ("btpowersaver_upgrade".equals(purchase.e())) {
                    handlePurchase(purchase);
                }
            }
        } else {
            // USER_CANCELED gets its own message; every other code is reported as "Purchase
            // failed".
            showPurchaseError(billingResult.a() == BillingClient.BillingResponseCode.USER_CANCELED ?
                    "Purchase cancelled" : "Purchase failed");
        }
    }

    /**
     * Acts only on purchases in PURCHASED state, so any other state leaves ads and the preference
     * untouched. When f() is false an acknowledge request is sent. onPurchaseAcknowledged then
     * runs at once, without waiting for the response, whether or not that request branch was
     * taken.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.f()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.b();
                builder.b(purchase.c());

                AcknowledgePurchaseParams ack = builder.a();
                billingClient.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        billingResult.a();
                    }
                });
            }
            onPurchaseAcknowledged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Billing is set up only while the ads flag is unset; once it is set, no hook is called
        // from here.
        super.onCreate(savedInstanceState);
        if (!isAdsRemoved()) {
            try {
                BillingClient.Builder builder = BillingClient.newBuilder(this);
                builder.b();
                // Routes purchase results from the store to onPurchasesUpdated.
                builder.setListener(this);

                billingClient = builder.a();

                BillingClient client = billingClient;
                // The connection is asynchronous; its outcome arrives in the listener below.
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // On success two requests go out: the details query fills skuDetails
                        // later, while queryExistingPurchases runs immediately without waiting for
                        // it.
                        if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                            List<String> skuList = new ArrayList<>();
                            skuList.add("btpowersaver_upgrade");

                            SkuDetailsParams.Builder skuBuilder = SkuDetailsParams.c();
                            skuBuilder.setSkusList(skuList);
                            skuBuilder.setType(BillingClient.SkuType.INAPP);

                            billingClient.querySkuDetailsAsync(skuBuilder.a(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsList != null) {
                                        for (SkuDetails sku : skuDetailsList) {
                                            // Null entries are skipped and only the one whose a()
                                            // equals the product id string is kept; if several
                                            // match, the last one wins.
                                            if (sku != null && "btpowersaver_upgrade".equals(sku.a())) {
                                                skuDetails = sku;
                                            }
                                        }
                                    }
                                }
                            });

                            queryExistingPurchases();
                        } else {
                            onBillingSetupFailed();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A lost connection after setup is handled the same as billing being
                        // unavailable.
                        onBillingUnavailable();
                    }
                });
            } catch (RuntimeException e) {
                // Any RuntimeException while building or connecting the client also ends in
                // onBillingUnavailable.
                onBillingUnavailable();
            }
        }
    }

    /**
     * Makes exactly one hook call. onUpgradeOwned is called for the first PURCHASED entry matching
     * the product id string, after which it returns at once. onUpgradeNotOwned covers every other
     * case: a missing client, a failed b() check, a null result, or an empty or non-matching list.
     */
    private void queryExistingPurchases() {
        if (billingClient != null && billingClient.b()) {
            Purchase.PurchasesResult result = billingClient.e(BillingClient.SkuType.INAPP);
            if (result != null) {
                List<Purchase> purchases = result.a();
                if (purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        if ("btpowersaver_upgrade".equals(purchase.e()) &&
                            purchase.b() == Purchase.PurchaseState.PURCHASED) {
                            onUpgradeOwned();
                            return;
                        }
                    }
                }
            }
        }
        onUpgradeNotOwned();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
