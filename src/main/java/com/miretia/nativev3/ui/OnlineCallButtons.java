package com.miretia.nativev3.ui;

import com.miretia.nativev3.rtc.RtcSessionController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Starts a private chat's voice or video call once the peer answers as callable. */
final class OnlineCallButtons {
	private OnlineCallButtons() {}

	static void open(MainActivity host, BooleanSupplier current, String peer, String name, String action) {
		RtcSessionController rtc = host.runtime().rtc;
		rtc.peerAvailability(peer, availability -> host.runOnUiThread(() -> {
			// The answer is dropped once the chat that asked is no longer the current one.
			if (host.isFinishing() || !current.getAsBoolean()) return;
			if (rtc.callable(availability)) {
				host.show(RtcCallFragment.create(action, peer, 0, Collections.<String>emptyList()), true);
			} else host.notice("暂时无法通话", name + " 当前不在线或正忙，请稍后再试。");
		}));
	}
}
