package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the accessory SDK's authentication token: the kind of certificate a peer offers
 * and its key.
 */
public class SAAuthenticationToken {
    private final int authenticationType;
    private final byte[] key;

    public SAAuthenticationToken(int authenticationType, byte[] key) {
        this.authenticationType = authenticationType;
        this.key = key;
    }

    public int getAuthenticationType() {
        return authenticationType;
    }

    public byte[] getKey() {
        return key;
    }
}
