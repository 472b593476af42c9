package com.veltanex.profile.utils.callbacks

import com.huawei.hms.iap.entity.PurchaseIntentResult

/**
 * Receives the HMS IAP purchase intent result, or the failure cause.
 */
interface PurchaseIntentCallback {
    fun onPurchaseIntent(result: PurchaseIntentResult?)
    fun onFailure(exception: Exception?)
}
