// Stand-in for HMS Core's com.huawei.hmf.tasks.OnFailureListener; not served here.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
