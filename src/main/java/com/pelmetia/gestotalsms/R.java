package com.pelmetia.gestotalsms;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131034163;

    public static int colorDarkBlack = 2131034164;

    public static int colorDarkBlue = 2131034165;

    public static int colorError = 2131034166;

    public static int colorLightBlack = 2131034167;

    public static int colorLightBlue = 2131034168;

    public static int colorPrimary = 2131034169;

    public static int colorPrimaryDark = 2131034170;

    public static int colorWhite = 2131034171;

    public static int ic_launcher_background = 2131034220;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 2131099729;

    public static int activity_vertical_margin = 2131099730;

    public static int button_padding = 2131099734;

    public static int fragment_padding = 2131099800;

    public static int nav_header_profile_margin_top = 2131100406;

    private dimen() {}
  }

  public static final class drawable {
    public static int check_no = 2131165313;

    public static int check_yes = 2131165314;

    public static int nav_home = 2131165397;

    public static int nav_info = 2131165398;

    public static int nav_logging = 2131165399;

    public static int nav_logo = 2131165400;

    public static int nav_permissions = 2131165401;

    public static int nav_settings = 2131165402;

    public static int navigation_view_drawer_item = 2131165404;

    public static int notification_icon = 2131165412;

    public static int notification_stop = 2131165414;

    private drawable() {}
  }

  public static final class id {
    public static int about_app_batterypermission_result = 2131230734;

    public static int about_app_batterypermission_textview = 2131230735;

    public static int about_app_camerapermission_result = 2131230736;

    public static int about_app_camperapermission_textview = 2131230737;

    public static int about_app_notificationpermission_result = 2131230738;

    public static int about_app_notificationpermission_textview = 2131230739;

    public static int about_app_sim1state_result_textview = 2131230740;

    public static int about_app_sim1state_textview = 2131230741;

    public static int about_app_sim2state_result_textview = 2131230742;

    public static int about_app_sim2state_textview = 2131230743;

    public static int about_app_smspermission_result = 2131230744;

    public static int about_app_smspermission_textview = 2131230745;

    public static int about_app_version_result_textview = 2131230746;

    public static int about_app_version_textview = 2131230747;

    public static int activity_main = 2131230805;

    public static int appbar_layout = 2131230818;

    public static int camera_container = 2131230845;

    public static int drawer_layout = 2131230912;

    public static int main_framelayout = 2131230994;

    public static int nav_about = 2131231055;

    public static int nav_app_name_textview = 2131231056;

    public static int nav_home = 2131231057;

    public static int nav_logo_image = 2131231058;

    public static int nav_permissions = 2131231059;

    public static int nav_profile_card_view = 2131231060;

    public static int nav_settings = 2131231061;

    public static int nav_view = 2131231062;

    public static int pair_code_btn = 2131231088;

    public static int pair_code_edit = 2131231089;

    public static int pair_device_btn = 2131231090;

    public static int settings_save_btn = 2131231162;

    public static int start_server_btn = 2131231195;

    public static int stop_server_btn = 2131231200;

    public static int toolbar = 2131231241;

    public static int unpair_device_btn = 2131231256;

    public static int view_finder = 2131231260;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int fragment_about = 2131427376;

    public static int fragment_camera = 2131427377;

    public static int fragment_home = 2131427378;

    public static int fragment_permissions = 2131427379;

    public static int fragment_settings = 2131427380;

    public static int nav_header_main = 2131427433;

    private layout() {}
  }

  public static final class menu {
    public static int activity_main_drawer = 2131558400;

    public static int options_menu = 2131558401;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_monochrome = 2131623939;

    private mipmap() {}
  }

  public static final class string {
    public static int about_app_battery_permission = 2131755035;

    public static int about_app_camera_permission = 2131755036;

    public static int about_app_notification_permission = 2131755037;

    public static int about_app_sim1_status = 2131755038;

    public static int about_app_sim2_status = 2131755039;

    public static int about_app_sms_permission = 2131755040;

    public static int about_app_version = 2131755041;

    public static int app_name = 2131755043;

    public static int error_sim_absent = 2131755066;

    public static int error_sim_card_error = 2131755067;

    public static int error_sim_disabled = 2131755068;

    public static int error_sim_network_pin = 2131755069;

    public static int error_sim_not_ready = 2131755070;

    public static int error_sim_pin = 2131755071;

    public static int error_sim_puk = 2131755072;

    public static int error_sim_ready = 2131755073;

    public static int error_sim_restricted = 2131755074;

    public static int invalid_sim = 2131755084;

    public static int nav_app_by = 2131755185;

    public static int nav_item_about = 2131755186;

    public static int nav_item_home = 2131755187;

    public static int nav_item_permissions = 2131755188;

    public static int nav_item_settings = 2131755189;

    public static int navigation_drawer_close = 2131755190;

    public static int navigation_drawer_open = 2131755191;

    public static int no = 2131755192;

    public static int no_sms_permission = 2131755193;

    public static int notification_text_battery = 2131755195;

    public static int notification_title = 2131755196;

    public static int server_failed_to_start = 2131755207;

    public static int server_is_stopping = 2131755208;

    public static int setting_save = 2131755209;

    public static int setting_saved = 2131755210;

    public static int start_server = 2131755213;

    public static int stop_server = 2131755215;

    public static int unknown = 2131755217;

    public static int yes = 2131755220;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820553;

    public static int AppTheme_AppBarOverlay = 2131820554;

    public static int AppTheme_NoActionBar = 2131820555;

    public static int AppTheme_PopupOverlay = 2131820556;

    private style() {}
  }
}
