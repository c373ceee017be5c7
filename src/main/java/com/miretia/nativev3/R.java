package com.miretia.nativev3;

public final class R {

	private R() {
	}

	public static final class array {
		public static int whats_new = 0x7f030000;

		private array() {
		}
	}

	public static final class color {
		public static int miretia_accent = 0x7f06006a;
		public static int miretia_background = 0x7f06006b;
		public static int miretia_brand_dark_background = 0x7f06006c;
		public static int miretia_control_ripple = 0x7f06006d;
		public static int miretia_disabled = 0x7f06006e;
		public static int miretia_ink = 0x7f06006f;
		public static int miretia_inset = 0x7f060070;
		public static int miretia_line = 0x7f060071;
		public static int miretia_muted = 0x7f060072;
		public static int miretia_on_accent = 0x7f060073;
		public static int miretia_primary_button = 0x7f060074;
		public static int miretia_selection = 0x7f060075;
		public static int miretia_surface = 0x7f060076;

		private color() {
		}
	}

	public static final class drawable {
		public static int approved_h_mark = 0x7f08008e;
		public static int approved_launcher_orange = 0x7f08008f;
		public static int approved_splash_lockup = 0x7f080090;
		public static int asset_card_hong = 0x7f080091;
		public static int asset_card_token = 0x7f080092;
		public static int asset_card_ua = 0x7f080093;
		public static int asset_card_ub = 0x7f080094;
		public static int auth_brand_h = 0x7f080095;
		public static int auth_checkbox = 0x7f080096;
		public static int auth_checkbox_off = 0x7f080097;
		public static int auth_checkbox_on = 0x7f080098;
		public static int chat_contact_card = 0x7f0800a3;
		public static int chat_keyboard = 0x7f0800a4;
		public static int chat_microphone = 0x7f0800a5;
		public static int community_cover_default = 0x7f0800b9;
		public static int discovery_community = 0x7f0800bf;
		public static int discovery_films = 0x7f0800c0;
		public static int discovery_miniapps = 0x7f0800c1;
		public static int discovery_notice = 0x7f0800c2;
		public static int discovery_poll = 0x7f0800c3;
		public static int discovery_rights = 0x7f0800c4;
		public static int discovery_service = 0x7f0800c5;
		public static int discovery_share = 0x7f0800c6;
		public static int discovery_signin = 0x7f0800c7;
		public static int discovery_tv = 0x7f0800c8;
		public static int discovery_workbench = 0x7f0800c9;
		public static int group_mic_off = 0x7f0800cd;
		public static int home_ui_advisor = 0x7f0800ce;
		public static int home_ui_almanac = 0x7f0800cf;
		public static int home_ui_bell = 0x7f0800d0;
		public static int home_ui_certificate = 0x7f0800d1;
		public static int home_ui_clock = 0x7f0800d2;
		public static int home_ui_create = 0x7f0800d3;
		public static int home_ui_down = 0x7f0800d4;
		public static int home_ui_feedback = 0x7f0800d5;
		public static int home_ui_globe = 0x7f0800d6;
		public static int home_ui_group = 0x7f0800d7;
		public static int home_ui_heart = 0x7f0800d8;
		public static int home_ui_idea = 0x7f0800d9;
		public static int home_ui_list = 0x7f0800da;
		public static int home_ui_logout = 0x7f0800db;
		public static int home_ui_more = 0x7f0800dc;
		public static int home_ui_movies = 0x7f0800dd;
		public static int home_ui_nav_apps = 0x7f0800de;
		public static int home_ui_nav_home = 0x7f0800df;
		public static int home_ui_nav_messages = 0x7f0800e0;
		public static int home_ui_nav_mine = 0x7f0800e1;
		public static int home_ui_nav_rights = 0x7f0800e2;
		public static int home_ui_notice = 0x7f0800e3;
		public static int home_ui_person = 0x7f0800e4;
		public static int home_ui_photo = 0x7f0800e5;
		public static int home_ui_pin = 0x7f0800e6;
		public static int home_ui_plus = 0x7f0800e7;
		public static int home_ui_receipts = 0x7f0800e8;
		public static int home_ui_right = 0x7f0800e9;
		public static int home_ui_rights = 0x7f0800ea;
		public static int home_ui_search = 0x7f0800eb;
		public static int home_ui_security = 0x7f0800ec;
		public static int home_ui_settings = 0x7f0800ed;
		public static int home_ui_shop = 0x7f0800ee;
		public static int home_ui_signin = 0x7f0800ef;
		public static int home_ui_tv = 0x7f0800f0;
		public static int home_ui_update = 0x7f0800f1;
		public static int home_ui_wallet = 0x7f0800f2;
		public static int home_ui_work = 0x7f0800f3;
		public static int ic_launcher_brand_dark_foreground = 0x7f0800ff;
		public static int ic_launcher_foreground_padded = 0x7f080100;
		public static int ic_notification_miretia = 0x7f080108;
		public static int ic_red_h = 0x7f080109;
		public static int ic_stat_miretia = 0x7f08010b;
		public static int ktv_room_lounge = 0x7f08010e;
		public static int ktv_room_mic = 0x7f08010f;
		public static int ktv_room_records = 0x7f080110;
		public static int ktv_room_stage = 0x7f080111;
		public static int ktv_stage_duet = 0x7f080112;
		public static int ktv_stage_partner = 0x7f080113;
		public static int ktv_stage_records = 0x7f080114;
		public static int ktv_stage_river = 0x7f080115;
		public static int ktv_stage_singer = 0x7f080116;
		public static int ktv_stage_studio = 0x7f080117;
		public static int live_ai_chip = 0x7f080118;
		public static int live_ui_beauty = 0x7f080119;
		public static int live_ui_end = 0x7f08011a;
		public static int live_ui_flip = 0x7f08011b;
		public static int live_ui_fullscreen = 0x7f08011c;
		public static int live_ui_rotate = 0x7f08011d;
		public static int live_ui_slim = 0x7f08011e;
		public static int mall_lifestyle_banner = 0x7f08012a;
		public static int market_hub_consume = 0x7f08012b;
		public static int market_hub_generate = 0x7f08012c;
		public static int market_hub_hero = 0x7f08012d;
		public static int market_hub_organize = 0x7f08012e;
		public static int market_hub_sell = 0x7f08012f;
		public static int miniapp_identity_apps = 0x7f08013a;
		public static int miniapp_identity_calendar = 0x7f08013b;
		public static int miniapp_identity_focus = 0x7f08013c;
		public static int miniapp_identity_ledger = 0x7f08013d;
		public static int miniapp_identity_meditation = 0x7f08013e;
		public static int miniapp_identity_movies = 0x7f08013f;
		public static int miniapp_identity_tv = 0x7f080140;
		public static int miniapp_identity_woodfish = 0x7f080141;
		public static int native_asset_packet = 0x7f080167;
		public static int native_contacts = 0x7f080168;
		public static int native_cube = 0x7f080169;
		public static int native_mood = 0x7f08016a;
		public static int native_people = 0x7f08016b;
		public static int native_play = 0x7f08016c;
		public static int native_poll = 0x7f08016d;
		public static int native_tag = 0x7f08016e;
		public static int print3d_hero = 0x7f08017d;
		public static int service_privilege_emblem = 0x7f08017e;
		public static int service_record_rebate = 0x7f08017f;
		public static int social_ai_market_filled = 0x7f080180;
		public static int social_chat = 0x7f080181;
		public static int social_chat_filled = 0x7f080182;
		public static int social_compass = 0x7f080183;
		public static int social_contacts = 0x7f080184;
		public static int social_contacts_filled = 0x7f080185;
		public static int social_ingot = 0x7f080186;
		public static int social_ingot_filled = 0x7f080187;
		public static int social_muted = 0x7f080188;
		public static int social_person = 0x7f080189;
		public static int social_person_filled = 0x7f08018a;
		public static int social_qr = 0x7f08018b;
		public static int social_reai_filled = 0x7f08018c;
		public static int splash_background = 0x7f08018d;
		public static int splash_lockup = 0x7f08018e;
		public static int splash_platform_icon = 0x7f08018f;
		public static int splash_wordmark = 0x7f080190;

		private drawable() {
		}
	}

	public static final class id {
		public static int appearance_dialog_watch = 0x7f09004d;
		public static int appearance_icon_tint = 0x7f09004e;
		public static int appearance_owned_web = 0x7f09004f;
		public static int appearance_preserve_media = 0x7f090050;
		public static int ledger_record_row = 0x7f0900dd;
		public static int native_form_field_styled = 0x7f090122;
		public static int quiet_read_status_bound = 0x7f090155;
		public static int rights_theme_primary = 0x7f09015f;

		private id() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher_public = 0x7f0e0000;

		private mipmap() {
		}
	}

	public static final class raw {
		public static int ktv_waiting_piano = 0x7f100000;
		public static int lightapps_public_key = 0x7f100001;
		public static int update_manifest_public_key = 0x7f100002;
		public static int update_manifest_uni_public_key = 0x7f100003;

		private raw() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f11001c;
		public static int brand_launch_slogan = 0x7f110025;
		public static int market_download_failed = 0x7f1100af;
		public static int market_download_started = 0x7f1100b0;
		public static int market_download_unsupported = 0x7f1100b1;
		public static int market_external_unavailable = 0x7f1100b2;
		public static int market_link_blocked = 0x7f1100b3;
		public static int market_no_picker = 0x7f1100b4;
		public static int market_offline_description = 0x7f1100b5;
		public static int market_offline_title = 0x7f1100b6;
		public static int market_pick_file = 0x7f1100b7;
		public static int market_retry = 0x7f1100b8;
		public static int market_web_permission_denied = 0x7f1100b9;

		private string() {
		}
	}

	public static final class style {
		public static int MiretiaRightsDarkDialog = 0x7f120128;
		public static int Theme_Reai = 0x7f12027c;
		public static int Theme_Reai_Dialog = 0x7f12027d;
		public static int Theme_Reai_Light = 0x7f12027e;
		public static int Theme_Reai_Light_Dialog = 0x7f12027f;
		public static int Theme_Reai_Starting = 0x7f120280;
		public static int Widget_Reai_Button = 0x7f120472;
		public static int Widget_Reai_EditText = 0x7f120473;

		private style() {
		}
	}

	public static final class xml {
		public static int channel_share_paths = 0x7f140000;
		public static int chat_capture_paths = 0x7f140001;
		public static int market_upload_paths = 0x7f140003;
		public static int network_security_config = 0x7f140004;
		public static int update_file_paths = 0x7f140005;

		private xml() {
		}
	}
}
