/*
 * Unity host activity that creates the shared CommonApi at start-up and offers only a quit dialog
 * on devices without Bluetooth Low Energy. Permission results go first to the base activity and
 * then to CommonApi, so commonApi must exist before any permission request returns.
 */
package com.unity3d.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.misavo.cyclinglib.CommonApi;

public class MyUnityPlayerActicity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Kept in a static field, and each onCreate replaces it with one bound to the new
        // activity.
        commonApi = new CommonApi(this);

        // 判断 BLE特性和支持蓝牙4.0
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("对不起，该设备不支持蓝牙低功耗设备，请使用其它手机或平板")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mUnityPlayer.quit();// 关闭游戏
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
        super.onRequestPermissionsResult(i, strings, ints);
        // 权限申请返回处理
        commonApi.onRequestPermissionsResult(i, strings, ints);
    }

    public static CommonApi commonApi;
}
