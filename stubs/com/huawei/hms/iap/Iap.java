// Stand-in for Huawei IAP's entry point, com.huawei.hms.iap.Iap; not served here. The service
// (HMS Core on a Huawei device with a Huawei ID) is never available: the environment check and
// every product or purchase request fail with "not supported", nothing is owned, nothing is bought.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new UnavailableIapClient();
    }

    private static final class UnavailableIapClient implements IapClient {
        /** The status code HMS gives when IAP is not supported where the user is. */
        private static final int NOT_SUPPORTED = 60054;

        private static <T> Task<T> notSupported() {
            return Tasks.fromException(new IapApiException(new Status(NOT_SUPPORTED, "not supported")));
        }

        @Override
        public Task<IsEnvReadyResult> isEnvReady() {
            return notSupported();
        }

        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq request) {
            return notSupported();
        }

        @Override
        public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request) {
            return notSupported();
        }

        @Override
        public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request) {
            return Tasks.fromResult(new OwnedPurchasesResult(new ArrayList<>(), new ArrayList<>()));
        }

        @Override
        public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
            return new PurchaseResultInfo(NOT_SUPPORTED, "not supported", null, null);
        }
    }
}
