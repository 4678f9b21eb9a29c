/*
 * Starts the floating-window service through UnityBridge with the saved JSON only when EasyFloat
 * reports the permission granted; a refusal does nothing and sends Unity no notice.
 */
package com.misavo.cyclinglib;

import com.lzf.easyfloat.interfaces.OnPermissionResult;
import com.misavo.cyclinglib.floating.UnityBridge;

public final class PermissionResultListener implements OnPermissionResult {
	
	public final PermissionClickListener clickListener;
	
	public PermissionResultListener(PermissionClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public final void permissionResult(boolean b) {
		if (b) UnityBridge.startService(clickListener.api.activity, clickListener.data);
	}
	
}
