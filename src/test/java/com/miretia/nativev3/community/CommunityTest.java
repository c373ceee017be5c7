/*
 * Screen and unit tests for the group and community pages. Each test answers requests through
 * handlers on the shared TestServer, keyed by script and action. ordinary() wraps data in the
 * success envelope together with flags that report no asset or paid-community side effects.
 * receipt() builds the server's committed receipt from the request the page actually sent, so the
 * request id, payload hash and name version match what the page computed. Most tests first enable
 * a feature gate on the runtime, then open a page, tap through it and inspect server.requests. The
 * invite journal test checks the claim, dispatch and abandon rules of GroupJournal directly,
 * without any screen.
 */
package com.miretia.nativev3.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.miretia.nativev3.ScreenDriver;
import com.miretia.nativev3.Screens;
import com.miretia.nativev3.TestApplication;
import com.miretia.nativev3.TestServer;
import com.miretia.nativev3.ui.ImPublicProfileFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class CommunityTest {
	private static final TestServer server = TestServer.INSTANCE;
	/**
	 * These flags are spliced into every reply built by ordinary(), in front of the test-specific
	 * data.
	 */
	private static final String FLAGS = "\"asset_operation_performed\":false,\"paid_community_created\":false,"
			+ "\"roles_outside_new_group_changed\":false,\"message_removed\":false,\"gateway_delivery_claimed\":false";

	private static String ordinary(String data) { return "{\"success\":true,\"error_code\":null,\"data\":{" + FLAGS + "," + data + "}}"; }

	/**
	 * group() builds the group_id argument Bundle that the group pages are opened with.
	 */
	private static Bundle group(String id) { Bundle args = new Bundle(); args.putString("group_id", id); return args; }

	@Test
	public void createsAGroupWithAChosenFriend() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.enableOrdinaryGroupsAfterVerification();
		server.on("api_ordinary_group_v31.php ordinary_group_capabilities",
				ordinary("\"schema\":\"miretia-ordinary-group-cap-v1\",\"owner_uid\":\"1001\",\"create_enabled\":true,\"rename_enabled\":false"));
		server.on("api_ordinary_group_v31.php ordinary_group_friends", ordinary("\"schema\":\"miretia-ordinary-group-friends-v1\",\"owner_uid\":\"1001\","
				+ "\"items\":[{\"user_id\":\"1002\",\"display_name\":\"Alice\"},{\"user_id\":\"1003\",\"display_name\":null}],\"has_more\":false,\"next_cursor\":null"));
		server.on("api_ordinary_group_v31.php ordinary_group_create", ordinary("\"accepted\":true"));
		// The receipt is given as a function so it is built when asked for, after the create
		// request has already been recorded.
		server.on("api_ordinary_group_v31.php ordinary_group_receipt", fields -> receipt("create", "501", ""));

		// A friend with a null display name is listed by its UID.
		screen.open("create-group", null).shows("UID 1003");
		screen.tap("Alice");
		// The button label counts the selected friends, here the one friend tapped.
		screen.tap("完成(1)");
		// The name is typed with spaces around it, and the request is expected to carry it
		// trimmed.
		screen.type("群名称（可留空）", " 周末群 ");
		screen.tap("确认");
		screen.shows("原操作已提交，当前群名称已重新读取核对。");

		Map<String, String> create = server.requests.stream().filter(r -> "ordinary_group_create".equals(r.get("action"))).findFirst().get();
		assertEquals("[\"1002\"]", create.get("member_ids"));
		assertEquals("周末群", create.get("name"));
		// After the matching receipt arrives, the page holds no pending group operation.
		assertNull("the receipt resolved the ledger", screen.activity.ordinaryGroups().pending());
	}

	/** The server's committed receipt for the create or rename the page sent (the group's name now being the one asked for). */
	private static String receipt(String operation, String group, String expectedHash) {
		try {
			// Uses the first recorded request for this operation; findFirst().get() throws if none
			// was sent, and the catch turns that into an AssertionError.
			Map<String, String> sent = server.requests.stream().filter(r -> ("ordinary_group_" + operation).equals(r.get("action"))).findFirst().get();
			// A create uses group id "0" and the single member 1002, while a rename uses the real
			// group id and no members.
			OrdinaryGroupIntent intent = new OrdinaryGroupIntent("1001", "e", sent.get("request_id"), operation, operation.equals("create") ? "0" : group,
					sent.get("name"), expectedHash, operation.equals("create") ? Collections.singletonList("1002") : Collections.emptyList());
			// The receipt joins a committed outcome with the intent's key, payload hash, name and
			// nameVersion of that name; a system message id is present only for create.
			JSONObject receipt = new JSONObject(ordinary("\"schema\":\"miretia-ordinary-group-result-v1\",\"outcome\":\"committed\",\"reason_code\":\"\","
					+ "\"gateway_status\":\"pending\",\"group_rows_changed\":true,\"outbox_id\":\"77\"")).getJSONObject("data")
					.put("operation", operation).put("group_id", group).put("owner_uid", "1001").put("request_id", intent.key).put("payload_sha256", intent.payloadHash)
					.put("requested_name", intent.name).put("expected_name_sha256", expectedHash).put("member_ids", new JSONArray(intent.members))
					.put("name", intent.name).put("name_sha256", OrdinaryGroupIntent.nameVersion(intent.name))
					.put("system_message_id", operation.equals("create") ? "9001" : JSONObject.NULL);
			// The query wrapper reports the receipt as found and the current group as verified,
			// with the current name equal to the requested one, which is the case the page reports
			// as submitted and re-read.
			return ordinary("\"schema\":\"miretia-ordinary-group-query-v1\",\"owner_uid\":\"1001\",\"request_id\":\"" + intent.key
					+ "\",\"absence_proves_no_write\":false,\"found\":true,\"current_group_verified\":true,\"current_name\":" + JSONObject.quote(intent.name) + ",\"receipt\":" + receipt);
		} catch (Exception e) { throw new AssertionError(e); }
	}

	@Test
	public void renamesAGroupAgainstTheNameItShowed() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.enableOrdinaryGroupsAfterVerification();
		// old is the name version of the name the context reply shows, and the rename request must
		// send it back as expected_name_sha256.
		String old = OrdinaryGroupIntent.nameVersion("读书会");
		server.on("api_ordinary_group_v31.php ordinary_group_capabilities",
				ordinary("\"schema\":\"miretia-ordinary-group-cap-v1\",\"owner_uid\":\"1001\",\"create_enabled\":false,\"rename_enabled\":true"));
		server.on("api_ordinary_group_v31.php ordinary_group_context", ordinary("\"schema\":\"miretia-ordinary-group-context-v1\",\"owner_uid\":\"1001\","
				+ "\"group_id\":\"77\",\"rename_enabled\":true,\"name\":\"读书会\",\"name_sha256\":\"" + old + "\""));
		server.on("api_ordinary_group_v31.php ordinary_group_rename", ordinary("\"accepted\":true"));
		server.on("api_ordinary_group_v31.php ordinary_group_receipt", fields -> receipt("rename", "77", old));
		screen.open("ordinary-group-rename", group("77")).shows("核对并保存群名称");
		screen.tap("核对并保存群名称");
		screen.type("群名称（可留空）", "读书会2024");
		screen.tap("确认");
		screen.shows("原操作已提交，当前群名称已重新读取核对。");
		Map<String, String> rename = server.requests.stream().filter(r -> "ordinary_group_rename".equals(r.get("action"))).findFirst().get();
		assertEquals("77", rename.get("group_id"));
		assertEquals("读书会2024", rename.get("name"));
		assertEquals(old, rename.get("expected_name_sha256"));
	}

	@Test
	public void listsAGroupsMembersAndOpensOne() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.api.enableGroupReadsAfterVerification();
		String flags = "\"read_only\":true,\"scope\":\"own_existing_group_membership\",\"create_group_enabled\":false,\"dissolve_group_enabled\":false,"
				+ "\"group_mutations_enabled\":false,\"membership_mutation_performed\":false,\"message_or_notice_sent\":false,\"asset_operation_performed\":false";
		// This reply marks the viewer's own membership as ambiguous with a null record, and the
		// page still lists the members.
		String mine = "{\"mutation_authorized_by_this_response\":false,\"state\":\"ambiguous_duplicate_records\",\"record\":null,"
				+ "\"role_recognized\":false,\"legacy_owner_role_matches\":false,\"legacy_manager_role_matches\":false}";
		// is_muted_raw is a number in the first entry and a string in the second, and both entries
		// are rendered.
		String owner = "{\"membership_id\":\"9\",\"group_id\":\"77\",\"user_id\":\"1002\",\"role_raw\":\"owner\",\"is_muted_raw\":0,\"joined_at\":\"2024-01-01\","
				+ "\"role_recognized\":true,\"public_profile\":{\"user_id\":\"1002\",\"display_name\":\"Alice\",\"avatar\":null}}";
		String member = "{\"membership_id\":\"5\",\"group_id\":\"77\",\"user_id\":\"1003\",\"role_raw\":\"member\",\"is_muted_raw\":\"0\",\"joined_at\":\"2024-01-02\","
				+ "\"role_recognized\":true,\"public_profile\":null}";
		server.on("api_account_v3.php own_group_members", "{\"success\":true,\"data\":{" + flags + ",\"group_id\":\"77\",\"page_size\":30,"
				+ "\"sort\":\"original_numeric_membership_id_desc\",\"has_more\":false,\"next_before\":null,\"my_membership\":" + mine + ",\"items\":[" + owner + "," + member + "]}}");

		screen.open("group-members", group("77")).shows("UID 1003");
		// The owner role is shown as a label under the member's display name.
		assertTrue(screen.text().contains("Alice\n群主"));
		screen.tap("Alice");
		// Tapping a member opens the public profile page, with the member's uid among its
		// arguments.
		assertTrue(Screens.page(screen.activity) instanceof ImPublicProfileFragment);
		assertTrue(Screens.page(screen.activity).getArguments().toString().contains("1002"));
	}

	@Test
	public void inviteFriendsPageReadsTheGroupAndHoldsItsUnverifiedGate() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.api.enableGroupInviteReadsAfterVerification();
		screen.runtime.api.enableGroupInviteWritesAfterVerification();
		server.on("api_group_invite_v31.php group_invite_capabilities", "{\"success\":true,\"data\":{\"schema\":\"miretia-native-group-invite-v1\","
				+ "\"owner_uid\":\"1001\",\"group_id\":\"77\",\"group_name\":\"读书会\",\"invite_enabled\":true}}");
		screen.open("group-invite", group("77")).shows("读书会");
		// Even with invite writes enabled, the page shows that the invite path has not passed
		// acceptance and that no invite was submitted.
		assertTrue(screen.text().contains("邀请链路尚未完成验收，未提交任何邀请。"));
		assertEquals("77", server.requests.stream().filter(r -> "group_invite_capabilities".equals(r.get("action"))).findFirst().get().get("group_id"));
	}

	@Test
	public void inviteJournalKeepsOneOpenInvitePerAccountAndNeverReusesAKey() throws Exception {
		GroupJournal journal = new GroupJournal(RuntimeEnvironment.getApplication());
		GroupIntent first = new GroupIntent("1001", "e1", "grp_" + "a".repeat(32), "77", Arrays.asList("20", "3"));
		// Member ids are sorted by number, so 20 and 3 become 3 and 20.
		assertEquals(Arrays.asList("3", "20"), first.members);
		journal.claim(first);
		try { journal.claim(new GroupIntent("1001", "e1", "grp_" + "b".repeat(32), "78", Arrays.asList("5"))); fail("second open invite"); }
		catch (IllegalStateException expected) { }
		// Pending intents are kept separately for each account.
		assertNull("another account sees nothing", journal.pending("1002", "e1"));
		journal.claim(new GroupIntent("1002", "e1", "grp_" + "c".repeat(32), "78", Arrays.asList("5")));
		// Asked under another epoch, account 1001 still gets the same open intent back.
		assertTrue(first.samePayload(journal.pending("1001", "later-epoch")));
		assertTrue(journal.neverDispatched(first));
		// abandonUnsent is allowed only while the intent has never been dispatched, and it clears
		// the pending slot.
		journal.abandonUnsent(first);
		assertNull(journal.pending("1001", "e1"));
		// An abandoned key cannot be claimed again, though a fresh key for the same account can.
		try { journal.claim(first); fail("key reused"); } catch (Exception expected) { }
		journal.claim(new GroupIntent("1001", "e1", "grp_" + "d".repeat(32), "77", Arrays.asList("3")));
		GroupIntent sent = journal.pending("1001", "e1");
		journal.dispatch(sent);
		// Once dispatched, an intent can no longer be abandoned.
		try { journal.abandonUnsent(sent); fail("sent invite abandoned"); } catch (IllegalStateException expected) { }
		// Refused ids: zero, a leading zero, one above the int maximum of 2147483647, non-digits
		// and null.
		for (String bad : new String[]{"0", "01", "2147483648", "12a", null}) {
			try { GroupIntent.id(bad); fail(bad); } catch (IllegalArgumentException expected) { }
		}
	}

	@Test
	public void findsACommunityAndEntersItsChat() throws Exception {
		ScreenDriver screen = ScreenDriver.start("1001");
		screen.runtime.api.enableCommunityReadsAfterVerification();
		String owner = "\"owner_uid\":\"1001\",\"read_only\":true,\"charging_open\":false,\"asset_operation_performed\":false,\"provider_contacted\":false,"
				+ "\"qualification_semantics\":\"original_total_holding_not_spendable\",\"has_more\":false";
		String club = "{\"id\":\"31\",\"creator_id\":\"1002\",\"chat_group_id\":\"88\",\"name\":\"读书会\",\"description\":\"每周一本\",\"avatar\":\"\","
				+ "\"join_asset\":\"TOKEN\",\"condition_asset\":\"TOKEN\",\"created_at\":\"2024-01-01\",\"join_fee\":\"0\",\"condition_amount\":\"0\","
				+ "\"num_members\":\"12\",\"is_joined\":true,\"chat_access\":true,\"join_open\":false,\"holding_qualified\":null}";
		// The handler echoes kind and page; only the exact keyword returns the community with
		// joining closed, and any other request marks it as open to joining.
		server.on("api_community_read_v31.php original_community_catalog", fields -> "{\"success\":true,\"data\":{" + owner + ",\"kind\":\"" + fields.get("kind")
				+ "\",\"page\":" + fields.get("page") + ",\"items\":[" + ("读书".equals(fields.get("keyword")) ? club : club.replace("\"join_open\":false", "\"join_open\":true")) + "]}}");
		// Unfiltered, the page shows a refresh notice and hides the community that is open to
		// joining.
		screen.open("community-hub", null).shows("暂时无法刷新完整内容，请重试。");
		assertTrue("a community open to paid joining is not shown", !screen.text().contains("每周一本"));
		// The keyword is typed with spaces around it, and the handler only matches it once
		// trimmed.
		screen.type("搜索社群名称", " 读书 ");
		screen.tap("搜索");
		screen.shows("每周一本");
		// The page notes that the community's asset type is still to be checked.
		assertTrue(screen.text().contains("原资产类型待核对"));
		screen.tap("进入原社群聊天");
		assertTrue(Screens.page(screen.activity) instanceof com.miretia.nativev3.ui.ChatFragment);
		// The chat opens on chat_group_id 88 as a long, not on the community id 31.
		assertEquals(88L, Screens.page(screen.activity).getArguments().getLong("target"));
	}
}
