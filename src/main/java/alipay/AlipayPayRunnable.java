/*
 * Requests payment for the given order string on whatever thread runs it. It then posts the
 * returned result map to AlipayHandler, so the outcome is reported on the handler's looper thread.
 */
package alipay;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public final class AlipayPayRunnable implements Runnable {
    public final Activity activity;
    public final String orderInfo;

    public AlipayPayRunnable(Activity activity, String orderInfo) {
        this.activity = activity;
        this.orderInfo = orderInfo;
    }

    @Override
    public final void run() {
        PayTask payTask = new PayTask(activity);
        Map<String, String> payResultMap = payTask.payV2(orderInfo, true);
        Log.i("TAG", payResultMap.toString());
        Message message = new Message();
        // A what of 2 selects the map-reading branch in AlipayHandler.
        message.what = 2;
        message.obj = payResultMap;
        AlipayHandler.handler.sendMessage(message);
    }
}
