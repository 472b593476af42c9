/*
 * Turns an IAP failure into a toast and a status code for PurchaseIntentRequestCallback. An
 * IapApiException is also recorded in Crashlytics and logged with its status code. The exception's
 * code maps to 0 in every case except 60051, which is returned unchanged, and 60050, which starts
 * a resolution flow instead of showing a toast. Any other exception, including null, shows a
 * generic toast and yields 0.
 */
package com.veltanex.profile.utils

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.huawei.hms.iap.IapApiException

object IapErrorHandler {
    /**
     * PurchaseIntentRequestCallback treats a return of 0 as fully handled here and then skips its
     * own callback.
     */
    fun handleIapError(activity: Activity, e: Exception?): Int {
        if (e is IapApiException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.i("HuaweiInAppPurchase", "returnCode: " + e.statusCode)
            return when (e.statusCode) {
                60000 -> {
                    Toast.makeText(activity, "Order has been canceled!", Toast.LENGTH_SHORT).show()
                    0
                }
                60051 -> {
                    Toast.makeText(activity, "Product already owned error!", Toast.LENGTH_SHORT).show()
                    60051
                }
                60001 -> {
                    Toast.makeText(activity, "Order state param error!", Toast.LENGTH_SHORT).show()
                    0
                }
                60005 -> {
                    Toast.makeText(activity, "Order state net error!", Toast.LENGTH_SHORT).show()
                    0
                }
                60020 -> {
                    Toast.makeText(activity, "Order vr uninstall error!", Toast.LENGTH_SHORT).show()
                    0
                }
                60052 -> {
                    Toast.makeText(activity, "Product not owned error!", Toast.LENGTH_SHORT).show()
                    0
                }
                60053 -> {
                    Toast.makeText(activity, "Product consumed error!", Toast.LENGTH_SHORT).show()
                    0
                }
                60054 -> {
                    Toast.makeText(activity, "Order account area not supported error!",  Toast.LENGTH_SHORT).show()
                    0
                }
                60055 -> {
                    Toast.makeText(activity, "User does not agree the agreement", Toast.LENGTH_SHORT).show()
                    0
                }
                60050 ->  {
                    // Uses the exception's status with the same request code 4002 that
                    // PurchaseIntentRequestCallback passes after a successful intent.
                    IapRequests.startResolution(activity, e.status, 4002)
                    0
                }
                else -> {
                    Toast.makeText(activity, "Order unknown error!", Toast.LENGTH_SHORT).show()
                    0
                }
            }
        } else {
            Toast.makeText(activity, "external error", Toast.LENGTH_SHORT).show()
            // A null exception or message logs an empty string.
            Log.e("HuaweiInAppPurchase", e?.message ?: "")
            return 0
        }
    }
}
