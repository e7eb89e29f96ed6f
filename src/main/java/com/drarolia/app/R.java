package com.drarolia.app;

/** 与 aapt 生成的资源 ID 对齐，供 Java 侧与布局使用。 */
public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int sdy_media_notification = 2131427387;
        public static int sdy_media_notification_compact = 2131427388;
        public static int sdy_native_player_page = 2131427389;
        public static int sdy_native_random_host = 2131427390;
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int home_background = 2131034168;
        public static int ic_launcher_background = 2131034169;
        public static int sdy_native_player_bg = 2131034195;
        public static int sdy_native_player_cover_placeholder = 2131034196;
        public static int sdy_native_player_ink = 2131034197;
        public static int splash_background = 2131034202;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int sdy_btn_comment = 2131165372;
        public static int sdy_btn_download = 2131165373;
        public static int sdy_btn_fav = 2131165374;
        public static int sdy_btn_fav_off = 2131165375;
        public static int sdy_btn_like = 2131165376;
        public static int sdy_btn_like_on = 2131165377;
        public static int sdy_btn_loop = 2131165378;
        public static int sdy_btn_loop_keep = 2131165379;
        public static int sdy_btn_loop_list = 2131165380;
        public static int sdy_btn_loop_once = 2131165381;
        public static int sdy_btn_loop_one = 2131165382;
        public static int sdy_btn_lyric_next = 2131165383;
        public static int sdy_btn_lyric_prev = 2131165384;
        public static int sdy_btn_mode = 2131165385;
        public static int sdy_btn_next = 2131165386;
        public static int sdy_btn_pause = 2131165387;
        public static int sdy_btn_play = 2131165388;
        public static int sdy_btn_prev = 2131165389;
        public static int sdy_btn_py_off = 2131165390;
        public static int sdy_btn_py_on = 2131165391;
        public static int sdy_btn_queue = 2131165392;
        public static int sdy_btn_search = 2131165393;
        public static int sdy_btn_tingdan = 2131165394;
        public static int sdy_btn_yi_off = 2131165395;
        public static int sdy_btn_yi_on = 2131165396;
        public static int sdy_cloud_circle_fab = 2131165397;
        public static int sdy_cloud_sleep_off = 2131165398;
        public static int sdy_cloud_sleep_on = 2131165399;
        public static int sdy_comment_count_bg = 2131165400;
        public static int sdy_fog_detail_tick = 2131165401;
        public static int sdy_fog_preset_btn = 2131165402;
        public static int sdy_follow_exit_frame = 2131165403;
        public static int sdy_follow_exit_home = 2131165404;
        public static int sdy_ic_heart = 2131165405;
        public static int sdy_ic_heart_on = 2131165406;
        public static int sdy_seek_thumb = 2131165407;
        public static int sdy_seek_track = 2131165408;
        public static int sdy_splash_mark = 2131165409;
        public static int sdy_vec_clock = 2131165410;
        public static int sdy_vec_palette = 2131165411;
        public static int splash = 2131165412;
    }

    public static final class id {
        private id() {
        }

        public static int sdy_divine_anims = 2131230857;
        public static int sdy_divine_faded = 2131230858;
        public static int sdy_divine_wrap = 2131230859;
        public static int sdy_native_cloud_audio = 2131230860;
        public static int sdy_native_cloud_close = 2131230861;
        public static int sdy_native_cloud_effect = 2131230862;
        public static int sdy_native_cloud_lock = 2131230863;
        public static int sdy_native_cloud_mode = 2131230864;
        public static int sdy_native_cloud_my_read = 2131230865;
        public static int sdy_native_cloud_orient = 2131230866;
        public static int sdy_native_cloud_play = 2131230867;
        public static int sdy_native_cloud_plugin = 2131230868;
        public static int sdy_native_cloud_queue = 2131230869;
        public static int sdy_native_cloud_search = 2131230870;
        public static int sdy_native_cloud_sleep = 2131230871;
        public static int sdy_native_cloud_study = 2131230872;
        public static int sdy_native_follow_count = 2131230873;
        public static int sdy_native_follow_exit = 2131230874;
        public static int sdy_native_follow_exit_land = 2131230875;
        public static int sdy_native_follow_exit_long = 2131230876;
        public static int sdy_native_follow_read_hint = 2131230877;
        public static int sdy_native_follow_read_hint_land = 2131230878;
        public static int sdy_native_follow_read_hint_long = 2131230879;
        public static int sdy_native_gl_slot = 2131230880;
        public static int sdy_native_jiaohu_mode = 2131230881;
        public static int sdy_native_long_lock = 2131230882;
        public static int sdy_native_long_orient = 2131230883;
        public static int sdy_native_long_play = 2131230884;
        public static int sdy_native_no_srt_hint = 2131230885;
        public static int sdy_native_player_actions = 2131230886;
        public static int sdy_native_player_artist = 2131230887;
        public static int sdy_native_player_audio = 2131230888;
        public static int sdy_native_player_bg = 2131230889;
        public static int sdy_native_player_close = 2131230890;
        public static int sdy_native_player_column = 2131230891;
        public static int sdy_native_player_comment = 2131230892;
        public static int sdy_native_player_comment_count = 2131230893;
        public static int sdy_native_player_comment_wrap = 2131230894;
        public static int sdy_native_player_cover = 2131230895;
        public static int sdy_native_player_download = 2131230896;
        public static int sdy_native_player_duration = 2131230897;
        public static int sdy_native_player_effect = 2131230898;
        public static int sdy_native_player_fav = 2131230899;
        public static int sdy_native_player_fav_n = 2131230900;
        public static int sdy_native_player_fav_wrap = 2131230901;
        public static int sdy_native_player_like = 2131230902;
        public static int sdy_native_player_like_n = 2131230903;
        public static int sdy_native_player_like_wrap = 2131230904;
        public static int sdy_native_player_lock = 2131230905;
        public static int sdy_native_player_loop = 2131230906;
        public static int sdy_native_player_lyric_chrome = 2131230907;
        public static int sdy_native_player_lyric_next = 2131230908;
        public static int sdy_native_player_lyric_prev = 2131230909;
        public static int sdy_native_player_lyrics = 2131230910;
        public static int sdy_native_player_lyrics_scroll = 2131230911;
        public static int sdy_native_player_mode_btn = 2131230912;
        public static int sdy_native_player_next = 2131230913;
        public static int sdy_native_player_orient = 2131230914;
        public static int sdy_native_player_pinyin = 2131230915;
        public static int sdy_native_player_play = 2131230916;
        public static int sdy_native_player_prev = 2131230917;
        public static int sdy_native_player_progress_row = 2131230918;
        public static int sdy_native_player_queue_btn = 2131230919;
        public static int sdy_native_player_root = 2131230920;
        public static int sdy_native_player_scrim = 2131230921;
        public static int sdy_native_player_seek = 2131230922;
        public static int sdy_native_player_share = 2131230923;
        public static int sdy_native_player_sleep = 2131230924;
        public static int sdy_native_player_time = 2131230925;
        public static int sdy_native_player_tingdan = 2131230926;
        public static int sdy_native_player_title = 2131230927;
        public static int sdy_native_player_top = 2131230928;
        public static int sdy_native_player_translation = 2131230929;
        public static int sdy_native_player_transport = 2131230930;
        public static int sdy_native_py_bar = 2131230931;
        public static int sdy_native_random_acts = 2131230932;
        public static int sdy_native_random_artist = 2131230933;
        public static int sdy_native_random_close = 2131230934;
        public static int sdy_native_random_cue = 2131230935;
        public static int sdy_native_random_disc = 2131230936;
        public static int sdy_native_random_duration = 2131230937;
        public static int sdy_native_random_fav = 2131230938;
        public static int sdy_native_random_fav_n = 2131230939;
        public static int sdy_native_random_host = 2131230940;
        public static int sdy_native_random_label = 2131230941;
        public static int sdy_native_random_like = 2131230942;
        public static int sdy_native_random_like_n = 2131230943;
        public static int sdy_native_random_next = 2131230944;
        public static int sdy_native_random_pick = 2131230945;
        public static int sdy_native_random_play = 2131230946;
        public static int sdy_native_random_prev = 2131230947;
        public static int sdy_native_random_progress = 2131230948;
        public static int sdy_native_random_ring = 2131230949;
        public static int sdy_native_random_seek = 2131230950;
        public static int sdy_native_random_sleep = 2131230951;
        public static int sdy_native_random_time = 2131230952;
        public static int sdy_native_random_title = 2131230953;
        public static int sdy_native_random_transport = 2131230954;
        public static int sdy_native_random_vinyl = 2131230955;
        public static int sdy_native_transport_queue = 2131230956;
        public static int sdy_notif_cover = 2131230957;
        public static int sdy_notif_duration = 2131230958;
        public static int sdy_notif_elapsed = 2131230959;
        public static int sdy_notif_fav = 2131230960;
        public static int sdy_notif_next = 2131230961;
        public static int sdy_notif_play = 2131230962;
        public static int sdy_notif_prev = 2131230963;
        public static int sdy_notif_progress = 2131230964;
        public static int sdy_notif_seek_0 = 2131230965;
        public static int sdy_notif_seek_1 = 2131230966;
        public static int sdy_notif_seek_2 = 2131230967;
        public static int sdy_notif_seek_3 = 2131230968;
        public static int sdy_notif_seek_4 = 2131230969;
        public static int sdy_notif_seek_5 = 2131230970;
        public static int sdy_notif_seek_6 = 2131230971;
        public static int sdy_notif_seek_7 = 2131230972;
        public static int sdy_notif_seek_8 = 2131230973;
        public static int sdy_notif_seek_9 = 2131230974;
        public static int sdy_notif_subtitle = 2131230975;
        public static int sdy_notif_title = 2131230976;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558471;
        public static int sdy_apk_allow_unknown = 2131558472;
        public static int sdy_apk_download_notif = 2131558473;
        public static int sdy_local_app_url = 2131558474;
        public static int sdy_native_follow_exit = 2131558475;
        public static int sdy_native_follow_exit_aloud = 2131558476;
        public static int sdy_native_player_audio = 2131558477;
        public static int sdy_native_player_close = 2131558478;
        public static int sdy_native_player_comment = 2131558479;
        public static int sdy_native_player_download = 2131558480;
        public static int sdy_native_player_downloaded = 2131558481;
        public static int sdy_native_player_effect = 2131558482;
        public static int sdy_native_player_fav = 2131558483;
        public static int sdy_native_player_faved = 2131558484;
        public static int sdy_native_player_like = 2131558485;
        public static int sdy_native_player_lock = 2131558486;
        public static int sdy_native_player_loop = 2131558487;
        public static int sdy_native_player_lyric_next = 2131558488;
        public static int sdy_native_player_lyric_prev = 2131558489;
        public static int sdy_native_player_mode = 2131558490;
        public static int sdy_native_player_my_read = 2131558491;
        public static int sdy_native_player_orient = 2131558492;
        public static int sdy_native_player_pinyin = 2131558493;
        public static int sdy_native_player_plugin = 2131558494;
        public static int sdy_native_player_queue = 2131558495;
        public static int sdy_native_player_search = 2131558496;
        public static int sdy_native_player_share = 2131558497;
        public static int sdy_native_player_share_copy = 2131558498;
        public static int sdy_native_player_share_wechat = 2131558499;
        public static int sdy_native_player_sleep = 2131558500;
        public static int sdy_native_player_sleep_off = 2131558501;
        public static int sdy_native_player_study = 2131558502;
        public static int sdy_native_player_tingdan = 2131558503;
        public static int sdy_native_player_translation = 2131558504;
        public static int sdy_native_player_unlock = 2131558505;
        public static int sdy_notif_favorite = 2131558506;
        public static int sdy_notif_next = 2131558507;
        public static int sdy_notif_pause = 2131558508;
        public static int sdy_notif_play = 2131558509;
        public static int sdy_notif_prev = 2131558510;
        public static int sdy_perm_mic = 2131558511;
        public static int sdy_playback_channel = 2131558512;
        public static int sdy_playback_notif = 2131558513;
        public static int sdy_playback_paused = 2131558514;
        public static int sdy_remote_url = 2131558515;
        public static int title_activity_main = 2131558518;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }
}
