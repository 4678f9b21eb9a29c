/*
 * Receives payment results posted from other threads and handles them on the looper of the thread
 * that first loads this class, then reports success or failure to the shared static callback.
 * Message what 1 carries a semicolon-separated result string that is parsed with ResultParser,
 * while what 2 carries the key-value map produced by AlipayPayRunnable. In both cases only a
 * status equal to "9000" leads to onPaySucceeded, and anything else leads to onPayFailed. The
 * callback must be set before a message arrives.
 */
package alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import payment.PayCallback;

import java.util.Map;
import java.util.Set;

public final class AlipayHandler {
    /**
     * Both message kinds report to whatever callback is stored at the moment the message is
     * handled.
     */
    public static PayCallback callback;

    public static final Handler handler = new Handler(Looper.myLooper()) {
        @Override
            public final void handleMessage(Message message) {
                String resultStatus = null;
                switch (message.what) {
                    case 1: {
                        String result = (String) message.obj;
                        if (!TextUtils.isEmpty(result)) {
                            String[] resultParams = result.split(";");
                            for (String resultParam : resultParams) {
                                if (resultParam.startsWith("resultStatus")) {
                                    // For the part resultStatus={9000}, the text between
                                    // "resultStatus={" and the last "}" is 9000.
                                    resultStatus = ResultParser.extractValue(resultParam, "resultStatus");
                                }
                                if (resultParam.startsWith("result")) {
                                    ResultParser.extractValue(resultParam, "result");
                                }
                                if (resultParam.startsWith("memo")) {
                                    ResultParser.extractValue(resultParam, "memo");
                                }
                            }
                        }
                        // The last resultStatus part seen wins, and a null or empty result leaves
                        // the status null, which counts as failure.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            callback.onPaySucceeded();
                        } else {
                            callback.onPayFailed();
                        }
                        break;
                    }
                    case 2: {
                        Map<?, ?> payResultMap = (Map<?, ?>) message.obj;
                        if (payResultMap != null) {
                            Set<?> keys = payResultMap.keySet();
                            for (Object object : keys) {
                                String key = (String) object;
                                if (TextUtils.equals(key, "resultStatus")) {
                                    // Keys are cast to String; only resultStatus decides the
                                    // outcome, so a map without that key reports failure.
                                    resultStatus = (String) payResultMap.get(key);
                                } else if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo")) {
                                    String value = (String) payResultMap.get(key);
                                }
                            }
                        }
                        if (TextUtils.equals(resultStatus, "9000")) {
                            callback.onPaySucceeded();
                        } else {
                            callback.onPayFailed();
                        }
                        break;
                    }
                }
            }
    };
}
