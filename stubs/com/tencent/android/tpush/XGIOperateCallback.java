/* Stand-in for Tencent push's XGIOperateCallback: the result of a push SDK operation. */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
  void onSuccess(Object data, int flag);

  void onFail(Object data, int errCode, String msg);
}
