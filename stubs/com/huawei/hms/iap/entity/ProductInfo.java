// Stand-in for Huawei IAP's com.huawei.hms.iap.entity.ProductInfo; not served here.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;
    private final String price;

    public ProductInfo(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }
}
