// Stand-in for Huawei IAP's com.huawei.hms.iap.entity.IsEnvReadyResult; not served here. The
// environment check never succeeds here, so none is made.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
