/*
 * The WeChat SDK opens this activity with a payment response. It hands the intent to the shared
 * IWXAPI, which calls onResp, and onResp forwards the error code to WechatPay and then closes the
 * activity.
 */
package com.misavo.cyclingsporthm.wxapi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.misavo.cyclinglib.pay.weipay.WechatPay;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No payment was made in this process (it may have been recreated): nothing to answer.
        if (WechatPay.getInstance() == null) {
            finish();
            return;
        }
        WechatPay.getInstance().getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        WechatPay.getInstance().onResp(resp.errCode);
        // Finishing at once keeps this entry screen from staying open after the result is
        // delivered.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }
}
