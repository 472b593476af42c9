// Stand-in for Huawei IAP's com.huawei.hms.iap.entity.ProductInfo; not served here. Product
// requests never succeed here, so none is made.
package com.huawei.hms.iap.entity;

/**
 * Both getters return null in this stub; in HMS IAP they return the product's id and displayed
 * price from the store.
 */
public class ProductInfo {
    public String getPrice() {
        return null;
    }

    public String getProductId() {
        return null;
    }
}
