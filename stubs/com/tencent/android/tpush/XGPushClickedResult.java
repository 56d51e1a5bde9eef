/* Stand-in for Tencent push's XGPushClickedResult: a notification the user clicked. */
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushShowedResult {}
