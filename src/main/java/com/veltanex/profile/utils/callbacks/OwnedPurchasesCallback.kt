package com.veltanex.profile.utils.callbacks

import com.huawei.hms.iap.entity.OwnedPurchasesResult

interface OwnedPurchasesCallback {
    /**
     * Unlike the other callbacks, both the result and the exception may be null.
     */
    fun onOwnedPurchases(result: OwnedPurchasesResult?)
    fun onFailure(exception: java.lang.Exception?)
}
