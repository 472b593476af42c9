/*
 * Runs the HMS in-app purchase requests: product details, a purchase intent, the owned purchases
 * and an environment check. Each method fills a request object with the price type and any ids,
 * starts the IapClient task and returns at once. Later, exactly one of the two listeners fires and
 * calls either the callback's result method or onFailure with the exception. startResolution is a
 * separate step for a failure whose Status needs a screen; that screen's outcome returns through
 * the activity's onActivityResult. The object holds no state, so the calls need no fixed order.
 */
package com.veltanex.profile.utils

import android.app.Activity
import android.content.IntentSender
import android.util.Log
import com.veltanex.profile.utils.callbacks.CompletionCallback
import com.veltanex.profile.utils.callbacks.OwnedPurchasesCallback
import com.veltanex.profile.utils.callbacks.ProductInfoCallback
import com.veltanex.profile.utils.callbacks.PurchaseIntentCallback
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.support.api.client.Status

/**
 * Wraps each IapClient request and reports its success or failure to the given callback.
 */
object IapRequests {

    /**
     * The price type applies to every id in the list and is passed through unchanged. An empty
     * list is sent as it is, with no check here.
     */
    fun queryProducts(client: IapClient, productIds: List<String>, priceType: Int, callback: ProductInfoCallback) {
        val req = ProductInfoReq()
        req.priceType = priceType
        req.productIds = productIds
        client.obtainProductInfo(req)
            .addOnSuccessListener { result -> callback.onProductInfo(result) }
            .addOnFailureListener { e -> callback.onFailure(e) }
    }

    /**
     * productId may be null and is set on the request unchanged; nothing is checked before the
     * task starts.
     */
    fun createPurchaseIntent(client: IapClient, productId: String?, priceType: Int, callback: PurchaseIntentCallback) {
        val req = PurchaseIntentReq()
        req.productId = productId
        req.priceType = priceType
        client.createPurchaseIntent(req)
            .addOnSuccessListener { result -> callback.onPurchaseIntent(result) }
            .addOnFailureListener { e -> callback.onFailure(e) }
    }

    /**
     * Asks for the purchases already owned for one price type. No continuation token is set on the
     * request.
     */
    fun queryOwnedPurchases(client: IapClient, priceType: Int, callback: OwnedPurchasesCallback) {
        val req = OwnedPurchasesReq()
        req.priceType = priceType
        client.obtainOwnedPurchases(req)
            .addOnSuccessListener { result -> callback.onOwnedPurchases(result) }
            .addOnFailureListener { e -> callback.onFailure(e) }
    }

    /**
     * onSuccess takes no argument, so the ready result itself is dropped; any failure reaches
     * onFailure with its exception.
     */
    fun checkEnv(client: IapClient, callback: CompletionCallback) {
        client.isEnvReady()
            .addOnSuccessListener { callback.onSuccess() }
            .addOnFailureListener { e -> callback.onFailure(e) }
    }

    /**
     * Opens the screen the status asks for (sign-in, payment); its result comes back to the
     * activity's onActivityResult under requestCode. A status without a resolution does nothing.
     */
    fun startResolution(activity: Activity, status: Status?, requestCode: Int) {
        // A null status is handled like one without a resolution: it is logged and ignored, and
        // the caller gets no sign of it.
        if (status == null || !status.hasResolution()) {
            Log.e("HuaweiInAppPurchase", "status has no resolution")
            return
        }
        try {
            // Throws SendIntentException when the pending intent behind the status can no longer
            // be sent; the exception is only logged.
            status.startResolutionForResult(activity, requestCode)
        } catch (e: IntentSender.SendIntentException) {
            Log.e("HuaweiInAppPurchase", "startResolution failed, " + e.message)
        }
    }
}
