package com.samsung.android.sdk;

/**
 * Stand-in for the accessory SDK's exception (the SDK is not served by any registry): the device
 * has no accessory framework.
 */
public class SsdkUnsupportedException extends Exception {
}
