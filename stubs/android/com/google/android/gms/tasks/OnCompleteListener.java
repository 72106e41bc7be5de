// Stand-in for Google Play services' tasks OnCompleteListener, which comes with the Google Play
// services client libraries; the host here has none.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
