// Stand-in for Huawei IAP's com.huawei.hms.iap.entity.ProductInfoResult; not served here. Product
// requests never succeed here, so none is made.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    /**
     * Null in this stub, unlike HMS IAP, which lists the products the query found.
     */
    public List<ProductInfo> getProductInfoList() {
        return null;
    }
}
