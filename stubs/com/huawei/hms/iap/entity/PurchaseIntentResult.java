// Stand-in for Huawei IAP's com.huawei.hms.iap.entity.PurchaseIntentResult; not served here.
// Purchase requests never succeed here, so none is made.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    /**
     * Null in this stub, unlike HMS IAP, which returns the purchase request's status.
     */
    public Status getStatus() {
        return null;
    }
}
