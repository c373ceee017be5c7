package com.miretia.nativev3.ui;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import com.miretia.nativev3.RtcServer;
import com.miretia.nativev3.TestApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LiveDirectoryFragmentTest {
	@Test
	public void listsTheGroupsLivesAndOpensOne() throws Exception {
		MainActivity activity = start("1001");
		try (RtcServer rtc = new RtcServer("1001")) {
			rtc.on("list_rooms", cmd -> { try { return new JSONObject().put("type", "rooms").put("group_id", 5).put("has_more", false)
					.put("next_before", JSONObject.NULL).put("items", new JSONArray().put(RtcServer.live("1002", false))); } catch (Exception e) { throw new AssertionError(e); } });
			activity.show(LiveDirectoryFragment.create(5), true);
			untilShown(activity, "1 场直播中");
			System.out.println(text(activity.getWindow().getDecorView()));
			tap(activity.getWindow().getDecorView(), "观看");
			settle();
			System.out.println(activity.getFragmentManager().findFragmentById(12609));
			System.out.println(text(activity.getWindow().getDecorView()));
			System.out.println(activity.runtime().rtc.room()+" "+activity.runtime().rtc.liveListeningRequested()+" "+activity.runtime().rtc.state()+" "+activity.runtime().rtc.error());
			activity.onBackPressed();
			settle();
			android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
			System.out.println(d == null ? null : org.robolectric.Shadows.shadowOf(d).getTitle());
			d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			System.out.println(org.robolectric.Shadows.shadowOf(activity.getApplication()).peekNextStartedService());
			System.out.println(rtc.received);
		}
	}
}
