package com.tormetia.android.kiosk;

public final class R {
    public static final class attr {
        public static final int containsIcon=0x7f010000;
        public static final int isEndButton=0x7f010001;
    }
    public static final class dimen {
        public static final int backbutton_height=0x7f070000;
        public static final int backbutton_padding=0x7f070001;
        public static final int margins_normal=0x7f070003;
        public static final int margins_small_screen=0x7f070002;
        public static final int view_padding_normal=0x7f070005;
        public static final int view_padding_small=0x7f070004;
        public static final int back_button_margin=0x7f070006;
        public static final int app_settings_margin=0x7f070007;
        public static final int back_button_width=0x7f070008;
    }
    public static final class drawable {
        public static final int apps_icon=0x7f020000;
        public static final int button=0x7f020001;
        public static final int button_selected=0x7f020002;
        public static final int check_off=0x7f020003;
        public static final int check_on=0x7f020004;
        public static final int cog_icon=0x7f020005;
        public static final int console_icon=0x7f020006;
        public static final int default_app_icon=0x7f020007;
        public static final int disclosure_arrow=0x7f020008;
        public static final int dropdown_triangle=0x7f020009;
        public static final int enroll_button_background=0x7f02000a;
        public static final int enroll_icon=0x7f02000b;
        public static final int exit_kiosk_icon=0x7f02000c;
        public static final int header=0x7f02000d;
        public static final int indicator=0x7f02000e;
        public static final int info=0x7f02000f;
        public static final int install_profile=0x7f020010;
        public static final int left_arrow=0x7f020011;
        public static final int list_arrow=0x7f020012;
        public static final int list_bg=0x7f020013;
        public static final int list_selector=0x7f020014;
        public static final int lock=0x7f020015;
        public static final int mdmlogo=0x7f020016;
        public static final int mm_logo=0x7f020017;
        public static final int moki_icon=0x7f020018;
        public static final int mokimdm_logo=0x7f020019;
        public static final int mokispace_logo=0x7f02001a;
        public static final int navbar_bg=0x7f02001b;
        public static final int preferences=0x7f02001c;
        public static final int profilebutton=0x7f02001d;
        public static final int profilebutton_pressed=0x7f02001e;
        public static final int radio_layers=0x7f02001f;
        public static final int radio_off=0x7f020020;
        public static final int radio_on=0x7f020021;
        public static final int radio_selector=0x7f020022;
        public static final int red_backed_hand=0x7f020023;
        public static final int remove=0x7f020024;
        public static final int remove_profile=0x7f020025;
        public static final int remove_selected=0x7f020026;
        public static final int spinner_layers=0x7f020027;
        public static final int spinner_selector=0x7f020028;
        public static final int splash_landscape=0x7f020029;
        public static final int splash_portrait=0x7f02002a;
        public static final int support_icon=0x7f02002b;
        public static final int switch_off=0x7f02002c;
        public static final int switch_on=0x7f02002d;
        public static final int tablet_icon=0x7f02002e;
        public static final int text_option_selector=0x7f02002f;
        public static final int thick_blue_bar=0x7f020030;
        public static final int thin_blue_bar=0x7f020031;
        public static final int toggle_layers=0x7f020032;
        public static final int toggle_selector=0x7f020033;
        public static final int topbarsearchfeild=0x7f020034;
        public static final int white_arrow=0x7f020035;
    }
    public static final class id {
        public static final int app_icon=0x7f0a0001;
        public static final int app_list=0x7f0a0004;
        public static final int app_name=0x7f0a0002;
        public static final int app_settings_holder_fragment=0x7f0a0023;
        public static final int app_view=0x7f0a0000;
        public static final int backbutton=0x7f0a000b;
        public static final int background=0x7f0a0015;
        public static final int breadcrumbs=0x7f0a000d;
        public static final int button=0x7f0a0007;
        public static final int cancel=0x7f0a0013;
        public static final int cancel_button=0x7f0a0022;
        public static final int confirm=0x7f0a0014;
        public static final int controls=0x7f0a0019;
        public static final int crumbs=0x7f0a0008;
        public static final int details=0x7f0a000e;
        public static final int group_list_layout=0x7f0a0024;
        public static final int header=0x7f0a000a;
        public static final int header_image=0x7f0a001d;
        public static final int header_text=0x7f0a0017;
        public static final int indicator=0x7f0a001c;
        public static final int input=0x7f0a000f;
        public static final int key=0x7f0a0018;
        public static final int linear_layout=0x7f0a0025;
        public static final int logo=0x7f0a000c;
        public static final int loading_spinner=0x7f0a0005;
        public static final int mainview=0x7f0a0009;
        public static final int message=0x7f0a0012;
        public static final int navbar=0x7f0a001f;
        public static final int ok_button=0x7f0a0010;
        public static final int options=0x7f0a0016;
        public static final int password_edit=0x7f0a0021;
        public static final int password_view=0x7f0a0020;
        public static final int rightSideImage=0x7f0a001e;
        public static final int root=0x7f0a0006;
        public static final int settings_list=0x7f0a0003;
        public static final int title=0x7f0a0011;
        public static final int toggle=0x7f0a001b;
        public static final int value=0x7f0a001a;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int fade_out_long=0x7f040002;
        public static final int none=0x7f040003;
        public static final int push_left_in=0x7f040004;
        public static final int push_left_in_oa=0x7f040005;
        public static final int push_left_out=0x7f040006;
        public static final int push_left_out_oa=0x7f040007;
    }
    public static final class color {
        public static final int black=0x7f060001;
        public static final int dark_gray=0x7f060000;
        public static final int gradient_stroke=0x7f060002;
        public static final int gray=0x7f060003;
        public static final int light_gray=0x7f060004;
        public static final int moki_blue=0x7f060005;
        public static final int moki_blue_select=0x7f060006;
        public static final int transparent=0x7f060008;
        public static final int very_light_gray=0x7f060009;
        public static final int white=0x7f060007;
        public static final int light_blue=0x7f06000a;
        public static final int dark_blue=0x7f06000b;
    }
    public static final class layout {
        public static final int app_grid_item=0x7f030000;
        public static final int app_settings_fragment=0x7f030001;
        public static final int applications=0x7f030002;
        public static final int applications_list_item=0x7f030003;
        public static final int bread_crumbs_fragment=0x7f030004;
        public static final int details=0x7f030005;
        public static final int device_id_dialog_text_entry=0x7f030006;
        public static final int dialog=0x7f030007;
        public static final int group_list_cell=0x7f030008;
        public static final int kiosk_view=0x7f030009;
        public static final int main=0x7f03000a;
        public static final int main_portrait=0x7f03000b;
        public static final int managed_settings_list_item=0x7f03000c;
        public static final int options_list=0x7f03000d;
        public static final int options_list_item=0x7f03000e;
        public static final int options_list_item_small=0x7f03000f;
        public static final int password=0x7f030010;
        public static final int progress=0x7f030011;
        public static final int settings_holder_activity=0x7f030012;
        public static final int settings_view=0x7f030013;
        public static final int settings_view_portrait=0x7f030014;
    }
    public static final class string {
        public static final int app_name=0x7f080009;
        public static final int hello=0x7f08001e;
        public static final int mdm_service_name = 0x7f080029;
        public static final int loading = 0x7f080028;
        public static final int confirm_to_kiosk = 0x7f08004b;
        public static final int save = 0x7f08003a;

        public static final int add_title = 0x7f080000;
        public static final int support = 0x7f080001;
        public static final int add_message = 0x7f080002;
        public static final int invite = 0x7f080021;
        public static final int not_me = 0x7f08002a;
        public static final int admin_explanation = 0x7f080003;
        public static final int alert_dialog_ok = 0x7f080004;
        public static final int alert_dialog_cancel = 0x7f080005;
        public static final int alert_dialog_username = 0x7f080006;
        public static final int alert_dialog_password = 0x7f080007;
        public static final int app_description = 0x7f080008;
        public static final int auth_error = 0x7f080013;
        public static final int register = 0x7f080033;
        public static final int reg_info = 0x7f080036;
        public static final int done = 0x7f08001b;
        public static final int content = 0x7f080018;
        public static final int cancel = 0x7f080015;

        public static final int selection = 0x7f08003b;
        public static final int settings = 0x7f08003c;
        public static final int spinner_boot = 0x7f080040;
        public static final int shortcode = 0x7f080041;
        public static final int kiosk_mode = 0x7f080027;
        public static final int app_settings = 0x7f080047;

        public static final int invitation_title = 0x7f08001f;
        public static final int invitation_body = 0x7f080020;
        public static final int back = 0x7f080014;
        public static final int password = 0x7f08002d;
        public static final int invited_by = 0x7f080022;
        public static final int warning = 0x7f080045;
        public static final int not_user = 0x7f08002b;
        public static final int install = 0x7f080023;
        public static final int installed = 0x7f080024;
        public static final int uninstall = 0x7f080042;
        public static final int uninstalled = 0x7f080043;
        public static final int kiosk_apps = 0x7f080026;
        public static final int retrieving = 0x7f080039;
        public static final int registering = 0x7f080035;
        public static final int register_error = 0x7f080034;
        public static final int enrollment = 0x7f08002e;
        public static final int removing = 0x7f080038;
        public static final int downloading = 0x7f08001c;
        public static final int installing = 0x7f080025;
        public static final int uninstalling = 0x7f080044;
        public static final int empty_app_list = 0x7f08001d;
        public static final int store_application = 0x7f08003e;
        public static final int application = 0x7f080011;
        public static final int applications = 0x7f080012;
        public static final int remove = 0x7f080037;
        public static final int code_title = 0x7f080017;
        public static final int check = 0x7f080016;
        public static final int ok = 0x7f08002c;
        public static final int device_admin_label = 0x7f080019;
        public static final int device_admin_description = 0x7f08001a;
        public static final int app_version = 0x7f080010;
        public static final int profile_remove = 0x7f08002f;
        public static final int profile_remove_title = 0x7f080030;
        public static final int profile_remove_warning = 0x7f080031;
        public static final int profile_warning = 0x7f080032;

        public static final int title_activity_main = 0x7f080046;
        public static final int menu_settings = 0x7f080048;


        public static final int ssh_console = 0x7f08003d;
        public static final int store_empty_app_list = 0x7f08003f;
        public static final int exit_kiosk_title=0x7f08004c;
        public static final int exit_to_kiosk_confirmation_button=0x7f08004d;
        public static final int app_install_title = 0x7f08000a;
        public static final int app_install_warning = 0x7f08000b;
        public static final int app_install_confirm = 0x7f08000c;
        public static final int app_remove_title = 0x7f08000d;
        public static final int app_remove_warning = 0x7f08000e;
        public static final int app_remove_confirm = 0x7f08000f;
        public static final int sys_bar_label = 0x7f080049;
        public static final int sys_bar_desc = 0x7f08004a;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int myBackgroundStyle = 0x7f090001;
        public static final int NoOrangeListView = 0x7f090002;
    }
    public static final class styleable {
        public static final int[] CustomButton={
                0x1010095, 0x1010098, 0x1010119, 0x101014f,
                0x7f010000, 0x7f010001
        };
        public static final int CustomButton_android_src=2;
        public static final int CustomButton_android_text=3;
        public static final int CustomButton_android_textColor=1;
        public static final int CustomButton_android_textSize=0;
        public static final int CustomButton_containsIcon=4;
        public static final int CustomButton_isEndButton=5;
    }
    public static final class xml{
        public static final int device_admin = 0x7f050000;
    }
}
