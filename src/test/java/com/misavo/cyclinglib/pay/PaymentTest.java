/*
 * Tests CommonApi.doPay and the WeChat helpers. The order's payType picks Alipay or WeChat Pay,
 * and Unity gets "0" for success or "1" for failure, once per payment. installWechat installs a
 * fake package so the WeChat SDK finds WeChat installed and recent enough: it carries the
 * signature constant read from the SDK, version meta-data and a launcher activity. WechatPay keeps
 * one static instance, which is cleared before each test.
 */
package com.misavo.cyclinglib.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Message;

import com.misavo.cyclinglib.AppTest;
import com.misavo.cyclinglib.pay.weipay.WechatPay;
import com.misavo.cyclingsporthm.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import alipay.AlipayHandler;

public class PaymentTest extends AppTest {
    /**
     * Format string whose %s is the sign, so a test can send the sign blank.
     */
    static final String ORDER = "{\"payType\":\"wxpay\",\"appid\":\"wxapp\",\"partnerid\":\"p1\",\"prepayid\":\"pre42\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"%s\"}";

    @Before
    public void freshWechat() {
        WechatPay.instance = null;
    }

    void installWechat() throws Exception {
        // Reads the SDK's private signature constant, so the fake package passes its signature
        // check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        // Meta-data the SDK reads for its version check and its pay entry class.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x2800073A);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayUI");
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.LauncherUI");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    String lastUnity() {
        List<String> messages = unity();
        // null when Unity has received nothing yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    public void alipayAnswersUnityByResultStatus() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        api.doPay("Shop", "OnPay", "{\"payType\":\"alipay\",\"orderString\":\"app_id=1&biz_content=x\"}");
        // Waits up to 300 × 50 ms = 15 s, because this answer arrives asynchronously; in this
        // environment the payment fails.
        for (int i = 0; i < 300 && unity().isEmpty(); i++) Thread.sleep(50);
        assertEquals("Shop.OnPay(1)", lastUnity());

        // Feeds a result straight to the handler with what set to 1; lastUnity idles the main
        // looper, so the message is handled.
        Message message = Message.obtain(AlipayHandler.handler, 1, "resultStatus={9000};result={paid};memo={}");
        message.sendToTarget();
        // resultStatus 9000 is reported as 0, and the 6001 result below is reported as 1.
        assertEquals("Shop.OnPay(0)", lastUnity());
        Message.obtain(AlipayHandler.handler, 1, "resultStatus={6001};result={};memo={cancelled}").sendToTarget();
        assertEquals("Shop.OnPay(1)", lastUnity());
    }

    @Test
    public void wechatPayWithoutWechatReportsNotInstalled() {
        // Without WeChat the order fails at once, with a toast and no activity started.
        api.doPay("Shop", "OnPay", String.format(ORDER, "s"));
        assertEquals("未安装微信或微信版本过低", ShadowToast.getTextOfLatestToast());
        assertEquals("Shop.OnPay(1)", lastUnity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wechatPaySendsAllSevenValuesOrRejectsABlankOne() throws Exception {
        installWechat();
        api.doPay("Shop", "OnPay", String.format(ORDER, "s"));
        // The request goes to the WeChat package and carries the order's values as extras.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertEquals("wxapp", request.getStringExtra("_wxapi_payreq_appid"));
        assertEquals("pre42", request.getStringExtra("_wxapi_payreq_prepayid"));
        assertEquals("s", request.getStringExtra("_wxapi_payreq_sign"));
        // No answer yet; it arrives later through WXPayEntryActivity.
        assertNull(lastUnity());

        // A blank sign is rejected before anything is sent.
        api.doPay("Shop", "OnPay", String.format(ORDER, ""));
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertEquals("Shop.OnPay(1)", lastUnity());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Unparsable input sends nothing to Unity and shows no toast; both counts stay at 1 from
        // the blank-sign case.
        api.doPay("Shop", "OnPay", "not json");
        assertEquals(1, unity().size());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void wechatAnswerReachesUnityOnce() throws Exception {
        // Opened with no payment made in this process: it only closes.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).create().get().isFinishing());
        installWechat();
        // Each case lists the errCode, the expected toast and the expected Unity answer.
        String[][] cases = {{"0", "微信支付成功", "0"}, {"-1", "支付失败", "1"}, {"-2", "支付取消", "1"}};
        for (String[] c : cases) {
            api.doPay("Shop", "OnPay", String.format(ORDER, "s"));
            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
            PayResp resp = new PayResp();
            resp.errCode = Integer.parseInt(c[0]);
            // Delivers the response as WeChat would; the activity shows a toast, answers Unity and
            // finishes.
            entry.onResp(resp);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals("Shop.OnPay(" + c[2] + ")", lastUnity());
            assertTrue(entry.isFinishing());
        }
        int messages = unity().size();
        // A second answer for a payment that was already answered sends nothing.
        WechatPay.getInstance().onResp(0);
        assertEquals(messages, unity().size());
    }

    @Test
    public void openWechatServiceNeedsARecentWechat() throws Exception {
        // Without WeChat installed, this call only shows a toast.
        api.openWechatService("wxapp", "corp1", "https://work.example/kf");
        assertEquals("微信版本过低，不支持该功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        installWechat();
        api.openWechatService("wxapp", "corp1", "https://work.example/kf");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // The count still includes only the earlier toast, so opening succeeded without another.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
