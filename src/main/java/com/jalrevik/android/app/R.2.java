package com.jalrevik.android.app;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int black=0x7f050000;

        public static final int white=0x7f050001;
        public static final int translucent=0x7f050002;


        public static final int start_blue=0x7f050003;
        public static final int finish_blue=0x7f050004;

        public static final int panel_bg=0x7f050005;
        public static final int controls_bg=0x7f050006;

        public static final int test_blue=0x7f050007;
        public static final int test_pink=0x7f050008;
    }

    public static final class drawable {
        public static final int dialog_alert_icon=0x7f020000;

        public static final int dialog_info_icon=0x7f020001;

        public static final int divider=0x7f020002;

        public static final int header=0x7f020003;
        public static final int header_jalrevik=0x7f020004;


        public static final int home_player_off=0x7f020005;
        public static final int home_player_on=0x7f020006;
        public static final int home_select_content_off=0x7f020007;
        public static final int home_select_content_on=0x7f020008;
        public static final int home_source_off=0x7f020009;
        public static final int home_source_on=0x7f02000a;


        public static final int icon_android_media_player=0x7f02000b;
        public static final int icon_audio_file=0x7f02000c;
        public static final int icon_blank_regular=0x7f02000d;
        public static final int icon_blank_small=0x7f02000e;

        public static final int icon_blank_xsmall=0x7f02000f;
        public static final int icon_blank_xxsmall=0x7f020010;
        public static final int icon_connection=0x7f020011;
        public static final int icon_controls_ff=0x7f020012;
        public static final int icon_controls_next=0x7f020013;
        public static final int icon_controls_pause=0x7f020014;
        public static final int icon_controls_play=0x7f020015;
        public static final int icon_controls_previous=0x7f020016;
        public static final int icon_controls_rew=0x7f020017;
        public static final int icon_controls_stop=0x7f020018;
        public static final int icon_default_thumbnail=0x7f020019;
        public static final int icon_fig1=0x7f02001a;
        public static final int icon_fig2=0x7f02001b;
        public static final int icon_fig3=0x7f02001c;
        public static final int icon_friend=0x7f02001d;
        public static final int icon_image_file=0x7f02001e;
        public static final int icon_info=0x7f02001f;
        public static final int icon_media_folder=0x7f020020;
        public static final int icon_next=0x7f020021;
        public static final int icon_place=0x7f020022;
        public static final int icon_player=0x7f020023;

        public static final int icon_player_unlisted=0x7f020024;
        public static final int icon_shifted_source=0x7f020025;
        public static final int icon_jalrevik_notification=0x7f020026;
        public static final int icon_source=0x7f020027;
        public static final int icon_video_file=0x7f020028;
        public static final int launcher=0x7f020029;
        public static final int left_to_right_gradient=0x7f02002a;
        public static final int menu_close=0x7f02002b;
        public static final int menu_connections=0x7f02002c;

        public static final int menu_history=0x7f02002d;
        public static final int menu_home=0x7f02002e;
        public static final int menu_info=0x7f02002f;
        public static final int menu_preferences=0x7f020030;
        public static final int menu_refresh=0x7f020031;
        public static final int menu_search=0x7f020032;
        public static final int splash_screen=0x7f020033;
        public static final int tab_background_off=0x7f020034;
        public static final int tab_background_on=0x7f020035;
        public static final int tab_channels=0x7f020036;
        public static final int tab_channels_off=0x7f020037;
        public static final int tab_channels_on=0x7f020038;
        public static final int tab_elsewhere=0x7f020039;
        public static final int tab_elsewhere_off=0x7f02003a;
        public static final int tab_elsewhere_on=0x7f02003b;
        public static final int tab_here=0x7f02003c;
        public static final int tab_here_off=0x7f02003d;
        public static final int tab_here_on=0x7f02003e;
        public static final int tab_plugins=0x7f02003f;
        public static final int tab_plugins_off=0x7f020040;
        public static final int tab_plugins_on=0x7f020041;
        public static final int terms_of_service=0x7f020042;
        public static final int top_to_bottom_gradient=0x7f020043;
        public static final int white_border=0x7f020044;
    }

    public static final class id {
        public static final int about_logo=0x7f080000;
        public static final int about_webview=0x7f080001;

        public static final int channel_configuration_button=0x7f080004;
        public static final int channel_configuration_logo=0x7f080002;
        public static final int channel_configuration_webview=0x7f080003;
        public static final int channel_row_desc=0x7f080008;
        public static final int channel_row_icon=0x7f080006;

        public static final int channel_row_name=0x7f080007;
        public static final int channel_row_root=0x7f080005;
        public static final int channel_row_selected_checkbox=0x7f080009;
        public static final int channel_row_selected_text=0x7f08000a;
        public static final int connection_row_checkbox=0x7f08000e;

        public static final int connection_row_root=0x7f08000b;
        public static final int connection_row_source_device_name=0x7f08000c;

        public static final int connection_row_target_domain_name=0x7f08000d;
        public static final int connections_logo=0x7f08000f;
        public static final int content=0x7f080048;
        public static final int context_provider_row_image=0x7f080013;
        public static final int context_provider_row_name=0x7f080014;

        public static final int context_provider_row_root=0x7f080012;
        public static final int device_row_image=0x7f080016;
        public static final int device_row_name=0x7f080017;

        public static final int device_row_root=0x7f080015;
        public static final int exp_device_child_row_image=0x7f080018;
        public static final int exp_device_child_row_title=0x7f080019;

        public static final int exp_domain_child_row_image=0x7f08001a;
        public static final int exp_domain_child_row_status=0x7f08001c;
        public static final int exp_domain_child_row_title=0x7f08001b;
        public static final int exp_domain_group_row_image=0x7f08001d;
        public static final int exp_domain_group_row_status=0x7f08001f;
        public static final int exp_domain_group_row_title=0x7f08001e;
        public static final int exp_user_group_row_image=0x7f080020;
        public static final int exp_user_group_row_title=0x7f080021;
        public static final int handle=0x7f080047;
        public static final int home_main=0x7f080027;
        public static final int home_main_row_desc=0x7f08002b;
        public static final int home_main_row_digit_image=0x7f080029;
        public static final int home_main_row_main_image=0x7f08002c;
        public static final int home_main_row_main_text=0x7f08002e;
        public static final int home_main_row_main_text_layout=0x7f08002d;
        public static final int home_main_row_right_image=0x7f08002f;
        public static final int home_main_row_root=0x7f080028;
        public static final int home_main_row_title=0x7f08002a;
        public static final int home_splash=0x7f080023;
        public static final int home_switcher=0x7f080022;
        public static final int login_cancelButton=0x7f080034;
        public static final int login_loginButton=0x7f080033;
        public static final int login_password_editText=0x7f080032;
        public static final int login_registerButton=0x7f080030;
        public static final int login_username_editText=0x7f080031;
        public static final int main_splash_conn_id=0x7f080026;
        public static final int main_splash_conn_status=0x7f080025;
        public static final int main_splash_progress_bar=0x7f080024;
        public static final int marketing_optin=0x7f08005b;
        public static final int media_browser_header=0x7f080011;
        public static final int media_browser_logo=0x7f080010;
        public static final int media_details_label1=0x7f08003b;
        public static final int media_details_label2=0x7f08003e;
        public static final int media_details_label3=0x7f080041;
        public static final int media_details_label4=0x7f080044;
        public static final int media_details_root=0x7f080038;
        public static final int media_details_row1=0x7f08003a;
        public static final int media_details_row2=0x7f08003d;
        public static final int media_details_row3=0x7f080040;
        public static final int media_details_row4=0x7f080043;
        public static final int media_details_thumbnail=0x7f080039;
        public static final int media_details_value1=0x7f08003c;
        public static final int media_details_value2=0x7f08003f;
        public static final int media_details_value3=0x7f080042;
        public static final int media_details_value4=0x7f080045;
        public static final int media_player_controls_current=0x7f08004f;
        public static final int media_player_controls_duration=0x7f080051;

        public static final int media_player_controls_ffwd=0x7f08004d;
        public static final int media_player_controls_group=0x7f080049;
        public static final int media_player_controls_next=0x7f08004e;
        public static final int media_player_controls_play=0x7f08004c;
        public static final int media_player_controls_prev=0x7f08004a;
        public static final int media_player_controls_progress=0x7f080050;
        public static final int media_player_controls_rew=0x7f08004b;
        public static final int media_player_controls_root=0x7f080052;
        public static final int media_player_details_group=0x7f080054;
        public static final int media_player_details_root=0x7f080053;

        public static final int media_player_drawer=0x7f080046;
        public static final int media_player_frame=0x7f080035;
        public static final int media_player_logo=0x7f080037;
        public static final int media_player_root=0x7f080036;
        public static final int play_indirect_device_ins_webview=0x7f080055;
        public static final int register_cancelButton=0x7f08005d;
        public static final int register_emailAddress_editText=0x7f080057;

        public static final int register_password_editText=0x7f080059;
        public static final int register_password_repeat_editText=0x7f08005a;
        public static final int register_registerButton=0x7f08005c;
        public static final int register_text1=0x7f080056;
        public static final int register_username_editText=0x7f080058;
        public static final int search_input_edittext=0x7f080060;
        public static final int search_input_edittext_label=0x7f08005f;
        public static final int search_input_radiobutton_local=0x7f080063;
        public static final int search_input_radiobutton_mediasource=0x7f080062;
        public static final int search_input_radiogroup=0x7f080061;

        public static final int search_input_root=0x7f08005e;
        public static final int selector_channels_dest_info=0x7f080065;
        public static final int selector_channels_dest_switcher=0x7f080064;
        public static final int selector_channels_dest_webview=0x7f080066;
        public static final int selector_channels_source_header_text=0x7f080068;
        public static final int selector_channels_source_info=0x7f080069;
        public static final int selector_channels_source_switcher=0x7f080067;
        public static final int selector_channels_source_webview=0x7f08006a;
        public static final int selector_elsewhere_dest_info=0x7f08006c;
        public static final int selector_elsewhere_dest_switcher=0x7f08006b;
        public static final int selector_elsewhere_dest_webview=0x7f08006d;
        public static final int selector_elsewhere_source_info=0x7f08006f;
        public static final int selector_elsewhere_source_switcher=0x7f08006e;
        public static final int selector_elsewhere_source_webview=0x7f080070;
        public static final int selector_here_dest_info=0x7f080072;
        public static final int selector_here_dest_switcher=0x7f080071;
        public static final int selector_here_dest_webview=0x7f080073;
        public static final int selector_here_source_info=0x7f080075;
        public static final int selector_here_source_switcher=0x7f080074;
        public static final int selector_here_source_webview=0x7f080076;

        public static final int selector_tab_logo=0x7f080077;
        public static final int share_dest_logo=0x7f080078;
        public static final int upnp_object_row_image=0x7f08007a;
        public static final int upnp_object_row_root=0x7f080079;
        public static final int upnp_object_row_title=0x7f08007b;

        public static final int upnp_object_view_image=0x7f08007c;
    }

    public static final class layout {
        public static final int about=0x7f030000;
        public static final int channel_configuration=0x7f030001;
        public static final int channel_row=0x7f030002;

        public static final int connection_row=0x7f030003;
        public static final int connections=0x7f030004;
        public static final int context_provider_browser=0x7f030005;
        public static final int context_provider_row=0x7f030006;
        public static final int device_row=0x7f030007;
        public static final int exp_device_child_row=0x7f030008;

        public static final int exp_domain_child_row=0x7f030009;
        public static final int exp_domain_group_row=0x7f03000a;
        public static final int exp_user_group_row=0x7f03000b;
        public static final int home=0x7f03000c;

        public static final int home_main_row=0x7f03000d;
        public static final int login=0x7f03000e;

        public static final int media_browser=0x7f03000f;
        public static final int media_player=0x7f030010;
        public static final int media_player_controls=0x7f030011;
        public static final int media_player_controls_panel=0x7f030012;
        public static final int media_player_details_panel=0x7f030013;
        public static final int play_indirect_device_ins=0x7f030014;

        public static final int register=0x7f030015;
        public static final int search_input_dialog=0x7f030016;
        public static final int selector_channels_dest=0x7f030017;
        public static final int selector_channels_source=0x7f030018;
        public static final int selector_elsewhere_dest=0x7f030019;
        public static final int selector_elsewhere_source=0x7f03001a;

        public static final int selector_here_dest=0x7f03001b;
        public static final int selector_here_source=0x7f03001c;
        public static final int selector_tab=0x7f03001d;
        public static final int share_dest=0x7f03001e;
        public static final int upnp_object_row=0x7f03001f;
    }

    public static final class string {
        public static final int about_menu_item=0x7f060036;

        public static final int agree_button=0x7f060018;
        public static final int app_expired_dialog_text=0x7f060003;

        public static final int browse_context_menu_item=0x7f060038;

        public static final int browse_media_header_text=0x7f06009d;
        public static final int browsing_source_dialog_text=0x7f06009f;

        public static final int browsing_source_error_dialog_text=0x7f0600a0;
        public static final int cancel_button=0x7f06000f;
        public static final int channel_configuration_error_dialog_text=0x7f06008f;

        public static final int channel_configuration_url_loading_dialog_text=0x7f060095;

        public static final int channel_configuration_url_loading_error_dialog_text=0x7f060096;
        public static final int channel_installed_toast_text=0x7f060094;

        public static final int close_button=0x7f060012;
        public static final int connection_established_dialog_text=0x7f06000a;
        public static final int connection_reestablished_dialog_text=0x7f06000b;

        public static final int connections_getting_connections_dialog_text=0x7f060098;

        public static final int connections_getting_connections_error_dialog_text=0x7f060099;
        public static final int connections_header_text=0x7f060097;
        public static final int connections_menu_item=0x7f060031;

        public static final int connections_removing_connection_dialog_text=0x7f06009a;

        public static final int connections_removing_connection_error_dialog_text=0x7f06009b;
        public static final int connections_removing_connection_success_toast=0x7f06009c;

        public static final int decline_button=0x7f060019;
        public static final int default_alert_dialog_title=0x7f060000;
        public static final int default_info_dialog_title=0x7f060001;
        public static final int default_no_channels=0x7f06001f;

        public static final int default_no_connections=0x7f060022;
        public static final int default_no_media=0x7f060021;
        public static final int default_no_places=0x7f060020;
        public static final int default_no_media_renderers=0x7f06001e;
        public static final int default_no_media_sources=0x7f06001d;
        public static final int default_no_rows=0x7f06001c;
        public static final int different_connection_established_dialog_text=0x7f06000c;
        public static final int different_connection_exit_app_dialog_text=0x7f06000d;
        public static final int emailAddress_hint=0x7f060062;
        public static final int emailAddress_label=0x7f060061;
        public static final int enable_wifi_dialog_text=0x7f060008;

        public static final int end_user_agreement_decline_toast_text=0x7f060006;
        public static final int end_user_agreement_dialog_title=0x7f060005;
        public static final int exit_button=0x7f060013;
        public static final int exit_menu_item=0x7f060037;
        public static final int external_storage_missing_dialog_text=0x7f060004;
        public static final int fatal_error_dialog_text=0x7f060002;
        public static final int fetch_dest_channels_dialog_text=0x7f06008b;
        public static final int fetch_dest_channels_error_dialog_text=0x7f06008c;
        public static final int fetch_local_media_players_dialog_text=0x7f06007f;
        public static final int fetch_local_media_players_error_dialog_text=0x7f060080;
        public static final int fetch_local_media_sources_dialog_text=0x7f06007d;
        public static final int fetch_local_media_sources_error_dialog_text=0x7f06007e;
        public static final int fetch_remote_source_places_dialog_text=0x7f060083;
        public static final int fetch_remote_source_places_error_dialog_text=0x7f060084;
        public static final int fetch_remote_target_places_dialog_text=0x7f060085;
        public static final int fetch_remote_target_places_error_dialog_text=0x7f060086;
        public static final int fetch_source_channels_dialog_text=0x7f060088;
        public static final int fetch_source_channels_error_dialog_text=0x7f060089;
        public static final int finish_and_install_button=0x7f060015;
        public static final int finish_button=0x7f060014;
        public static final int first_use_accept=0x7f0600d9;
        public static final int first_use_close=0x7f0600d8;
        public static final int first_use_review=0x7f0600da;
        public static final int history_menu_item=0x7f060035;
        public static final int home_main_content_desc=0x7f060053;
        public static final int home_main_content_text1=0x7f060054;
        public static final int home_main_content_title=0x7f060052;
        public static final int home_main_dest_desc=0x7f060051;
        public static final int home_main_dest_title=0x7f060050;
        public static final int home_main_share_media_error_dialog_text=0x7f06005a;
        public static final int home_main_shifting_dialog_text=0x7f060056;
        public static final int home_main_shifting_error_dialog_text=0x7f060057;
        public static final int home_main_shifting_success_toast=0x7f060058;
        public static final int home_main_shifting_waiting_device_dialog_text=0x7f060059;
        public static final int home_main_source_desc=0x7f06004f;
        public static final int home_main_source_title=0x7f06004e;
        public static final int home_main_waiting_for_device_text=0x7f060055;

        public static final int home_menu_item=0x7f060030;
        public static final int install_channel_dialog_text=0x7f060090;
        public static final int install_channel_error_dialog_text=0x7f060091;
        public static final int invalid_contains_illegal_chars=0x7f06006d;
        public static final int invalid_contains_whitespace=0x7f06006c;
        public static final int invalid_email_address_format=0x7f060072;
        public static final int invalid_password_different=0x7f060071;
        public static final int invalid_password_matches_username=0x7f060070;
        public static final int invalid_too_long=0x7f06006f;
        public static final int invalid_too_short=0x7f06006e;
        public static final int login_button=0x7f060016;
        public static final int login_dialog_text=0x7f060065;
        public static final int login_error_dialog_text=0x7f060066;
        public static final int login_text1=0x7f060063;
        public static final int login_text2=0x7f060064;
        public static final int media_item_album_label=0x7f06002d;
        public static final int media_item_artist_label=0x7f06002c;
        public static final int media_item_date_label=0x7f06002e;
        public static final int media_item_genre_label=0x7f06002f;
        public static final int media_item_title_label=0x7f06002b;
        public static final int media_player_buffering_dialog_text=0x7f0600b3;
        public static final int media_player_buffering_error_dialog_text=0x7f0600b4;

        public static final int media_player_error_dialog_text=0x7f0600ab;
        public static final int media_player_error_getting_matching_media_dialog_text=0x7f0600ac;
        public static final int media_player_initialising_remote_control_dialog_text=0x7f0600b5;
        public static final int media_player_initialising_remote_control_error_dialog_text=0x7f0600b6;
        public static final int media_player_launcher_launching_player_dialog_text=0x7f0600aa;
        public static final int media_player_media_not_compatible_error_dialog_text=0x7f0600ad;
        public static final int media_player_media_not_compatible_toast_text=0x7f0600ae;
        public static final int media_player_no_compatible_media_player_for_intent_toast_text=0x7f0600af;
        public static final int media_player_no_media_items_to_play_dialog_text=0x7f0600b2;
        public static final int media_player_no_playsession_error_dialog_text=0x7f0600b7;
        public static final int media_player_pausing_media_dialog_text=0x7f0600be;
        public static final int media_player_pausing_media_error_dialog_text=0x7f0600bf;
        public static final int media_player_playing_media_dialog_text=0x7f0600ba;
        public static final int media_player_playing_media_error_dialog_text=0x7f0600bb;
        public static final int media_player_rc_invalid_media_type_error_dialog_text=0x7f0600b1;
        public static final int media_player_rc_media_not_compatible_toast_text=0x7f0600b0;
        public static final int media_player_remote_control_volume_text=0x7f0600c0;
        public static final int media_player_stopping_media_dialog_text=0x7f0600bc;
        public static final int media_player_stopping_media_error_dialog_text=0x7f0600bd;

        public static final int media_player_stopping_remote_control_dialog_text=0x7f0600b8;
        public static final int media_player_stopping_remote_control_error_dialog_text=0x7f0600b9;
        public static final int no_button=0x7f060011;

        public static final int ok_button=0x7f06000e;
        public static final int password_hint=0x7f06005e;
        public static final int password_label=0x7f06005d;

        public static final int password_repeat_hint=0x7f060060;
        public static final int password_repeat_label=0x7f06005f;
        public static final int places=0x7f06002a;
        public static final int play_context_menu_item=0x7f060039;
        public static final int refresh_menu_item=0x7f060032;
        public static final int register_button=0x7f060017;
        public static final int register_confirmation_dialog_text=0x7f060069;
        public static final int register_dialog_text=0x7f060068;
        public static final int register_error_dialog_text=0x7f06006a;
        public static final int register_marketing_opt_in=0x7f06006b;
        public static final int register_text1=0x7f060067;
        public static final int search_input_dialog_title_text=0x7f0600a1;
        public static final int search_input_edittext_hint_text=0x7f0600a3;
        public static final int search_input_edittext_label=0x7f0600a2;
        public static final int search_input_invalid_dialog_text=0x7f0600a6;
        public static final int search_input_radiobutton_local_label=0x7f0600a5;
        public static final int search_input_radiobutton_mediasource_label=0x7f0600a4;
        public static final int search_media_header_text=0x7f06009e;
        public static final int search_menu_item=0x7f060033;
        public static final int search_no_results_dialog_text=0x7f0600a7;
        public static final int searching_source_dialog_text=0x7f0600a8;
        public static final int searching_source_error_dialog_text=0x7f0600a9;
        public static final int select_context_menu_item=0x7f06003a;
        public static final int selector_channels_channel_not_selected_text=0x7f06008e;
        public static final int selector_channels_channel_selected_text=0x7f06008d;
        public static final int selector_channels_dest_header_text=0x7f06008a;
        public static final int selector_channels_source_header_text=0x7f060087;
        public static final int selector_elsewhere_dest_header_text=0x7f060082;
        public static final int selector_elsewhere_source_header_text=0x7f060081;
        public static final int selector_here_dest_android_media_player_text=0x7f06007b;
        public static final int selector_here_dest_header_text=0x7f06007a;
        public static final int selector_here_dest_indirect_device_text=0x7f06007c;

        public static final int selector_here_source_header_text=0x7f060079;
        public static final int selector_tab_channels_dest_text=0x7f060078;
        public static final int selector_tab_channels_source_text=0x7f060075;
        public static final int selector_tab_elsewhere_dest_text=0x7f060077;

        public static final int selector_tab_elsewhere_source_text=0x7f060074;
        public static final int selector_tab_here_dest_text=0x7f060076;
        public static final int selector_tab_here_source_text=0x7f060073;
        public static final int settings_menu_item=0x7f060034;
        public static final int settings_mobile_network_support=0x7f060042;

        public static final int settings_mobile_network_support_summary=0x7f060043;
        public static final int settings_search_results_limited_summary=0x7f06003f;
        public static final int settings_search_results_limited_title=0x7f06003e;
        public static final int settings_show_remote_player_volume_summary=0x7f060041;
        public static final int settings_show_remote_player_volume_title=0x7f060040;
        public static final int settings_stop_network_roaming_summary=0x7f06003d;
        public static final int settings_stop_network_roaming_title=0x7f06003c;
        public static final int share_dest_header_text=0x7f0600c1;
        public static final int share_media_dialog_text=0x7f0600c2;
        public static final int share_media_error_dialog_text=0x7f0600c3;
        public static final int jalrevik_privacy_url=0x7f060026;
        public static final int jalrevik_privacy_url_desc=0x7f060025;
        public static final int jalrevik_settings_button=0x7f06001a;
        public static final int jalrevik_url=0x7f060024;

        public static final int jalrevik_url_desc=0x7f060023;
        public static final int splash_connection_established_text=0x7f06004a;
        public static final int splash_connection_reestablished_text=0x7f06004b;
        public static final int splash_different_connection_established_text=0x7f06004c;

        public static final int splash_service_start_failed_dialog_text=0x7f060045;
        public static final int splash_service_stop_failed_dialog_text=0x7f060047;
        public static final int splash_starting_service_dialog_text=0x7f060044;
        public static final int splash_stopping_service_dialog_text=0x7f060046;

        public static final int splash_waiting_for_connection_text=0x7f060049;
        public static final int splash_waiting_for_wifi_connection_text=0x7f060048;
        public static final int splash_wifi_disabled_text=0x7f06004d;
        public static final int status=0x7f060027;
        public static final int status_offline=0x7f060029;
        public static final int status_online=0x7f060028;
        public static final int uninstall_channel_dialog_text=0x7f060092;

        public static final int uninstall_channel_error_dialog_text=0x7f060093;
        public static final int unshift_context_menu_item=0x7f06003b;
        public static final int username_hint=0x7f06005c;
        public static final int username_label=0x7f06005b;
        public static final int waiting_for_connection_dialog_text=0x7f060009;

        public static final int waiting_wifi_dialog_text=0x7f060007;

        public static final int wifi_settings_button=0x7f06001b;
        public static final int yes_button=0x7f060010;

        public static final int JalrevikService_400=0x7f0600c4;

        public static final int JalrevikService_401=0x7f0600c5;
        public static final int JalrevikService_402=0x7f0600c6;
        public static final int JalrevikService_404=0x7f0600c7;
        public static final int JalrevikService_700=0x7f0600c8;
        public static final int JalrevikService_701=0x7f0600c9;
        public static final int JalrevikService_703=0x7f0600ca;
        public static final int JalrevikService_shifting_bundle_unavailable=0x7f0600d7;
        public static final int JalrevikService_shifting_error_prefix=0x7f0600d6;
        public static final int JalrevikService_406=0x7f0600cb;
        public static final int JalrevikService_407=0x7f0600cc;
        public static final int JalrevikService_763=0x7f0600d5;

        public static final int JalrevikService_762=0x7f0600d4;

        public static final int JalrevikService_408=0x7f0600cd;
        public static final int JalrevikService_702=0x7f0600ce;
        public static final int JalrevikService_704=0x7f0600cf;
        public static final int JalrevikService_705=0x7f0600d0;

        public static final int JalrevikService_706=0x7f0600d1;
        public static final int JalrevikService_708=0x7f0600d2;
        public static final int JalrevikService_709=0x7f0600d3;
    }

    public static final class style {

        public static final int JalrevikTabWidget=0x7f070000;
        public static final int Theme_Jalrevik=0x7f070001;

    }

    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
