package com.misavo.cyclinglib;

import payment.PayCallback;

import com.unity3d.player.UnityPlayer;

/**
 * Sends "1" on a failed payment and "0" on a paid one to the Unity target last stored in CommonApi.
 */
public final class UnityCallback implements PayCallback {
	
	@Override
	public final void onPayFailed() {
		UnityPlayer.UnitySendMessage(CommonApi.callbackObject, CommonApi.callbackMethod, "1");
	}
	
	@Override
	public final void onPaySucceeded() {
		UnityPlayer.UnitySendMessage(CommonApi.callbackObject, CommonApi.callbackMethod, "0");
	}
	
}
