// Stand-in for Huawei IAP's com.huawei.hms.iap.entity.ProductInfo; not served here.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;

    public ProductInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
