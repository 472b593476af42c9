/*
 * Wraps the Play Billing client for the app's subscriptions. startConnection connects once. On
 * success, onBillingSetupFinished asks for the details of the product ids, and only after that
 * answer is the repository ready for purchase and queryOwnedPurchases. Queries made while
 * connecting are held and replayed by connectionFinished. A purchase keeps its callback in
 * purchaseCallback until onPurchasesUpdated answers it, acknowledging the purchase first when
 * needed. One instance is shared through getInstance.
 */
package com.veltanex.profile.utils

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.veltanex.profile.R

/**
 * Google Play subscriptions through one shared BillingClient. Only a purchased (and acknowledged)
 * subscription ever reaches a caller as owned or bought.
 */
class BillingRepository(private val application: Application) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * This object serves as both the purchase listener and the connection listener.
     * enablePendingPurchases lets Play report pending purchases.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * True once the client is connected and the subscription details have been asked for.
     */
    var isBillingReady = false
        private set

    /**
     * The details of the ids in app_product_ids, as Play answered them; null until then.
     */
    var skuDetailsList: List<SkuDetails>? = null
        private set

    /**
     * Stops a second connection from starting while one is under way.
     */
    private var connecting = false
    /**
     * Holds a single listener, so a call made while connecting replaces the earlier one.
     */
    private var connectionListener: ((Boolean) -> Unit)? = null
    /**
     * Owned-purchase queries made while the connection is being set up; answered when it ends.
     */
    private val waitingQueries = ArrayList<(Int) -> Unit>()
    /**
     * The answer for the purchase in flight. It is cleared before it is called, so each purchase
     * is answered at most once.
     */
    private var purchaseCallback: ((Int, Purchase?) -> Unit)? = null

    fun startConnection(listener: ((Boolean) -> Unit)?) {
        // Already connected, so the listener is answered at once without reconnecting.
        if (isBillingReady) {
            listener?.invoke(true)
            return
        }
        connectionListener = listener
        // A connection is already under way. The listener just set will be called when it ends.
        if (connecting) return
        connecting = true
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.i("BillingRepository", "setup finished: " + billingResult.responseCode)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(application.resources.getStringArray(R.array.app_product_ids).asList())
                .setType(BillingClient.SkuType.SUBS)
                .build()
            // Ready is set even when this query fails, and skuDetailsList then stays as it was.
            billingClient.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    skuDetailsList = details
                }
                isBillingReady = true
                connectionFinished(true)
            }
        } else {
            connectionFinished(false)
        }
    }

    /**
     * A dropped connection makes the repository not ready, and only a new startConnection
     * reconnects.
     */
    override fun onBillingServiceDisconnected() {
        isBillingReady = false
        connectionFinished(false)
    }

    /**
     * Copies the waiting queries before clearing, so a query added during the replay is not lost
     * or run twice. Each replay sees the new state, and when the connection failed it answers
     * ITEM_NOT_OWNED at once.
     */
    private fun connectionFinished(ready: Boolean) {
        connecting = false
        connectionListener?.invoke(ready)
        connectionListener = null
        val queries = ArrayList(waitingQueries)
        waitingQueries.clear()
        queries.forEach { queryOwnedPurchases(it) }
    }

    /**
     * Answers OK only for an owned, purchased subscription, else ITEM_NOT_OWNED. Without a
     * connection (none started, or one that failed) the answer is ITEM_NOT_OWNED.
     */
    fun queryOwnedPurchases(callback: (Int) -> Unit) {
        if (!isBillingReady) {
            if (connecting) {
                waitingQueries.add(callback)
            } else {
                callback(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            }
            return
        }
        // Any purchased subscription counts as owned. A subscription that is only pending does
        // not.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
            val owned = result.responseCode == BillingClient.BillingResponseCode.OK &&
                    purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            callback(if (owned) BillingClient.BillingResponseCode.OK else BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
        }
    }

    /**
     * Replaces the callback of any purchase already in flight.
     */
    fun setPurchaseCallback(callback: ((Int, Purchase?) -> Unit)?) {
        purchaseCallback = callback
    }

    /**
     * callback gets the purchase only once it is purchased and acknowledged; any other outcome
     * (cancelled, pending, failed, no details) passes null.
     */
    fun purchase(activity: Activity, skuDetails: SkuDetails?, callback: (Int, Purchase?) -> Unit) {
        if (skuDetails == null || !isBillingReady) {
            callback(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, null)
            return
        }
        purchaseCallback = callback
        val result = billingClient.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        )
        // OK means the Play screen opened, and the outcome then arrives through
        // onPurchasesUpdated. Any other code is answered now.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseCallback = null
            callback(result.responseCode, null)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Updates that arrive with no purchase in flight are dropped.
        val callback = purchaseCallback ?: return
        purchaseCallback = null
        // Only the first purchased item is used. A list holding only pending purchases gives null.
        val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchase == null) {
            callback(billingResult.responseCode, null)
            return
        }
        if (purchase.isAcknowledged) {
            callback(BillingClient.BillingResponseCode.OK, purchase)
            return
        }
        // An unacknowledged purchase is acknowledged before it is reported, so the caller sees it
        // only once Play accepts the acknowledgment.
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { result ->
            val acknowledged = result.responseCode == BillingClient.BillingResponseCode.OK
            callback(result.responseCode, if (acknowledged) purchase else null)
        }
    }

    companion object {
        @Volatile
        private var instance: BillingRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside the lock stops two threads from building two clients. The
         * application from the first caller is the one kept.
         */
        fun getInstance(application: Application): BillingRepository {
            return instance ?: synchronized(this) {
                instance ?: BillingRepository(application).also { instance = it }
            }
        }
    }
}
