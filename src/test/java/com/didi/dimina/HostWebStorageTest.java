/*
 * Checks where protectHtml puts its isolation script: after a head tag, whatever its case or
 * attributes, or after a doctype, and otherwise at the very start.
 */
package com.didi.dimina;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HostWebStorageTest {
	@Test
	public void theIsolationScriptGoesBeforeAnyPageScript() {
		HostWebStorage storage = HostWebStorage.INSTANCE;
		// Protecting empty HTML gives just the inserted script, which the expected strings reuse.
		String tag = storage.protectHtml("");
		assertEquals("<header></header><HEAD lang=zh>" + tag + "<script>x()</script>",
				storage.protectHtml("<header></header><HEAD lang=zh><script>x()</script>"));
		assertEquals("<!DOCTYPE html>" + tag + "<script>x()</script>", storage.protectHtml("<!DOCTYPE html><script>x()</script>"));
		// A header tag is not taken for a head tag, so with no head present the script goes first.
		assertEquals(tag + "<header><script>x()</script>", storage.protectHtml("<header><script>x()</script>"));
	}
}
