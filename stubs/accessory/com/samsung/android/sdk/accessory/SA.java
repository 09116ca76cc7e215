package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the accessory SDK's entry point. Here the accessory framework is the stand-in
 * itself, so every device supports it.
 */
public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
