package com.facebook.ads;

public final class R {
	public static final class attr {
		public static final int adSize = 2130968610;
		public static final int adSizes = 2130968611;
		public static final int adUnitId = 2130968612;
		public static final int buttonSize = 2130968651;
		public static final int circleCrop = 2130968665;
		public static final int colorScheme = 2130968683;
		public static final int imageAspectRatio = 2130968765;
		public static final int imageAspectRatioAdjust = 2130968766;
		public static final int layoutManager = 2130968779;
		public static final int reverseLayout = 2130968838;
		public static final int scopeUris = 2130968840;
		public static final int spanCount = 2130968854;
		public static final int stackFromEnd = 2130968860;
	}
	public static final class color {
		public static final int common_google_signin_btn_text_dark = 2131099702;
		public static final int common_google_signin_btn_text_dark_default = 2131099703;
		public static final int common_google_signin_btn_text_dark_disabled = 2131099704;
		public static final int common_google_signin_btn_text_dark_focused = 2131099705;
		public static final int common_google_signin_btn_text_dark_pressed = 2131099706;
		public static final int common_google_signin_btn_text_light = 2131099707;
		public static final int common_google_signin_btn_text_light_default = 2131099708;
		public static final int common_google_signin_btn_text_light_disabled = 2131099709;
		public static final int common_google_signin_btn_text_light_focused = 2131099710;
		public static final int common_google_signin_btn_text_light_pressed = 2131099711;
	}
	public static final class dimen {
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165327;
		public static final int item_touch_helper_swipe_escape_max_velocity = 2131165328;
		public static final int item_touch_helper_swipe_escape_velocity = 2131165329;
	}
	public static final class drawable {
		public static final int common_full_open_on_phone = 2131230830;
		public static final int common_google_signin_btn_icon_dark = 2131230831;
		public static final int common_google_signin_btn_icon_dark_focused = 2131230832;
		public static final int common_google_signin_btn_icon_dark_normal = 2131230833;
		public static final int common_google_signin_btn_icon_light = 2131230836;
		public static final int common_google_signin_btn_icon_light_focused = 2131230837;
		public static final int common_google_signin_btn_icon_light_normal = 2131230838;
		public static final int common_google_signin_btn_text_dark = 2131230840;
		public static final int common_google_signin_btn_text_dark_focused = 2131230841;
		public static final int common_google_signin_btn_text_dark_normal = 2131230842;
		public static final int common_google_signin_btn_text_light = 2131230845;
		public static final int common_google_signin_btn_text_light_focused = 2131230846;
		public static final int common_google_signin_btn_text_light_normal = 2131230847;
	}
	public static final class id {
		public static final int adjust_height = 2131296287;
		public static final int adjust_width = 2131296288;
		public static final int auto = 2131296299;
		public static final int center = 2131296322;
		public static final int dark = 2131296339;
		public static final int icon_only = 2131296399;
		public static final int item_touch_helper_previous_elevation = 2131296412;
		public static final int light = 2131296423;
		public static final int none = 2131296455;
		public static final int normal = 2131296456;
		public static final int radio = 2131296484;
		public static final int standard = 2131296525;
		public static final int text = 2131296545;
		public static final int text2 = 2131296546;
		public static final int toolbar = 2131296556;
		public static final int wide = 2131296625;
		public static final int wrap_content = 2131296627;
	}
	public static final class integer {
		public static final int google_play_services_version = 2131361799;
	}
	public static final class string {
		public static final int accept = 2131623965;
		public static final int common_google_play_services_enable_button = 2131624008;
		public static final int common_google_play_services_enable_text = 2131624009;
		public static final int common_google_play_services_enable_title = 2131624010;
		public static final int common_google_play_services_install_button = 2131624011;
		public static final int common_google_play_services_install_text = 2131624012;
		public static final int common_google_play_services_install_title = 2131624013;
		public static final int common_google_play_services_notification_ticker = 2131624014;
		public static final int common_google_play_services_unknown_issue = 2131624015;
		public static final int common_google_play_services_unsupported_text = 2131624016;
		public static final int common_google_play_services_update_button = 2131624017;
		public static final int common_google_play_services_update_text = 2131624018;
		public static final int common_google_play_services_update_title = 2131624019;
		public static final int common_google_play_services_updating_text = 2131624020;
		public static final int common_google_play_services_wear_update_text = 2131624021;
		public static final int common_open_on_phone = 2131624022;
		public static final int common_signin_button_text = 2131624023;
		public static final int common_signin_button_text_long = 2131624024;
		public static final int create_calendar_message = 2131624026;
		public static final int create_calendar_title = 2131624027;
		public static final int debug_menu_ad_information = 2131624028;
		public static final int debug_menu_creative_preview = 2131624029;
		public static final int debug_menu_title = 2131624030;
		public static final int debug_menu_troubleshooting = 2131624031;
		public static final int decline = 2131624032;
		public static final int store_picture_message = 2131624212;
		public static final int store_picture_title = 2131624213;
	}
	public static final class style {
		public static final int Theme_IAPTheme = 2131689772;
	}
	public static final class styleable {
		public static final int[] AdsAttrs;
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] LoadingImageView;
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		public static final int[] RecyclerView;
		public static final int RecyclerView_android_descendantFocusability = 1;
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_fastScrollEnabled = 2;
		public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
		public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
		public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
		public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
		public static final int RecyclerView_layoutManager = 7;
		public static final int RecyclerView_reverseLayout = 8;
		public static final int RecyclerView_spanCount = 9;
		public static final int RecyclerView_stackFromEnd = 10;
		public static final int[] SignInButton;
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;

		static {
			AdsAttrs = new int[]{2130968610, 2130968611, 2130968612};
			LoadingImageView = new int[]{2130968665, 2130968765, 2130968766};
			RecyclerView = new int[]{16842948, 16842993, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968779, 2130968838, 2130968854, 2130968860};
			SignInButton = new int[]{2130968651, 2130968683, 2130968840};
		}
	}
}
