/*
 * Wraps an HMS in-app purchase client for subscription products: querying product details,
 * starting a purchase, reading owned purchases and parsing the purchase result handed back to an
 * activity. Each request goes through IapRequests with the subscription type constant and a
 * private callback adapter that turns the SDK result into a call on a plain Kotlin lambda.
 * Purchase data is checked with SignatureVerifier against the embedded public key before it is
 * parsed. Owned-purchase checks also write the premium flag to AppServices.appStorage, and one
 * shared instance is obtained through getInstance.
 */
package com.veltanex.profile.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.veltanex.profile.AppServices
import com.veltanex.profile.utils.callbacks.CompletionCallback
import com.veltanex.profile.utils.callbacks.OwnedPurchasesCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentResult
import org.json.JSONException

/**
 * The IapClient is built from the application at construction and reused by every request except
 * checkPurchaseResult.
 */
class HuaweiSubscriptionManager(application: Application) {

    private val logTag = "SubscriptionUtils"
    private val iapClient: IapClient = Iap.getIapClient(application)


    // obtain product info
    fun queryProductInfos(productIds: List<String>, callback: (List<ProductInfo>?) -> Unit) {
        // The result arrives asynchronously through ProductInfoRequestCallback, which passes null
        // to the lambda when the request fails.
        IapRequests.queryProducts(iapClient, productIds, TYPE_SUBSCRIPTION, ProductInfoRequestCallback(callback))
    }

    // create subscription order
    fun purchaseProduct(productInfo: ProductInfo?, activity: Activity, callback: (Int) -> Unit) {
        // Nothing is requested unless both the product and its id are non-null.
        if (productInfo != null && productInfo.productId != null) {
            val productId = productInfo.productId
            // On success, PurchaseIntentRequestCallback reports 0 and then calls
            // IapRequests.startResolution on the activity with request code 4002.
            IapRequests.createPurchaseIntent(
                iapClient, productId, TYPE_SUBSCRIPTION,
                PurchaseIntentRequestCallback(callback, activity)
            )
        }
    }

    // check subscription details
    fun obtainOwnedPurchases(callback: (Boolean, Boolean) -> Unit) {
        // The lambda's first argument tells whether a purchase data list was returned. The second
        // tells whether a signature or parse problem occurred; processOwnedPurchases decides both.
        IapRequests.queryOwnedPurchases(iapClient, TYPE_SUBSCRIPTION, object : OwnedPurchasesCallback {
            override fun onOwnedPurchases(result: OwnedPurchasesResult?) {
                Log.i("HuaweiInAppPurchase", "obtainOwnedPurchases, success")
                dispatchOwnedPurchases(this@HuaweiSubscriptionManager, result, callback)
            }

            override fun onFailure(e: Exception?) {
                Log.e("HuaweiInAppPurchase", "obtainOwnedPurchases, type=1, " + e?.message)
            }
        })
    }

    /**
     * Pairs each purchase data entry with the signature at the same index, so both lists must have
     * the same length and order. The callback can fire once per entry. An empty list fires it zero
     * times and leaves the stored flag unchanged. Example: entry one verifies with state 0 and
     * entry two fails verification. The calls are callback(true,false) then callback(true,true),
     * and IS_USER_PREMIUM ends false.
     */
    private fun processOwnedPurchases(result: OwnedPurchasesResult?, callback: (Boolean, Boolean) -> Unit) {
        if (result != null && result.inAppPurchaseDataList != null) {
            val purchaseDataList = result.inAppPurchaseDataList
            val signatureList = result.inAppSignature
            val listSize = purchaseDataList.size
            for (i in 0 until listSize) {
                val inAppPurchaseData = purchaseDataList[i]
                val inAppSignature = signatureList[i]
                if (SignatureVerifier.verify(inAppPurchaseData, inAppSignature, PUBLIC_KEY)) {
                    try {
                        val inAppPurchaseDataBean = InAppPurchaseData(inAppPurchaseData)
                        // Only purchaseState 0 sets the premium flag. A verified entry in any
                        // other state produces no callback and no write.
                        if (inAppPurchaseDataBean.purchaseState == 0) {
                            AppServices.appStorage.storeBoolean(IS_USER_PREMIUM,true)
                            callback(true,false)
                        }
                    } catch (e: JSONException) {
                        // A parse failure reports an error but, unlike a signature failure, leaves
                        // the stored premium flag as it was.
                        callback(true,true)
                        val message = e.message
                        Log.e("HuaweiInAppPurchase", "delivery:$message")
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                } else {
                    // This clears the flag even if an earlier entry in the same loop set it, so
                    // the final stored value depends on the order of the entries.
                    AppServices.appStorage.storeBoolean(IS_USER_PREMIUM,false)
                    callback(true,true)
                    Log.e("HuaweiInAppPurchase", "delivery:, verify signature error")
                }
            }
        } else {
            Log.i("HuaweiInAppPurchase", "result is null")
            AppServices.appStorage.storeBoolean(IS_USER_PREMIUM,false)
            callback(false,false)
        }
    }

    // check result when user cancel/complete/get error
    fun checkPurchaseResult(activity: Activity?, data: Intent?): Int {
        // Builds a new IapClient from the given activity. Returns 0 only when the code is 0, the
        // signature verifies and the parsed data reports a valid subscription. Any non-zero SDK
        // code is passed through unchanged, and every other case, including a null result, yields
        // -1.
        val resultInfo = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data)
        return if (resultInfo == null) {
            Log.e(logTag, "PurchaseResultInfo is null")
            -1
        } else {
            val returnCode = resultInfo.returnCode
            val message = resultInfo.errMsg
            when (returnCode) {
                0 -> {
                    val success = SignatureVerifier.verify(
                        resultInfo.inAppPurchaseData,
                        resultInfo.inAppDataSignature,
                        PUBLIC_KEY
                    )
                    // A verified purchase whose isSubValid is false falls through to the -1 below,
                    // just like a signature failure.
                    if (success) {
                        try {
                            val inAppPurchaseDataBean = InAppPurchaseData(resultInfo.inAppPurchaseData)
                            val subValid = inAppPurchaseDataBean.isSubValid
                            if (subValid) {
                                return 0
                            }
                        } catch (e: JSONException) {
                            Log.e(logTag, "parse InAppPurchaseData JSONException", e)
                            return -1
                        }
                    } else {
                        Log.e(logTag, "check the data signature fail")
                    }
                    -1
                }
                // Split from the else branch only to log at warning level; the returned value
                // equals returnCode either way.
                60051 -> {
                    Log.w(logTag, "you have owned this product")
                    60051
                }
                else -> {
                    Log.e(logTag, "returnCode: $returnCode , errMsg: $message")
                    returnCode
                }
            }
        }
    }

    // check the pre-condition for subscription
    fun checkEnvReady(callback: (Boolean) -> Unit) {
        // EnvReadyCallback maps success to true and any failure to false.
        IapRequests.checkEnv(iapClient, EnvReadyCallback(callback))
    }

    // always reports false
    fun isSupported(context: Context): Boolean {
        return false
    }

    private class EnvReadyCallback(private val callback: (Boolean) -> Unit) : CompletionCallback {
        override fun onSuccess() {
            callback(true)
        }

        override fun onFailure(e: Exception?) {
            Log.e("HuaweiInAppPurchase", "isEnvReady fail, " + e?.message)
            callback(false)
        }
    }

    private class ProductInfoRequestCallback(private val callback: (List<ProductInfo>?) -> Unit) : com.veltanex.profile.utils.callbacks.ProductInfoCallback {
        override fun onProductInfo(result: ProductInfoResult?) {
            Log.i("HuaweiInAppPurchase", "obtainProductInfo, success")
            if (result?.productInfoList == null) {
                return
            }
            callback(result.productInfoList)
        }

        override fun onFailure(e: Exception?) {
            callback(null)
        }
    }

    private class PurchaseIntentRequestCallback(private val callback: (Int) -> Unit, private val activity: Activity) : com.veltanex.profile.utils.callbacks.PurchaseIntentCallback {
        override fun onPurchaseIntent(result: PurchaseIntentResult?) {
            if (result == null) {
                Log.e("HuaweiInAppPurchase", "result is null")
                callback(-1)
                return
            }
            // 0 is reported before the purchase screen starts, so it only means the intent was
            // created, not that a purchase completed.
            callback(0)
            IapRequests.startResolution(activity, result.status, 4002)
        }

        override fun onFailure(e: Exception?) {
            // IapErrorHandler returns 0 for every error it handles itself, and 60051 is its only
            // non-zero result. Example: status 60000 shows a toast, returns 0, and the callback is
            // never called.
            val statusCode = IapErrorHandler.handleIapError(activity, e)
            if (statusCode != 0) {
                Log.i("HuaweiInAppPurchase", "createPurchaseIntent, returnCode: $statusCode")
                if (statusCode != 60051) {
                    callback(statusCode)
                } else {
                    callback(60051)
                }
            }
        }
    }

    companion object {

        /**
         * Passed as the product type to every IapRequests call in this class.
         */
        private const val TYPE_SUBSCRIPTION = 2
        private const val IS_USER_PREMIUM = "IS_USER_PREMIUM"
        /**
         * The key SignatureVerifier checks every purchase signature against in this class.
         */
        private const val PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAh+Lyoz9eNl+8GE3w8T7VKCVu2MCzJnbnkuMkyFLcgA/EN81Q5d71iqS0L1BqSjiaSAx/WUoswmuuhuMjLN6cRNk1OdnWd1llvaWwSkvx4Cd9aHZflZ8dVAicti35XBKP7VjBtFC77KW/vMn2mTN8WDkpIaA+2fdwbMao8nnm9qWc0hBg5+BZ//o+wr+A1X0A+ePXQiCGMulX4akwpzXMdQ3wRXB7cViaQlBMDr+z4O6p8UEz5nr/h9hnWD6WzuTbDRGV1oqwdDe546PmoYpkTB6upgJXcPuB4V/XrGdGWdy1jSAh09uJGfnG7u7tlRMsp7CAa7Ys/McS6OJLGZWrarUQ0GHzHyZIGPntte4aCBOXI5wfqLpVpaolxBreGQOtkiw1EALzy2RKCw+JYdSij+Z+ApXQU4VY50Y5vI3p10af/PI1fw1fhEgYwErU96mYjko25eredJ0LNQV/atCBIeR9JXJdzxWsTauVKw/z9pXPWk77d7DmkorT9VsKMPw/AgMBAAE="

        /**
         * Volatile, so a thread that reads a non-null instance outside the lock sees a fully
         * constructed manager.
         */
        @Volatile
        private var instance: HuaweiSubscriptionManager? = null

        /**
         * Double-checked locking: the second null check inside synchronized keeps two racing
         * threads from building two managers. The application passed on later calls is ignored.
         */
        fun getInstance(application: Application): HuaweiSubscriptionManager {
            return instance ?: synchronized(this) {
                instance ?: HuaweiSubscriptionManager(application).also { instance = it }
            }
        }

        /**
         * Forwards to the private processOwnedPurchases; the anonymous callback in
         * obtainOwnedPurchases calls it with this@HuaweiSubscriptionManager.
         */
        fun dispatchOwnedPurchases(
            manager: HuaweiSubscriptionManager,
            result: OwnedPurchasesResult?,
            callback: (Boolean, Boolean) -> Unit
        ){
            manager.processOwnedPurchases(result,callback)
        }
    }

}
