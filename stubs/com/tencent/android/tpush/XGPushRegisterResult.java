/*
 * Stand-in for Tencent push's XGPushRegisterResult: the result type of a registration; the app
 * reads no member of it.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
