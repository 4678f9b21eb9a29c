/*
 * Holds the registered WeChat API object and one pending result listener, and turns a payment
 * response code into a toast and a callback. WXPayEntryActivity reaches this object through the
 * static instance, which stays null until it is assigned. pendingCallback must be a
 * WechatPayResultHandler, because onResp casts it. Each response is answered once.
 */
package com.misavo.cyclinglib.pay.weipay;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatPay {
    public static WechatPay instance;

    public final IWXAPI wxApi;
    public String appId;
    public PayResultListener pendingCallback;
    public String payJson;

    /**
     * 初始化支付相关
     *
     * @param activity 用于创建IWXAPI
     * @param wxAppId 微信AppID
     */
    public WechatPay(Activity activity, String wxAppId) {
        wxApi = WXAPIFactory.createWXAPI(activity, null);
        wxApi.registerApp(wxAppId);  //注册到微信
    }

    public static WechatPay getInstance() {
        return instance;
    }

    public IWXAPI getWXApi() {
        return wxApi;
    }

    /**
     * 处理支付结果
     *
     * @param code 0-成功，-1-失败，-2-取消支付
     */
    public void onResp(int code) {
        // With no listener there is no payment waiting, so a late or repeated response is ignored.
        if (pendingCallback == null) {
            return;
        }

        if (code == BaseResp.ErrCode.ERR_OK) {
            WechatPayResultHandler handler = (WechatPayResultHandler) pendingCallback;
            Toast.makeText(handler.context, "微信支付成功", Toast.LENGTH_SHORT).show();
            handler.callback.onPaySucceeded();
        } else if (code == BaseResp.ErrCode.ERR_COMM) {
            ((WechatPayResultHandler) pendingCallback).showResult(3);
        } else if (code == BaseResp.ErrCode.ERR_USER_CANCEL){
            WechatPayResultHandler handler = (WechatPayResultHandler) pendingCallback;
            Toast.makeText(handler.context, "支付取消", Toast.LENGTH_SHORT).show();
            handler.callback.onPayFailed();
        }
        // Cleared after every response, so a second response for the same payment does nothing.
        pendingCallback = null;
    }

    public interface PayResultListener {

    }
}
