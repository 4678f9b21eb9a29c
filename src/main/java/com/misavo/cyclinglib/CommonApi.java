/*
 * Bridges calls from Unity to Android features: payments through Alipay or WeChat, Bluetooth and
 * audio permission prompts, wired-headset detection, the floating sport-data window service, and
 * WeChat customer-service chat. The static callbackObject and callbackMethod hold the Unity target
 * of the latest request. UnityCallback and onRequestPermissionsResult both reply to that target,
 * so a newer call redirects replies meant for an earlier one. The constructor sets current and the
 * static prefsManager and registers the headset receiver, so it has to run before updateSportData
 * or getHeadOnStatus. onRequestPermissionsResult, when given the activity's results, answers Unity
 * for request code 1001.
 */
package com.misavo.cyclinglib;

import app.device.AudioMonitor;
import app.device.HeadsetReceiver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.sport.ServiceRefresher;
import app.sport.SportData;

import com.google.gson.Gson;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.misavo.cyclinglib.floating.FloatingWindowService;
import com.misavo.cyclinglib.floating.ModelMaBiaoData;
import com.misavo.cyclinglib.floating.UnityBridge;
import com.misavo.cyclinglib.pay.weipay.WechatPay;
import com.misavo.cyclinglib.pay.weipay.WechatPayModel;
import com.misavo.cyclinglib.pay.weipay.WechatPayResultHandler;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import alipay.AlipayHandler;
import alipay.AlipayPayRunnable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonApi {
	
	/**
	 * Set by the constructor to the most recently built instance.
	 */
	public static CommonApi current;
	public final Activity activity;
	/**
	 * Kept static so UnityCallback, which holds no CommonApi reference, can read the target of the
	 * last request.
	 */
	public static String callbackObject = null;
	public static String callbackMethod = null;
	
	/**
	 * Created and registered in initHeadsetReceiver; stays null if that method fails before
	 * creating it.
	 */
	public HeadsetReceiver headsetReceiver;
	public AudioManager audioManager;
	/**
	 * Set once the settings dialog has followed a 1001 denial; nothing in this class clears it.
	 * After that, ReqBlueToothPermission stops prompting and later results go straight to Unity.
	 */
	public boolean denyDialogShown = false;
	
	/**
	 * The same instance is handed to the Alipay handler and to every WeChat result handler.
	 */
	public final UnityCallback unityCallback = new UnityCallback();
	
	/**
	 * Unbinds only when a binding is recorded. Clearing serviceBinder keeps updateSportData from
	 * reaching a service that is being stopped.
	 */
	public void dismissFloating() {
		Context context = activity;
		if (UnityBridge.serviceBinder != null) {
			context.unbindService(UnityBridge.connection);
			UnityBridge.serviceBinder = null;
		}
		context.stopService(new Intent(context, FloatingWindowService.class));
	}
	
	// 支付
	public void doPay(String callbackObj, String callbackMtd, String jsonStr) {
		// The target is stored before parsing, so even malformed JSON replaces the previous
		// target; that case returns without notifying Unity.
		callbackObject = callbackObj;
		callbackMethod = callbackMtd;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// optString gives "" for a missing key, so a missing or unknown payType falls through both
		// branches and does nothing.
		String payType = jsonObject.optString("payType");
		if (payType.equals("alipay")) {
			String orderString = jsonObject.optString("orderString");
			// The static callback is set before the thread starts so the handler already has it
			// when the result arrives.
			AlipayHandler.callback = unityCallback;
			AlipayPayRunnable alipayPayRunnable = new AlipayPayRunnable(activity, orderString);
			new Thread(alipayPayRunnable).start();
		} else if (payType.equals("wxpay")) {
			String appId = jsonObject.optString("appid");
			String partnerId = jsonObject.optString("partnerid");
			String prepayId = jsonObject.optString("prepayid");
			String packageValue = jsonObject.optString("package");
			String nonceStr = jsonObject.optString("noncestr");
			String timeStamp = jsonObject.optString("timestamp");
			String sign = jsonObject.optString("sign");
			WechatPayModel payModel = new WechatPayModel(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign);
			// The model is turned into JSON and parsed again below; the key checks there depend on
			// the JSON names Gson produces for WechatPayModel's fields.
			String payJson = new Gson().toJson(payModel);
			// The shared instance is built only once, with the first appid; later calls reuse it
			// even when their appid differs.
			if (WechatPay.instance == null) {
				WechatPay.instance = new WechatPay(activity, appId);
			}
			WechatPay wechatPay = WechatPay.getInstance();
			WechatPayResultHandler resultHandler = new WechatPayResultHandler(activity, unityCallback);
			wechatPay.payJson = payJson;
			// Stored on the shared instance, so each payment replaces the previous payment's
			// handler.
			wechatPay.pendingCallback = resultHandler;
			// 未安装微信或微信版本不支持支付
			if (!(wechatPay.wxApi.isWXAppInstalled() && wechatPay.wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT)) {
				WechatPay.PayResultListener listener = wechatPay.pendingCallback;
				if (listener != null) {
					((WechatPayResultHandler) listener).showResult(1);
				}
				return;
			}
			JSONObject payObject;
			try {
				payObject = new JSONObject(wechatPay.payJson);
			} catch (JSONException e) {
				e.printStackTrace();
				WechatPay.PayResultListener listener = wechatPay.pendingCallback;
				if (listener != null) {
					((WechatPayResultHandler) listener).showResult(2);
				}
				return;
			}
			// All seven values must be non-empty; for example, an empty "sign" skips sendReq and
			// reports code 2.
			if (!TextUtils.isEmpty(payObject.optString("appid"))
					&& !TextUtils.isEmpty(payObject.optString("partnerid"))
					&& !TextUtils.isEmpty(payObject.optString("prepayid"))
					&& !TextUtils.isEmpty(payObject.optString("packageValue"))
					&& !TextUtils.isEmpty(payObject.optString("noncestr"))
					&& !TextUtils.isEmpty(payObject.optString("timestamp"))
					&& !TextUtils.isEmpty(payObject.optString("sign"))) {
				PayReq req = new PayReq();
				req.appId = payObject.optString("appid");
				req.partnerId = payObject.optString("partnerid");
				req.prepayId = payObject.optString("prepayid");
				req.packageValue = payObject.optString("packageValue");
				req.nonceStr = payObject.optString("noncestr");
				req.timeStamp = payObject.optString("timestamp");
				req.sign = payObject.optString("sign");
				wechatPay.wxApi.sendReq(req);
				return;
			}
			// 支付参数不完整
			WechatPay.PayResultListener listener = wechatPay.pendingCallback;
			if (listener != null) {
				((WechatPayResultHandler) listener).showResult(2);
			}
		}
	}
	
	// 获得耳机状态
	public boolean getHeadOnStatus(String callbackObj) {
		// The dialog does not block, so the check below runs whatever the user answers.
		ReqRecordAudioPermission();
		AudioMonitor listenThread = headsetReceiver.monitor;
		// 先停止正在运行的监听线程
		if (listenThread != null && listenThread.isAlive()) {
			headsetReceiver.monitor.running = false;
		}
		// A monitor starts only while a headset is plugged; the returned value is the receiver's
		// plug flag.
		if (headsetReceiver.headsetPlugged) {
			(headsetReceiver.monitor = new AudioMonitor(activity)).start();
		}
		return headsetReceiver.headsetPlugged;
	}
	
	// 显示悬浮窗
	public void showFloating(String unityObjectName1, String unityMethodName1, String jsonStr) {
		// The floating window has its own Unity target in UnityBridge, separate from
		// callbackObject.
		UnityBridge.unityObjectName = unityObjectName1;
		UnityBridge.unityMethodName = unityMethodName1;
		// Without overlay permission, confirming the dialog goes through PermissionClickListener;
		// cancelling leaves the service unstarted.
		if (!PermissionUtils.checkPermission(activity)) {
			new AlertDialog.Builder(activity)
					.setTitle("权限使用目的")
					.setMessage("APP需要开启“悬浮窗”权限，当您切换APP到后台后，悬浮窗口会持续为您提供当前的运动信息。\nAPP需要开启“通知”权限，提供前台服务来保持悬浮窗的显示。")
					.setPositiveButton("确定", new PermissionClickListener(this, jsonStr))
					.setNegativeButton("取消", null)
					.show();
		} else {
			UnityBridge.startService(activity, jsonStr);
		}
	}
	
	// 更新数据
	public void updateSportData(String jsonStr) {
		// The expected format is "timeOffset|mileageOffset[|more]"; for example, "120|3.5" sets
		// timeOffset 120 and mileageOffset 3.5f. Fewer than two parts does nothing, and a
		// non-numeric part throws NumberFormatException.
		String[] split = jsonStr.split("\\|");
		if (split.length >= 2) {
			UnityBridge.displayOffset.timeOffset = Integer.parseInt(split[0]);
			UnityBridge.displayOffset.mileageOffset = Float.parseFloat(split[1]);
			if (split.length > 2) {
				float duration = Float.parseFloat(split[2]);
			}
			FloatingWindowService.LocalBinder binder = UnityBridge.serviceBinder;
			// When no service is bound (dismissFloating clears the binder), only the offsets
			// change.
			if (binder != null) {
				FloatingWindowService service = binder.getService();
				// For devices that send bike data, the tracker's totals and histories are zeroed
				// before any saved values are applied.
				if (UnityBridge.device.sendsBikeData) {
					SportData tracker = service.packet;
					tracker.distance = 0.0;
					tracker.calories = 0.0;
					tracker.energy = 0.0;
					tracker.lastUpdate = null;
					tracker.speedHistory.clear();
					tracker.cadenceHistory.clear();
				}
				// 恢复已保存的码表数据
				String savedData = prefsManager.getString("CurrentMaBiaoData", "");
				if (!TextUtils.isEmpty(savedData)) {
					ModelMaBiaoData data = new Gson().fromJson(savedData, ModelMaBiaoData.class);
					service.revolutionCount = data.Steps;
					service.mileage = data.Mileage;
					service.calories = data.Calories;
					service.startTime = System.currentTimeMillis() - (long) data.StateTime * 1000L;
					SportData tracker = service.packet;
					tracker.energy = data.TotalEnergy;
					tracker.distance = data.TotalDistance;
				}
				// The refresh is posted to the service's main handler, so it runs on that
				// handler's thread, not the caller's.
				service.mainHandler.post(new ServiceRefresher(service));
			}
		}
	}
	
	public CommonApi(Activity activity) {
		// prefsManager is static, so every construction replaces the one all instances share.
		current = this;
		prefsManager = new PlayerPrefsManager(activity);
		this.activity = activity;
		initHeadsetReceiver();
	}
	
	/**
	 * 申请蓝牙权限
	 *
	 * @param object 监听回调对象
	 * @param method 监听回调函数
	 * @return 1: 解释权限并申请 (once the denial dialog was shown: not held, no request)  0：已有权限
	 */
	public int ReqBlueToothPermission(String object, String method) {
		callbackObject = object;
		callbackMethod = method;
		// 拿到需要检测的权限集合
		final List<String> needPermissionList = new ArrayList<>();
		// 蓝牙权限差异处理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {// For Android 12.0 +
			needPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);// 搜索蓝牙
			needPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);// 蓝牙广播
			needPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);// 连接蓝牙
		} else {
			needPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			needPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		// 定义一个变量用于记录被拒绝的权限
		final List<String> denyPermissionList = new ArrayList<>();
		// 遍历需要检测的权限
		for (int i = 0; i < needPermissionList.size(); i++) {
			// 判断指定的权限是否已经获取，如果没有，则加入到denyPermissionList集合中
			if (ContextCompat.checkSelfPermission(activity, needPermissionList.get(i)) != PackageManager.PERMISSION_GRANTED) {
				// 只要发现有权限没有获取到，那么就将权限添加到denyPermissionList集合中。
				denyPermissionList.add(needPermissionList.get(i));
			}
		}
		// The dialog only explains; the request with code 1001 is made on confirm. The method
		// returns 1 at once, before the user answers.
		if (!denyDialogShown && !denyPermissionList.isEmpty()) {//  denyPermissionList 不为空，那么就代表有权限没有被获取。
			new AlertDialog.Builder(activity)
					.setTitle("权限使用目的")
					.setMessage("APP需要通过您“点击蓝牙连接，申请位置、蓝牙权限”才能连接健身车传输骑行运动数据！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 申请权限
							ActivityCompat.requestPermissions(activity, denyPermissionList.toArray(new String[0]), 1001);
						}
					})
					.setNegativeButton("取消", null)
					.show();
			return 1;
		}
		// Reached when nothing is missing (0) or after the deny dialog has already been shown (1,
		// with no new request).
		return denyPermissionList.isEmpty() ? 0 : 1;
	}
	
	/**
	 * 申请录音权限
	 *
	 * @return 权限状态：1：解释权限并申请  0：已有权限
	 */
	public int ReqRecordAudioPermission() {
		// Uses code 1002, which onRequestPermissionsResult ignores, and leaves the callback target
		// unchanged, so Unity gets no reply from this path.
		if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			new AlertDialog.Builder(activity)
					.setTitle("权限使用目的")
					.setMessage("APP需要授权“录音权限”才能通过数据线连接健身车传输骑行运动数据！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1002);
						}
					})
					.setNegativeButton("取消", null)
					.show();
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * 申请录音权限
	 *
	 * @param object 监听回调对象
	 * @param method 监听回调函数
	 * @return 权限状态：1：解释权限并申请  0：已有权限
	 */
	public int ReqRecordAudioPermission(String object, String method) {
		callbackObject = object;
		callbackMethod = method;
		if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Requests with no explanatory dialog and with code 1001, so a first denial also opens
			// the Bluetooth-style settings dialog.
			ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1001);
			return 1;
		} else {
			return 0;
		}
	}
	
	public final void initHeadsetReceiver() {
		try {
			// Any failure here is only logged, which leaves the receiver or audioManager possibly
			// null.
			audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			headsetReceiver = new HeadsetReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			activity.registerReceiver(headsetReceiver, intentFilter);
			
			// The flag starts from AudioManager's current wired-headset state instead of waiting
			// for a plug broadcast.
			if (audioManager.isWiredHeadsetOn()) {
				headsetReceiver.headsetPlugged = true;
			} else {
				headsetReceiver.headsetPlugged = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles only code 1001 and looks only at the first result. The first denial opens a dialog
	 * leading to app settings and sets denyDialogShown. After that, both grants and denials send
	 * an empty message to Unity, as does an interrupted request, which has no results.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1001) {
			if (!denyDialogShown && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				// Android 12 and later get wording about nearby devices; older versions get a
				// generic message.
				String tipStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "请授予查找连接附近设备权限后，继续使用" : "请授予权限后，继续使用";
				new AlertDialog.Builder(activity)
						.setTitle("授予权限失败")
						.setMessage(tipStr)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//引导用户手动授权，权限请求失败
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								// The package URI opens this app's own details page in system
								// settings.
								Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
								intent.setData(uri);
								activity.startActivity(intent);
							}
						})
						.setNegativeButton("取消", null)
						.show();
				denyDialogShown = true;
			} else {
				// The message is empty, so Unity learns only that the request finished, not
				// whether it was granted.
				UnityPlayer.UnitySendMessage(callbackObject, callbackMethod, "");
			}
		}
	}
	
	// 打开企业微信客服会话
	public void openWechatService(String appId, String corpId, String url) {
		// A fresh API object is created for each call, separate from the payment singleton.
		IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, appId);
		// Versions below the required support level only get a toast and no chat request.
		boolean supported = wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT;
		if (supported) { //打开客服
			WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
			req.corpId = corpId; //企业id
			req.url = url; //客服url
			wxApi.sendReq(req);
		} else {
			showToast("微信版本过低，不支持该功能");
		}
	}
	
	public void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Null until the first CommonApi is constructed.
	 */
	public static PlayerPrefsManager prefsManager;
}
