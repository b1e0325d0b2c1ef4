package com.obtenor.marketstreetrs;

public final class R {
  private R() {}

  public static final class anim {
    public static int slide_in_left = 0x7f010019;
    public static int slide_in_right = 0x7f01001a;
    public static int slide_out_left = 0x7f01001b;
    public static int slide_out_right = 0x7f01001c;

    private anim() {}
  }

  public static final class color {
    public static int accent = 0x7f060019;

    private color() {}
  }

  public static final class drawable {
    public static int dummy_my_location_button = 0x7f0800db;
    public static int dummy_mylocation_button_shadow = 0x7f0800dc;
    public static int ic_action_next_item = 0x7f0800e2;
    public static int ic_action_previous_item = 0x7f0800e3;
    public static int ic_action_remove = 0x7f0800e4;
    public static int screen = 0x7f0800f9;

    private drawable() {}
  }

  public static final class layout {
    public static int biometric_activity = 0x7f0c001e;
    public static int dummy_infowindow = 0x7f0c0028;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class string {
    public static int activity_name = 0x7f10001c;
    public static int app_name = 0x7f10001e;
    public static int com_crashlytics_android_build_id = 0x7f100039;
    public static int customer_create_error = 0x7f100054;
    public static int customer_login_error = 0x7f100055;
    public static int default_notification_channel_id = 0x7f100057;
    public static int default_notification_channel_name = 0x7f100058;
    public static int default_web_client_id = 0x7f100059;
    public static int firebase_database_url = 0x7f100069;
    public static int flybuy_sdk_error = 0x7f10006a;
    public static int flybuy_sdk_no_connection = 0x7f10006b;
    public static int flybuy_sdk_no_error = 0x7f10006c;
    public static int flybuy_sdk_update = 0x7f10006d;
    public static int gcm_defaultSenderId = 0x7f10006e;
    public static int google_api_key = 0x7f100070;
    public static int google_app_id = 0x7f100071;
    public static int google_crash_reporting_api_key = 0x7f100072;
    public static int google_storage_bucket = 0x7f100073;
    public static int launcher_name = 0x7f10007b;
    public static int notif_flybuy_notify_channel_name = 0x7f10009e;
    public static int notif_flybuy_order_in_progress_content = 0x7f1000a2;
    public static int notif_flybuy_order_in_progress_title = 0x7f1000a3;
    public static int notif_flybuy_source = 0x7f1000a8;
    public static int notify_token_error = 0x7f1000a9;
    public static int order_claim_error = 0x7f1000aa;
    public static int order_id_error = 0x7f1000ab;
    public static int order_not_found = 0x7f1000ac;
    public static int order_redemption_code_error = 0x7f1000ad;
    public static int pgm_api_key_error = 0x7f1000ae;
    public static int pgm_can_not_get_location = 0x7f1000af;
    public static int pgm_google_close_button = 0x7f1000b0;
    public static int pgm_google_play_developer_error = 0x7f1000b1;
    public static int pgm_google_play_error = 0x7f1000b2;
    public static int pgm_google_play_internal_error = 0x7f1000b3;
    public static int pgm_google_play_invalid_account = 0x7f1000b4;
    public static int pgm_google_play_license_check_failed = 0x7f1000b5;
    public static int pgm_google_play_network_error = 0x7f1000b6;
    public static int pgm_google_play_service_disabled = 0x7f1000b7;
    public static int pgm_google_play_service_invalid = 0x7f1000b8;
    public static int pgm_google_play_service_missing = 0x7f1000b9;
    public static int pgm_google_play_service_update_required = 0x7f1000ba;
    public static int pgm_google_play_sign_in_required = 0x7f1000bb;
    public static int pgm_location_rejected_by_user = 0x7f1000bc;
    public static int pgm_no_location_providers = 0x7f1000bd;
    public static int pgm_no_location_service_is_disabled = 0x7f1000be;
    public static int project_id = 0x7f1000e8;

    private string() {}
  }

  public static final class style {
    public static int TransparentTheme = 0x7f110130;

    private style() {}
  }

  public static final class xml {
    public static int camera_provider_paths = 0x7f130001;
    public static int config = 0x7f130002;
    public static int network_security_config = 0x7f130006;
    public static int opener_paths = 0x7f130007;
    public static int sharing_paths = 0x7f130009;

    private xml() {}
  }
}
