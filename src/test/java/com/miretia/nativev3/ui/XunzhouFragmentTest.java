/*
 * Checks that a question tapped on the xunzhou page is written to local state before any answer
 * arrives. It also checks that reopening the page with that question still pending shows it again,
 * offers only a lookup of the original question and disables sending.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.xunzhou.XunzhouLocalState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 2000dp-tall screen qualifier keeps the suggestion, the notice and the buttons laid out
 * together.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h2000dp")
public class XunzhouFragmentTest {
	/** A question is stored before it is sent; reopened unanswered, the page offers only to look up that same question. */
	@Test
	public void askedQuestionIsKeptUntilAnswered() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.openDetail("xunzhou", new Bundle());
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "如何购买通用卡？");
		Screens.tap(root, "如何购买通用卡？");
		// The local state is read right after the tap with no answer stubbed, so a pending entry
		// here proves the question was stored before or without a reply.
		JSONObject pending = new XunzhouLocalState(Screens.runtime().storageContext(), "1001").load().getJSONObject("pending");
		assertEquals("如何购买通用卡？", pending.getJSONArray("messages").getJSONObject(0).getString("content"));
		// Leaves and reopens the page to exercise the restore path from local state.
		activity.getFragmentManager().popBackStackImmediate();
		activity.openDetail("xunzhou", new Bundle());
		Screens.untilShown(activity, "上一个原问题结果待核对，请查询原编号");
		assertTrue(Screens.text(root).contains("我\n如何购买通用卡？") && Screens.find(root, "查询原问题回复", false) != null);
		// Sending stays disabled while the earlier question is unresolved.
		assertFalse(Screens.find(root, "发送", false).isEnabled());
	}
}
