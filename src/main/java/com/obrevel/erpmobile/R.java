package com.obrevel.erpmobile;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int nav_diam = 2130772012;
        public static int nav_masuk = 2130772013;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int brand_green = 2131034146;
        public static int login_input_fill = 2131034220;
        public static int splash_green_dark = 2131035077;
        public static int splash_green_light = 2131035078;
        public static int white = 2131035087;
    }

    public static final class drawable {
        private drawable() {}

        public static int asset = 2131165304;
        public static int atas2 = 2131165305;
        public static int bg_absen_avatar = 2131165308;
        public static int bg_absen_btn = 2131165309;
        public static int bg_absen_btn_keluar = 2131165310;
        public static int bg_absen_card = 2131165311;
        public static int bg_absen_glass_circle = 2131165312;
        public static int bg_absen_hero = 2131165313;
        public static int bg_absen_nik_chip = 2131165314;
        public static int bg_absen_tile = 2131165315;
        public static int bg_avatar_border = 2131165316;
        public static int bg_badge_nik_absensi = 2131165317;
        public static int bg_badge_red = 2131165318;
        public static int bg_bottom_nav = 2131165319;
        public static int bg_btn_absensi_modern = 2131165320;
        public static int bg_card_absensi_modern = 2131165321;
        public static int bg_card_white = 2131165322;
        public static int bg_circle_white = 2131165323;
        public static int bg_dialog_sukses_opname = 2131165324;
        public static int bg_glow1 = 2131165325;
        public static int bg_green_atas = 2131165326;
        public static int bg_header_absensi_modern = 2131165327;
        public static int bg_icon_chip_blue = 2131165328;
        public static int bg_icon_chip_green = 2131165329;
        public static int bg_icon_lokasi_absensi = 2131165330;
        public static int bg_icon_riwayat_absensi = 2131165331;
        public static int bg_icon_soft_green = 2131165332;
        public static int bg_icon_soft_orange = 2131165333;
        public static int bg_icon_soft_purple = 2131165334;
        public static int bg_kunjungan_card_green = 2131165335;
        public static int bg_kunjungan_card_white = 2131165336;
        public static int bg_lingkaran_sukses = 2131165337;
        public static int bg_login_button = 2131165338;
        public static int bg_login_chip = 2131165339;
        public static int bg_login_dot = 2131165340;
        public static int bg_login_error = 2131165341;
        public static int bg_login_glow = 2131165342;
        public static int bg_login_handle = 2131165343;
        public static int bg_login_screen = 2131165344;
        public static int bg_login_sheet = 2131165345;
        public static int bg_login_step_active = 2131165346;
        public static int bg_login_step_idle = 2131165347;
        public static int bg_opname_button = 2131165348;
        public static int bg_opname_button_orange = 2131165349;
        public static int bg_opname_card = 2131165350;
        public static int bg_opname_chip = 2131165351;
        public static int bg_opname_header = 2131165352;
        public static int bg_opname_input = 2131165353;
        public static int bg_otp_bell_circle = 2131165354;
        public static int bg_otp_box = 2131165355;
        public static int bg_otp_box_error = 2131165356;
        public static int bg_otp_box_success = 2131165357;
        public static int bg_otp_ring = 2131165358;
        public static int bg_profile_card_new = 2131165359;
        public static int bg_scan_button_green = 2131165360;
        public static int bg_sidebar_header_new = 2131165361;
        public static int bg_splash_dot = 2131165362;
        public static int bg_splash_logo_card = 2131165363;
        public static int bg_splash_ring = 2131165364;
        public static int bg_splash_shine = 2131165365;
        public static int bg_status_active = 2131165366;
        public static int bg_status_dot = 2131165367;
        public static int bg_status_lokasi_absensi = 2131165368;
        public static int bran1 = 2131165369;
        public static int checklist = 2131165378;
        public static int ic_absen_back = 2131165405;
        public static int ic_absen_keluar = 2131165406;
        public static int ic_absen_masuk = 2131165407;
        public static int ic_apps = 2131165408;
        public static int ic_badge_id = 2131165410;
        public static int ic_home = 2131165421;
        public static int ic_kunjungan = 2131165423;
        public static int ic_launcher_background = 2131165424;
        public static int ic_launcher_foreground = 2131165425;
        public static int ic_login_bell = 2131165426;
        public static int ic_login_card = 2131165427;
        public static int ic_login_info = 2131165428;
        public static int ic_login_pattern = 2131165429;
        public static int ic_login_person = 2131165430;
        public static int ic_login_phone = 2131165431;
        public static int ic_notification = 2131165440;
        public static int ic_opname_box = 2131165441;
        public static int ic_opname_scan = 2131165442;
        public static int ic_profile = 2131165443;
        public static int ic_scan = 2131165444;
        public static int ic_store_branch = 2131165446;
        public static int ic_work_outline = 2131165447;
        public static int icon = 2131165448;
        public static int islamic = 2131165449;
        public static int kunjungan = 2131165450;
        public static int list = 2131165451;
        public static int property = 2131165584;
        public static int training = 2131165588;
        public static int usr = 2131165589;
        public static int verified = 2131165590;
    }

    public static final class id {
        private id() {}

        public static int avatarContainer = 2131230814;
        public static int bottomNavigation = 2131230824;
        public static int btnBackChecklistKunjungan = 2131230829;
        public static int btnBackKunjungan = 2131230830;
        public static int btnBackScanKunjungan = 2131230831;
        public static int btnHadir = 2131230832;
        public static int btnHeaderBack = 2131230833;
        public static int btnKembaliAbsen = 2131230834;
        public static int btnKirimOtp = 2131230835;
        public static int btnLanjutOpname = 2131230836;
        public static int btnLogin = 2131230837;
        public static int btnMulaiScanKunjungan = 2131230838;
        public static int btnProses = 2131230839;
        public static int btnScanCamera = 2131230840;
        public static int btnSelesaikanChecklist = 2131230841;
        public static int btnSettingServer = 2131230842;
        public static int btnSimpan = 2131230843;
        public static int btnUbahData = 2131230844;
        public static int btnVerifikasi = 2131230845;
        public static int cardAbsenUtama = 2131230850;
        public static int cardNotification = 2131230851;
        public static int cardRiwayatAbsen = 2131230852;
        public static int cardSidebarProfil = 2131230853;
        public static int cardStatusLokasi = 2131230854;
        public static int chipLogin = 2131230866;
        public static int containerRiwayatAbsen = 2131230879;
        public static int contentLogin = 2131230881;
        public static int dotChipLogin = 2131230915;
        public static int dotSplash1 = 2131230916;
        public static int dotSplash2 = 2131230917;
        public static int dotSplash3 = 2131230918;
        public static int dotsSplash = 2131230919;
        public static int drawerLayout = 2131230928;
        public static int edtBarcode = 2131230937;
        public static int edtCariRak = 2131230938;
        public static int edtIpServer = 2131230939;
        public static int edtKeterangan = 2131230940;
        public static int edtNameServer = 2131230941;
        public static int edtNik = 2131230942;
        public static int edtPassword = 2131230943;
        public static int edtPathServer = 2131230944;
        public static int edtQtyOpname = 2131230945;
        public static int formContainer = 2131230971;
        public static int glowAbsen = 2131230978;
        public static int glowLoginBottom = 2131230979;
        public static int glowLoginTop = 2131230980;
        public static int glowSplashBottom = 2131230981;
        public static int glowSplashTop = 2131230982;
        public static int headerAplikasi = 2131230990;
        public static int headerInsetTarget = 2131230991;
        public static int headerKunjungan = 2131230992;
        public static int heroContent = 2131230994;
        public static int heroLogin = 2131230995;
        public static int imgBanner = 2131231011;
        public static int imgLogoSplash = 2131231012;
        public static int imgNotif = 2131231013;
        public static int imgPatternAbsen = 2131231014;
        public static int imgPatternLogin = 2131231015;
        public static int imgPatternSplash = 2131231016;
        public static int imgSidebarProfil = 2131231017;
        public static int inputHp = 2131231023;
        public static int inputKtp = 2131231024;
        public static int inputNik = 2131231025;
        public static int layoutDataOpname = 2131231035;
        public static int layoutRowData = 2131231036;
        public static int layoutSidebarCabang = 2131231037;
        public static int layoutSidebarFooter = 2131231038;
        public static int layoutSidebarJabatan = 2131231039;
        public static int layoutSidebarNik = 2131231040;
        public static int listContainer = 2131231048;
        public static int listRak = 2131231050;
        public static int logoCardLogin = 2131231052;
        public static int logoCardSplash = 2131231053;
        public static int logoContainer = 2131231054;
        public static int mainScroll = 2131231056;
        public static int menuAbsenPelatihan = 2131231083;
        public static int menuAbsenPengajian = 2131231084;
        public static int menuAbsensi = 2131231085;
        public static int menuAplikasi = 2131231086;
        public static int menuBranding = 2131231087;
        public static int menuChecklist = 2131231088;
        public static int menuInventaris = 2131231089;
        public static int menuKunjungan = 2131231090;
        public static int menuOpnameToko = 2131231091;
        public static int menuProfil = 2131231092;
        public static int menuProperti = 2131231093;
        public static int menuRiwayatKunjungan = 2131231094;
        public static int menuScanKunjungan = 2131231095;
        public static int otp1 = 2131231175;
        public static int otp2 = 2131231176;
        public static int otp3 = 2131231177;
        public static int otp4 = 2131231178;
        public static int otp5 = 2131231179;
        public static int otp6 = 2131231180;
        public static int otpBell = 2131231181;
        public static int otpRing1 = 2131231182;
        public static int otpRing2 = 2131231183;
        public static int otpRow = 2131231184;
        public static int profileHeader = 2131231205;
        public static int rbGudang = 2131231211;
        public static int rbToko = 2131231212;
        public static int rgChecklist1 = 2131231217;
        public static int rgChecklist2 = 2131231218;
        public static int rgChecklist3 = 2131231219;
        public static int rgChecklist4 = 2131231220;
        public static int rgChecklist5 = 2131231221;
        public static int rgChecklist6 = 2131231222;
        public static int rgJenis = 2131231223;
        public static int ringLogin1 = 2131231228;
        public static int ringLogin2 = 2131231229;
        public static int ringSplash1 = 2131231230;
        public static int ringSplash2 = 2131231231;
        public static int ringSplash3 = 2131231232;
        public static int rootKunjungan = 2131231233;
        public static int rootLayout = 2131231234;
        public static int rootSplash = 2131231235;
        public static int scrollNotif = 2131231246;
        public static int sheetContent = 2131231264;
        public static int sheetLogin = 2131231265;
        public static int shineLogin = 2131231266;
        public static int sidebarProfil = 2131231271;
        public static int spinnerAbsensi = 2131231283;
        public static int tilHp = 2131231338;
        public static int tilKtp = 2131231339;
        public static int tilNik = 2131231340;
        public static int tvCabangHasilScan = 2131231361;
        public static int tvProgressChecklist = 2131231362;
        public static int txtAvatarAbsen = 2131231363;
        public static int txtBadgeNotif = 2131231364;
        public static int txtCabangAbsen = 2131231365;
        public static int txtChipLogin = 2131231366;
        public static int txtDataKosong = 2131231367;
        public static int txtDetikAbsen = 2131231368;
        public static int txtError = 2131231369;
        public static int txtFooterLogin = 2131231370;
        public static int txtFooterSplash = 2131231371;
        public static int txtHeader = 2131231372;
        public static int txtHeaderMenu = 2131231373;
        public static int txtHeaderSearch = 2131231374;
        public static int txtIconLokasi = 2131231375;
        public static int txtInfoUser = 2131231376;
        public static int txtJabatan = 2131231377;
        public static int txtJamAbsen = 2131231378;
        public static int txtJudulRak = 2131231379;
        public static int txtKirimUlang = 2131231380;
        public static int txtNama = 2131231381;
        public static int txtNamaProduk = 2131231382;
        public static int txtNamaUser = 2131231383;
        public static int txtNamaUserAbsen = 2131231384;
        public static int txtNikLogin = 2131231385;
        public static int txtOtpSubtitle = 2131231386;
        public static int txtPetunjukAbsen = 2131231387;
        public static int txtPreviewUrl = 2131231388;
        public static int txtRak = 2131231389;
        public static int txtRingkasanAbsen = 2131231390;
        public static int txtRiwayatAbsensi = 2131231391;
        public static int txtRiwayatCabang = 2131231392;
        public static int txtRiwayatJabatan = 2131231393;
        public static int txtRiwayatJam = 2131231394;
        public static int txtRiwayatMasuk = 2131231395;
        public static int txtRiwayatNama = 2131231396;
        public static int txtRiwayatNik = 2131231397;
        public static int txtRiwayatNo = 2131231398;
        public static int txtRiwayatStatus = 2131231399;
        public static int txtRiwayatTanggal = 2131231400;
        public static int txtSapaanAbsen = 2131231401;
        public static int txtServerInfo = 2131231402;
        public static int txtSidebarCabang = 2131231403;
        public static int txtSidebarJabatan = 2131231404;
        public static int txtSidebarNama = 2131231405;
        public static int txtSidebarNik = 2131231406;
        public static int txtSidebarVersi = 2131231407;
        public static int txtStatusLokasi = 2131231408;
        public static int txtStatusSplash = 2131231409;
        public static int txtSubHeader = 2131231410;
        public static int txtSubTitleSplash = 2131231411;
        public static int txtTaglineLogin = 2131231412;
        public static int txtTanggal = 2131231413;
        public static int txtTanggalAbsen = 2131231414;
        public static int txtTitleLogin = 2131231415;
        public static int txtTitleSplash = 2131231416;
        public static int viewShineSplash = 2131231424;
    }

    public static final class layout {
        private layout() {}

        public static int activity_absen_pelatihan = 2131427356;
        public static int activity_absen_pengajian = 2131427357;
        public static int activity_absensi = 2131427358;
        public static int activity_aplikasi = 2131427359;
        public static int activity_checklist_kunjungan = 2131427360;
        public static int activity_dashboard = 2131427361;
        public static int activity_kunjungan = 2131427362;
        public static int activity_login = 2131427363;
        public static int activity_main = 2131427364;
        public static int activity_opname = 2131427365;
        public static int activity_opname_login = 2131427366;
        public static int activity_opname_scan = 2131427367;
        public static int activity_rak = 2131427368;
        public static int activity_scan_kunjungan = 2131427369;
        public static int activity_splash = 2131427370;
        public static int dialog_sukses_opname = 2131427387;
        public static int form_login = 2131427388;
        public static int form_otp = 2131427389;
        public static int layout_profile_drawer = 2131427392;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755086;
        public static int google_api_key = 2131755087;
        public static int google_app_id = 2131755088;
        public static int google_crash_reporting_api_key = 2131755089;
        public static int google_storage_bucket = 2131755090;
        public static int project_id = 2131755228;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Appfcm = 2131820632;
        public static int LoginButton = 2131820847;
        public static int LoginOtpBox = 2131820848;
        public static int LoginTextInput = 2131820849;
        public static int LoginTextInputEdit = 2131820850;
        public static int MenuCardDashboard = 2131820876;
        public static int MenuIconBase = 2131820877;
        public static int MenuSubDashboard = 2131820878;
        public static int MenuTitleDashboard = 2131820879;
        public static int Theme_App_Alert = 2131821210;
        public static int Theme_Appfcm = 2131821233;
        public static int Theme_BConnect_Login = 2131821234;
        public static int Theme_BConnect_Splash = 2131821235;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951623;
    }
}
