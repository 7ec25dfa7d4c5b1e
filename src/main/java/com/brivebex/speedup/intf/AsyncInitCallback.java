/*
 * A one-method callback; MasterTest records the 0 a successful init delivers.
 */
package com.brivebex.speedup.intf;

/**
 * Receives the result of Master.init once the native init has finished.
 */
public interface AsyncInitCallback {
    void onSDKInitCompleted(int resultCode);
}
