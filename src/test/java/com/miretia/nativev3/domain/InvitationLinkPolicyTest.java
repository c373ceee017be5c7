/*
 * Checks that InvitationLinkPolicy.parse takes a code only from the custom scheme path or the
 * invite web page, upper-cases it, and returns null for every other form.
 */
package com.miretia.nativev3.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InvitationLinkPolicyTest {
	/** Codes come only from the app's invite scheme or the invite page; the web link round-trips. */
	@Test
	public void codesOnlyFromTheTwoInviteForms() {
		assertEquals("AB-1", InvitationLinkPolicy.parse("miretia://invite/ab-1"));
		// The spaces around the code do not survive the round trip through webLink, and the code
		// comes back upper-cased.
		assertEquals("AB_2", InvitationLinkPolicy.parse(InvitationLinkPolicy.webLink(" ab_2 ")));
		// Refused forms: a query after the scheme code, a non-default port, plain http, another
		// host, an encoded space, user info before the host, and an empty code.
		for (String refused : new String[]{"miretia://invite/ab?x=1", "https://invite.sample-host.example:8443/invite.html?code=AB",
				"http://invite.sample-host.example/invite.html?code=AB", "https://other.example/invite.html?code=AB",
				"https://invite.sample-host.example/invite.html?code=A%20B", "https://u@invite.sample-host.example/invite.html?code=AB", "miretia://invite/"})
			assertNull(refused, InvitationLinkPolicy.parse(refused));
	}
}
