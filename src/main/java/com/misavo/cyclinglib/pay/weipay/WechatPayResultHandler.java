/*
 * Pairs a toast context with a PayCallback for one payment and shows the failure message that
 * WechatPay picks by code. Codes 1 to 3 each show a toast and call onPayFailed, and any other code
 * does nothing. The UnityCallback passed in is stored as the PayCallback, so results go back
 * through that interface.
 */
package com.misavo.cyclinglib.pay.weipay;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import payment.PayCallback;
import com.misavo.cyclinglib.UnityCallback;

public final class WechatPayResultHandler implements WechatPay.PayResultListener {
    public final Context context;
    public final PayCallback callback;

    public WechatPayResultHandler(Activity activity, UnityCallback callback) {
        context = activity;
        this.callback = callback;
    }

    public final void showResult(int code) {
        switch (code) {
            case 1: {
                Toast.makeText(context, "未安装微信或微信版本过低", Toast.LENGTH_SHORT).show();
                callback.onPayFailed();
                break;
            }
            case 2: {
                Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
                callback.onPayFailed();
                break;
            }
            case 3: {
                Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                callback.onPayFailed();
                break;
            }
        }
    }
}
