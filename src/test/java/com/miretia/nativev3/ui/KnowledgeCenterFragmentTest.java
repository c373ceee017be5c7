/*
 * Exercises KnowledgeCenterFragment with the KnowledgeCourses table. Answering the first lesson
 * correctly raises the learned count from 0 to 1 of 16, and 继续学习 then opens lesson 1. Searching
 * narrows the listed titles and shows an empty-result text when nothing matches. A last check
 * keeps the table's ids, sections, answers and sources aligned with the positions the pages rely
 * on.
 */
package com.miretia.nativev3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "h3000dp")
public class KnowledgeCenterFragmentTest {
	/** A lesson answered right counts as learned, and 继续学习 then opens the next one. */
	@Test
	public void answeredLessonCountsAndContinues() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.show(KnowledgeCenterFragment.create(), true);
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "已学 0 / 16 课");
		Screens.tap(root, "开始学习");
		Screens.untilShown(activity, KnowledgeCourses.ALL[0].question);
		// Taps the option text at the lesson's correct index, so the answer is always right
		// whatever the table holds.
		Screens.tap(root, KnowledgeCourses.ALL[0].options[KnowledgeCourses.ALL[0].correct]);
		Screens.untilShown(activity, "本课已学完");
		Screens.tap(root, "返回全部课程");
		Screens.untilShown(activity, "已学 1 / 16 课");
		Screens.tap(root, "继续学习");
		Screens.untilShown(activity, KnowledgeCourses.ALL[1].question);
	}

	@Test
	public void searchNarrowsCourses() throws Exception {
		MainActivity activity = Screens.start("1001");
		activity.show(KnowledgeCenterFragment.create(), true);
		View root = activity.getWindow().getDecorView();
		Screens.untilShown(activity, "搜索课程");
		((EditText) Screens.find(root, "搜索课程", true)).setText("量化");
		String found = Screens.text(root);
		// The page text is also the failure message; it must lack lesson 0's title and still
		// contain at least one other title.
		assertTrue(found, !found.contains(KnowledgeCourses.ALL[0].title) && Arrays.stream(KnowledgeCourses.ALL).anyMatch(l -> found.contains(l.title)));
		((EditText) Screens.find(root, "量化", false)).setText("没有这样的词");
		Screens.untilShown(activity, "没有找到相关课程，试试其他关键词");
	}

	/** The course table the pages index by position: ids, sections, answers and sources line up. */
	@Test
	public void courseTableIsConsistent() {
		for (int i = 0; i < KnowledgeCourses.ALL.length; i++) {
			KnowledgeCourses.Lesson lesson = KnowledgeCourses.ALL[i];
			assertEquals(i, lesson.id);
			// i / 4 groups the lessons four to a section: lessons 0 to 3 are section 0, and lesson
			// 9 falls in SECTIONS[2].
			assertEquals(KnowledgeCourses.SECTIONS[i / 4], lesson.section);
			// correct must index into options, and source may range from -1 to SOURCES.length - 1.
			assertTrue(lesson.title, lesson.correct >= 0 && lesson.correct < lesson.options.length
					&& lesson.source >= -1 && lesson.source < KnowledgeCourses.SOURCES.length);
		}
	}
}
