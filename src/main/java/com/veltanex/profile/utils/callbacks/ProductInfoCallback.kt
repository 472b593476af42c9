package com.veltanex.profile.utils.callbacks

import com.huawei.hms.iap.entity.ProductInfoResult

/**
 * Receives the HMS IAP product query result, or the failure cause.
 */
interface ProductInfoCallback {
    fun onProductInfo(result: ProductInfoResult?)
    fun onFailure(exception: Exception?)
}
