package com.misavo.cyclinglib;

import payment.PayCallback;

import com.unity3d.player.UnityPlayer;

/**
 * Sends "1" on plug and "0" on unplug to the Unity target last stored in CommonApi.
 */
public final class UnityCallback implements PayCallback {
	
	@Override
	public final void onHeadsetPlugged() {
		UnityPlayer.UnitySendMessage(CommonApi.callbackObject, CommonApi.callbackMethod, "1");
	}
	
	@Override
	public final void onHeadsetUnplugged() {
		UnityPlayer.UnitySendMessage(CommonApi.callbackObject, CommonApi.callbackMethod, "0");
	}
	
}
