/*
 * When the user confirms the overlay-permission dialog, asks EasyFloat for the floating-window
 * permission and passes along the CommonApi and the JSON payload needed to start the service.
 */
package com.misavo.cyclinglib;

import android.content.DialogInterface;

import com.lzf.easyfloat.permission.PermissionUtils;

public final class PermissionClickListener implements DialogInterface.OnClickListener {
	
	public final CommonApi api;
	public final String data;
	
	public PermissionClickListener(CommonApi api, String data) {
		this.api = api;
		this.data = data;
	}
	
	@Override
	public final void onClick(DialogInterface v, int i) {
		PermissionUtils.requestPermission(api.activity, new PermissionResultListener(this));
	}
}
