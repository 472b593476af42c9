// Stand-in for HMS Core's task type (com.huawei.hmf.tasks.Task), which Huawei IAP answers with;
// not served here. Only the listeners the app adds; they run on the main thread.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
