package com.solvifen.app;

public final class R {
    private R() {}

    public static final class color {
        public static int cat_count_colors = 2131099691;
        public static int cat_text_colors = 2131099692;
        public static int pill_text_refresh = 2131099725;

        private color() {}
    }

    public static final class drawable {
        public static int bg_about_row = 2131230799;
        public static int bg_app = 2131230800;
        public static int bg_brand_mark = 2131230801;
        public static int bg_btn_ghost = 2131230802;
        public static int bg_btn_ghost_green = 2131230803;
        public static int bg_btn_gold = 2131230804;
        public static int bg_btn_gold_header = 2131230805;
        public static int bg_cat = 2131230806;
        public static int bg_cat_count = 2131230807;
        public static int bg_chip = 2131230808;
        public static int bg_chip_active = 2131230809;
        public static int bg_clock = 2131230810;
        public static int bg_dialog = 2131230811;
        public static int bg_dot_live = 2131230812;
        public static int bg_dot_red = 2131230813;
        public static int bg_event = 2131230814;
        public static int bg_infobar = 2131230815;
        public static int bg_infothumb = 2131230816;
        public static int bg_input = 2131230817;
        public static int bg_linkcount = 2131230818;
        public static int bg_live = 2131230819;
        public static int bg_menu_row = 2131230820;
        public static int bg_notice = 2131230821;
        public static int bg_num_chip = 2131230822;
        public static int bg_pill_btn = 2131230823;
        public static int bg_pill_dark = 2131230824;
        public static int bg_playtag = 2131230825;
        public static int bg_prow = 2131230826;
        public static int bg_prow_white = 2131230827;
        public static int bg_quality = 2131230828;
        public static int bg_quality_green = 2131230829;
        public static int bg_quality_row = 2131230830;
        public static int bg_row = 2131230831;
        public static int bg_row_white = 2131230832;
        public static int bg_search = 2131230833;
        public static int bg_setting_icon = 2131230834;
        public static int bg_setting_row = 2131230835;
        public static int bg_splash = 2131230836;
        public static int bg_splash_bar_fill = 2131230837;
        public static int bg_splash_bar_track = 2131230838;
        public static int bg_stream_chip = 2131230839;
        public static int bg_tile = 2131230840;
        public static int bg_version = 2131230841;
        public static int bg_zap_footer = 2131230842;
        public static int bg_zap_link = 2131230843;
        public static int brand_logo = 2131230844;
        public static int ic_banner = 2131230934;
        public static int ic_launcher = 2131230941;
        public static int ic_menu_hide = 2131230942;
        public static int ic_menu_play = 2131230943;
        public static int ic_menu_sort = 2131230944;
        public static int ic_menu_star = 2131230945;
        public static int ic_search = 2131230946;
        public static int ic_set_about = 2131230947;
        public static int ic_set_hidden = 2131230948;
        public static int ic_set_playlist = 2131230949;
        public static int ic_set_refresh = 2131230950;
        public static int ic_set_telegram = 2131230951;
        public static int ic_set_update = 2131230952;

        private drawable() {}
    }

    public static final class id {
        public static int adHomeBanner = 2131361851;
        public static int adPortrait = 2131361852;
        public static int btnAboutClose = 2131361861;
        public static int btnAboutFacebook = 2131361862;
        public static int btnAboutTelegram = 2131361863;
        public static int btnAboutWebsite = 2131361864;
        public static int btnBackPortrait = 2131361865;
        public static int btnCustAll = 2131361866;
        public static int btnCustDone = 2131361867;
        public static int btnCustDown = 2131361868;
        public static int btnCustFav = 2131361869;
        public static int btnCustReset = 2131361870;
        public static int btnCustUp = 2131361871;
        public static int btnDeleteCancel = 2131361872;
        public static int btnDeleteConfirm = 2131361873;
        public static int btnExit = 2131361874;
        public static int btnFullscreenPortrait = 2131361875;
        public static int btnGuide = 2131361876;
        public static int btnJoinTelegram = 2131361877;
        public static int btnLiveEvents = 2131361878;
        public static int btnMenuCancel = 2131361879;
        public static int btnMoveCancel = 2131361880;
        public static int btnMoveGo = 2131361881;
        public static int btnNext = 2131361882;
        public static int btnOrient = 2131361883;
        public static int btnPlaylistAdd = 2131361884;
        public static int btnPlaylistCancel = 2131361885;
        public static int btnPlaylistDelete = 2131361886;
        public static int btnPlaylistEdit = 2131361887;
        public static int btnPlaylistSave = 2131361888;
        public static int btnPlaylistsClose = 2131361889;
        public static int btnPrev = 2131361890;
        public static int btnQuality = 2131361891;
        public static int btnRefresh = 2131361892;
        public static int btnScreen = 2131361893;
        public static int btnSearch = 2131361894;
        public static int btnSearchCancel = 2131361895;
        public static int btnSearchClear = 2131361896;
        public static int btnSearchGo = 2131361897;
        public static int btnSettings = 2131361898;
        public static int btnSettingsBack = 2131361899;
        public static int btnStay = 2131361900;
        public static int btnTelegramLater = 2131361901;
        public static int btnTelegramNever = 2131361902;
        public static int channelPanel = 2131361907;
        public static int controlsRow = 2131361914;
        public static int controlsScroll = 2131361915;
        public static int digitBox = 2131361921;
        public static int dotLive = 2131361923;
        public static int eqPlaying = 2131361928;
        public static int etMoveTo = 2131361929;
        public static int etPlaylistName = 2131361930;
        public static int etPlaylistUrl = 2131361931;
        public static int etSearchInput = 2131361932;
        public static int eventDot = 2131361933;
        public static int eventRows = 2131361934;
        public static int eventStreamRows = 2131361935;
        public static int eventsPanelRoot = 2131361936;
        public static int fullPlayer = 2131361995;
        public static int gotoDisplay = 2131361997;
        public static int hud = 2131362002;
        public static int infoBar = 2131362008;
        public static int ivCustLogo = 2131362012;
        public static int ivLogo = 2131362013;
        public static int ivMenuLogo = 2131362014;
        public static int ivPLogo = 2131362015;
        public static int ivSettingIcon = 2131362016;
        public static int ivStreamLogo = 2131362017;
        public static int key0 = 2131362018;
        public static int key1 = 2131362019;
        public static int key2 = 2131362020;
        public static int key3 = 2131362021;
        public static int key4 = 2131362022;
        public static int key5 = 2131362023;
        public static int key6 = 2131362024;
        public static int key7 = 2131362025;
        public static int key8 = 2131362026;
        public static int key9 = 2131362027;
        public static int keyDel = 2131362028;
        public static int keyGo = 2131362029;
        public static int linkChips = 2131362032;
        public static int linkChipsScroll = 2131362033;
        public static int noticeBar = 2131362044;
        public static int pClock = 2131362051;
        public static int pDate = 2131362052;
        public static int pGroup = 2131362053;
        public static int pInitials = 2131362054;
        public static int pLink = 2131362055;
        public static int pLogo = 2131362056;
        public static int pName = 2131362057;
        public static int pNum = 2131362058;
        public static int playlistRows = 2131362060;
        public static int portraitBar = 2131362062;
        public static int portraitGroup = 2131362063;
        public static int portraitMore = 2131362064;
        public static int portraitMoreCat = 2131362065;
        public static int portraitName = 2131362066;
        public static int prowRoot = 2131362069;
        public static int rowAbout = 2131362074;
        public static int rowCustomize = 2131362075;
        public static int rowHidden = 2131362076;
        public static int rowMenuCustomize = 2131362077;
        public static int rowMenuFav = 2131362078;
        public static int rowMenuHide = 2131362079;
        public static int rowMenuPlay = 2131362080;
        public static int rowPlaylist = 2131362081;
        public static int rowQualityAuto = 2131362082;
        public static int rowQualityHigh = 2131362083;
        public static int rowQualityLow = 2131362084;
        public static int rowQualityMedium = 2131362085;
        public static int rowRefresh = 2131362086;
        public static int rowTelegram = 2131362087;
        public static int rowUpdate = 2131362088;
        public static int rvCats = 2131362089;
        public static int rvChannels = 2131362090;
        public static int rvCustomize = 2131362091;
        public static int rvEvents = 2131362092;
        public static int rvPlayerChannels = 2131362093;
        public static int rvPortraitChannels = 2131362094;
        public static int settingRow = 2131362110;
        public static int splashBarFill = 2131362118;
        public static int splashBarTrack = 2131362119;
        public static int splashMark = 2131362120;
        public static int splashSub = 2131362121;
        public static int splashTitle = 2131362122;
        public static int splashVersion = 2131362123;
        public static int tickQualityAuto = 2131362151;
        public static int tickQualityHigh = 2131362152;
        public static int tickQualityLow = 2131362153;
        public static int tickQualityMedium = 2131362154;
        public static int tileRoot = 2131362155;
        public static int tvAboutVersion = 2131362162;
        public static int tvCat = 2131362163;
        public static int tvCatCount = 2131362164;
        public static int tvClock = 2131362165;
        public static int tvCustInitials = 2131362166;
        public static int tvCustName = 2131362167;
        public static int tvCustNum = 2131362168;
        public static int tvDate = 2131362169;
        public static int tvDeletePlaylistMsg = 2131362170;
        public static int tvError = 2131362171;
        public static int tvEventMeta = 2131362172;
        public static int tvEventPickerSubtitle = 2131362173;
        public static int tvEventSubtitle = 2131362174;
        public static int tvEventTitle = 2131362175;
        public static int tvEventsEmpty = 2131362176;
        public static int tvEventsTitle = 2131362177;
        public static int tvInitials = 2131362178;
        public static int tvLiveBadge = 2131362179;
        public static int tvMenuFavLabel = 2131362180;
        public static int tvMenuInitials = 2131362181;
        public static int tvMenuName = 2131362182;
        public static int tvMenuSub = 2131362183;
        public static int tvMoveInfo = 2131362184;
        public static int tvMoveName = 2131362185;
        public static int tvName = 2131362186;
        public static int tvNumber = 2131362187;
        public static int tvPGroup = 2131362188;
        public static int tvPInitials = 2131362189;
        public static int tvPLinks = 2131362190;
        public static int tvPName = 2131362191;
        public static int tvPNum = 2131362192;
        public static int tvPPlaying = 2131362193;
        public static int tvPQuality = 2131362194;
        public static int tvPlaylistDialogTitle = 2131362195;
        public static int tvPlaylistName = 2131362196;
        public static int tvPlaylistUrl = 2131362197;
        public static int tvPlaylistsEmpty = 2131362198;
        public static int tvQuality = 2131362199;
        public static int tvSettingSub = 2131362200;
        public static int tvSettingTitle = 2131362201;
        public static int tvSettingValue = 2131362202;
        public static int tvStar = 2131362203;
        public static int tvStatus = 2131362204;
        public static int tvStreamChip = 2131362205;
        public static int tvStreamInitials = 2131362206;
        public static int tvStreamName = 2131362207;
        public static int tvVersion = 2131362208;
        public static int zapFooter = 2131362222;
        public static int zapInitials = 2131362223;
        public static int zapLink = 2131362224;
        public static int zapLogo = 2131362225;
        public static int zapName = 2131362226;
        public static int zapNum = 2131362227;
        public static int zapPillAudio = 2131362228;
        public static int zapPillFps = 2131362229;
        public static int zapPillRes = 2131362230;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int activity_settings = 2131558430;
        public static int activity_splash = 2131558431;
        public static int dialog_about = 2131558433;
        public static int dialog_channel_menu = 2131558434;
        public static int dialog_customize = 2131558435;
        public static int dialog_event_streams = 2131558436;
        public static int dialog_events = 2131558437;
        public static int dialog_exit = 2131558438;
        public static int dialog_goto = 2131558439;
        public static int dialog_move_to = 2131558440;
        public static int dialog_playlist = 2131558441;
        public static int dialog_playlist_delete = 2131558442;
        public static int dialog_playlists = 2131558443;
        public static int dialog_quality = 2131558444;
        public static int dialog_quality_compact = 2131558445;
        public static int dialog_search = 2131558446;
        public static int dialog_telegram = 2131558447;
        public static int item_category = 2131558460;
        public static int item_channel = 2131558461;
        public static int item_customize_row = 2131558462;
        public static int item_event = 2131558463;
        public static int item_event_compact = 2131558464;
        public static int item_event_row = 2131558465;
        public static int item_event_stream = 2131558466;
        public static int item_events_header = 2131558467;
        public static int item_player_channel = 2131558468;
        public static int item_playlist_row = 2131558469;
        public static int item_portrait_channel = 2131558470;
        public static int item_setting = 2131558471;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_SolviFen = 2131755311;
        public static int Theme_SolviFen_Fullscreen = 2131755312;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
