package com.miretia.nativev3.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationReadPolicyTest {
	/** Only a short read-progress line is quiet; errors, results and sentences still show. */
	@Test
	public void quietOnlyForReadProgress() {
		assertTrue(NavigationReadPolicy.quiet("正在读取联系人…"));
		assertTrue(NavigationReadPolicy.quiet(" 加载中... "));
		assertFalse(NavigationReadPolicy.quiet("加载失败，请重试"));
		assertFalse(NavigationReadPolicy.quiet("正在读取，请稍候…"));
		assertFalse(NavigationReadPolicy.quiet("已显示本机联系人，正在同步…"));
		assertFalse(NavigationReadPolicy.quiet("正在读取"));
		assertFalse(NavigationReadPolicy.quiet(null));
	}
}
