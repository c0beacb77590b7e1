/*
 * Lets callers register LifecycleCallback objects by string key, fetch them back by key and class,
 * reach the Activity, and start activities for results.
 */
package com.oblevex.justin.obscured;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragment {
    void addCallback(String key,LifecycleCallback lifecycleCallback);

    <T extends LifecycleCallback> T getCallback(String key,Class<T> tClass);

    Activity getActivity();

    void startActivityForResult(Intent intent,int requestCode);
}
