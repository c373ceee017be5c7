/*
 * Exercises the 3D print screen against TestServer stubs for list, project and pause. It also
 * checks PrintFlowPolicy's stage routing, polling, title and size rules directly.
 */
package com.miretia.nativev3.printing;

import static com.miretia.nativev3.Screens.*;
import static org.junit.Assert.*;

import android.view.View;

import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.MainActivity;
import com.miretia.nativev3.ui.Print3DFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** 3D printing: the work list, a running print's status and its pause, over PrintClient. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class Print3DTest {
	/**
	 * Stubs are keyed by this endpoint plus an action name.
	 */
	private static final String PRINT = "api_print3d_v1.php";

	/**
	 * A project reply at revision 3 with the given stage and a print_status of 40% and 12 minutes
	 * left; it reports no temperatures.
	 */
	private static String project(String stage) {
		return "{\"success\":true,\"data\":{\"project\":{\"id\":\"p1\",\"title\":\"钥匙扣\",\"stage\":\"" + stage + "\",\"revision\":3,"
				+ "\"document\":{\"print_status\":{\"percent\":40,\"remaining_minutes\":12}}}}}";
	}

	@Test
	public void listedPrintJobOpensAndPauses() throws Exception {
		MainActivity activity = start("1001");
		View root = activity.getWindow().getDecorView();
		// One listed job in the printing stage, which the page shows as its title over its stage
		// label.
		TestServer.INSTANCE.on(PRINT + " list", "{\"success\":true,\"data\":{\"items\":[{\"id\":\"p1\",\"title\":\"钥匙扣\",\"stage\":\"printing\"}]}}");
		TestServer.INSTANCE.on(PRINT + " project", project("printing"));
		activity.show(Print3DFragment.create("history", ""), true);
		assertTrue(waitFor(() -> text(root).contains("钥匙扣\n打印中\n")));
		tap(root, "钥匙扣");
		assertTrue(waitFor(() -> text(root).contains("40%\n")));
		// With no temperatures in print_status, both the nozzle and bed readings show as still
		// awaiting a report.
		assertTrue(text(root).contains("喷嘴 待报告 · 热床 待报告\n")); // a report without temperatures
		// Both actions answer paused after the tap, so the refreshed page offers the resume
		// button.
		TestServer.INSTANCE.on(PRINT + " pause", project("paused"));
		TestServer.INSTANCE.on(PRINT + " project", project("paused"));
		tap(root, "暂停打印");
		assertTrue(waitFor(() -> find(root, "继续打印", false) != null));
		// The pause request names the project, the revision 3 it was read at, and a client_id
		// starting with "print-".
		Map<String, String> pause = TestServer.INSTANCE.sent("pause").get(0);
		assertEquals("p1", pause.get("id"));
		assertEquals("3", pause.get("revision"));
		assertTrue(pause.get("client_id").startsWith("print-"));
	}

	@Test
	public void stagesLeadToTheirPages() {
		// Maps each stage to the page that opens for it.
		assertEquals("publish", PrintFlowPolicy.pageForStage("printed"));
		assertEquals("status", PrintFlowPolicy.pageForStage("print_unknown"));
		assertEquals("status", PrintFlowPolicy.pageForStage("cancelled"));
		assertEquals("prepare", PrintFlowPolicy.pageForStage("slice_failed"));
		assertEquals("model", PrintFlowPolicy.pageForStage("design_queued"));
		// After pause the status page opens; after revoke with no stage the fallback, history, is
		// used.
		assertEquals("status", PrintFlowPolicy.recoveredPage("pause", "paused", "history"));
		assertEquals("history", PrintFlowPolicy.recoveredPage("revoke", "", "history"));
		assertTrue(PrintFlowPolicy.poll("status", "print_unknown"));
		assertFalse(PrintFlowPolicy.poll("status", "printed"));
		// A blank title falls back to the second argument's first line, cut from 23 characters to
		// 22 plus an ellipsis; a non-blank title is trimmed and used.
		assertEquals("一二三四五六七八九十一二三四五六七八九十一二…", PrintFlowPolicy.workTitle(" ", "一二三四五六七八九十一二三四五六七八九十一二三\n第二行"));
		assertEquals("徽章", PrintFlowPolicy.workTitle(" 徽章 ", "x"));
		// 220.0 is accepted but 220.0001 exceeds the 20–220 width range; the third call fails on
		// the thickness rule.
		assertNull(PrintFlowPolicy.dimensionsError("220.0", "", "2"));
		assertEquals("宽度应在 20–220 毫米之间。", PrintFlowPolicy.dimensionsError("220.0001", "", "2"));
		assertEquals("厚度应在 2–8 毫米之间。", PrintFlowPolicy.dimensionsError("20", "30", " 3"));
	}
}
