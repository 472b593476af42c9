// Stand-in for Huawei IAP's com.huawei.hms.iap.entity.InAppPurchaseData; not served here: reads
// the purchase state and subscription validity from a purchase payload (JSON).
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final int purchaseState;
    private final boolean subValid;

    public InAppPurchaseData(String jsonData) throws JSONException {
        JSONObject json = new JSONObject(jsonData);
        purchaseState = json.optInt("purchaseState", -1);
        subValid = json.optBoolean("subIsvalid", false);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isSubValid() {
        return subValid;
    }
}
