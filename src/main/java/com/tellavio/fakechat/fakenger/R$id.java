package com.tellavio.fakechat.fakenger;

/**
 * Holds one int constant per id name, in one contiguous block from 2131230720 to 2131231539. That
 * is 2131231539 - 2131230720 + 1 = 820 values, one for each field, with no gaps and no repeats.
 * Each field is static final with a constant initializer, so under the Java language rules for
 * compile-time constants, code that reads a field gets the number copied into it. If a value here
 * changes, already-compiled code that refers to the field keeps the old number until it is
 * compiled again.
 */
public final class R$id {
   /**
    * The block starts here. Each later field is exactly one more than the field above it, so a
    * field's value is 2131230720 plus its position in the list counted from zero. ALT is position
    * 0; BOTTOM_END is 2131230721, position 1.
    */
   public static final int ALT = 2131230720;
   public static final int BOTTOM_END = 2131230721;
   public static final int BOTTOM_START = 2131230722;
   public static final int CTRL = 2131230723;
   /**
    * The names are in plain character-code order, not case-insensitive order. Upper-case letters
    * sort before lower-case ones, so CTRL (2131230723) comes before CropOverlayView (2131230724):
    * the 'T' in CTRL has a lower code than the 'r' in Crop. All thirteen names that start with an
    * upper-case letter come before every name that starts with a lower-case letter.
    */
   public static final int CropOverlayView = 2131230724;
   public static final int CropProgressBar = 2131230725;
   public static final int FUNCTION = 2131230726;
   /**
    * The underscore sorts after all upper-case letters and before all lower-case ones. That places
    * ImageView_image after FUNCTION and before META, because 'I' falls between 'F' and 'M'.
    */
   public static final int ImageView_image = 2131230727;
   public static final int META = 2131230728;
   public static final int SHIFT = 2131230729;
   public static final int SYM = 2131230730;
   public static final int TOP_END = 2131230731;
   public static final int TOP_START = 2131230732;
   /**
    * The lower-case names start here at 2131230733, which is position 13 counted from 2131230720.
    * The thirteen upper-case names take positions 0 to 12.
    */
   public static final int accessibility_action_clickable_span = 2131230733;
   /**
    * The numbered accessibility actions are sorted as text, not as numbers. Suffix 0 is at
    * 2131230734 and suffix 1 at 2131230735, but suffixes 10 to 19 follow before suffix 2. Code
    * that tries to get the value for action n by adding n to this field gets the wrong id for
    * every n other than 0 and 1. Each numbered action has to be looked up by its own name.
    */
   public static final int accessibility_custom_action_0 = 2131230734;
   public static final int accessibility_custom_action_1 = 2131230735;
   /**
    * Suffix 10 is 2131230736. It comes straight after suffix 1 because "10" sorts after "1" as
    * text.
    */
   public static final int accessibility_custom_action_10 = 2131230736;
   public static final int accessibility_custom_action_11 = 2131230737;
   public static final int accessibility_custom_action_12 = 2131230738;
   public static final int accessibility_custom_action_13 = 2131230739;
   public static final int accessibility_custom_action_14 = 2131230740;
   public static final int accessibility_custom_action_15 = 2131230741;
   public static final int accessibility_custom_action_16 = 2131230742;
   public static final int accessibility_custom_action_17 = 2131230743;
   public static final int accessibility_custom_action_18 = 2131230744;
   public static final int accessibility_custom_action_19 = 2131230745;
   /**
    * Suffix 2 is 2131230746, twelve places after suffix 0, not two. The ten entries for suffixes
    * 10 to 19 come before it.
    */
   public static final int accessibility_custom_action_2 = 2131230746;
   /**
    * Suffixes 20 to 29 take 2131230747 to 2131230756. Suffix 3 follows them at 2131230757.
    */
   public static final int accessibility_custom_action_20 = 2131230747;
   public static final int accessibility_custom_action_21 = 2131230748;
   public static final int accessibility_custom_action_22 = 2131230749;
   public static final int accessibility_custom_action_23 = 2131230750;
   public static final int accessibility_custom_action_24 = 2131230751;
   public static final int accessibility_custom_action_25 = 2131230752;
   public static final int accessibility_custom_action_26 = 2131230753;
   public static final int accessibility_custom_action_27 = 2131230754;
   public static final int accessibility_custom_action_28 = 2131230755;
   public static final int accessibility_custom_action_29 = 2131230756;
   public static final int accessibility_custom_action_3 = 2131230757;
   /**
    * Suffixes 30 and 31 come between 3 and 4. This is the same text ordering: "30" and "31" sort
    * after "3" and before "4".
    */
   public static final int accessibility_custom_action_30 = 2131230758;
   public static final int accessibility_custom_action_31 = 2131230759;
   /**
    * Suffixes 4 to 9 close the group at 2131230760 to 2131230765. The 32 numbered actions,
    * suffixes 0 to 31, take the 32 values 2131230734 to 2131230765 without a gap.
    */
   public static final int accessibility_custom_action_4 = 2131230760;
   public static final int accessibility_custom_action_5 = 2131230761;
   public static final int accessibility_custom_action_6 = 2131230762;
   public static final int accessibility_custom_action_7 = 2131230763;
   public static final int accessibility_custom_action_8 = 2131230764;
   public static final int accessibility_custom_action_9 = 2131230765;
   /**
    * The first entry after the numbered actions is 2131230766, exactly one past the last numbered
    * action, 2131230765. The block stays contiguous across group boundaries.
    */
   public static final int action0 = 2131230766;
   public static final int action_bar = 2131230767;
   public static final int action_bar_activity_content = 2131230768;
   public static final int action_bar_container = 2131230769;
   public static final int action_bar_root = 2131230770;
   public static final int action_bar_spinner = 2131230771;
   public static final int action_bar_subtitle = 2131230772;
   public static final int action_bar_title = 2131230773;
   public static final int action_container = 2131230774;
   public static final int action_context_bar = 2131230775;
   public static final int action_divider = 2131230776;
   public static final int action_image = 2131230777;
   public static final int action_menu_divider = 2131230778;
   public static final int action_menu_presenter = 2131230779;
   public static final int action_mode_bar = 2131230780;
   public static final int action_mode_bar_stub = 2131230781;
   public static final int action_mode_close_button = 2131230782;
   public static final int action_text = 2131230783;
   public static final int actions = 2131230784;
   public static final int activity_chooser_view_content = 2131230785;
   public static final int activity_media_picker = 2131230786;
   public static final int add = 2131230787;
   public static final int addDivider = 2131230788;
   public static final int addTriggerWord = 2131230789;
   public static final int adjust_height = 2131230790;
   public static final int adjust_width = 2131230791;
   public static final int alertTitle = 2131230792;
   public static final int all = 2131230793;
   public static final int always = 2131230794;
   public static final int amPm = 2131230795;
   public static final int appBarLayout = 2131230796;
   public static final int async = 2131230797;
   public static final int audioVisualizer = 2131230798;
   public static final int auto = 2131230799;
   public static final int autoFocus = 2131230800;
   public static final int back = 2131230801;
   public static final int bar = 2131230802;
   public static final int beginning = 2131230803;
   public static final int blocking = 2131230804;
   public static final int borderTaskBar = 2131230805;
   public static final int both = 2131230806;
   public static final int bottom = 2131230807;
   public static final int bottomBorder = 2131230808;
   public static final int browser_actions_header_text = 2131230809;
   public static final int browser_actions_menu_item_icon = 2131230810;
   public static final int browser_actions_menu_item_text = 2131230811;
   public static final int browser_actions_menu_items = 2131230812;
   public static final int browser_actions_menu_view = 2131230813;
   public static final int btAttach = 2131230814;
   public static final int btChangeTime = 2131230815;
   public static final int btFBShare = 2131230816;
   public static final int btFavourite = 2131230817;
   public static final int btHangoutShare = 2131230818;
   public static final int btMailShare = 2131230819;
   public static final int btSave = 2131230820;
   public static final int btWhatsAppShare = 2131230821;
   public static final int buttonPanel = 2131230822;
   /**
    * Names that differ only by a trailing digit sort by that digit as text: camera1 (2131230823)
    * comes before camera2 (2131230824). The same pattern holds for dummy1/dummy2, iv1/iv2,
    * tv1/tv2/tv3 and similar pairs.
    */
   public static final int camera1 = 2131230823;
   public static final int camera2 = 2131230824;
   public static final int cameraView = 2131230825;
   public static final int cancel_action = 2131230826;
   public static final int cancel_button = 2131230827;
   public static final int cardView = 2131230828;
   public static final int cardView2 = 2131230829;
   public static final int cbCallMic = 2131230830;
   public static final int cbOnline = 2131230831;
   public static final int cbSeenUnseen = 2131230832;
   public static final int cbVolume = 2131230833;
   public static final int cbYouLiked = 2131230834;
   public static final int cbYourFriendLiked = 2131230835;
   public static final int center = 2131230836;
   public static final int centerCrop = 2131230837;
   public static final int centerInside = 2131230838;
   public static final int center_horizontal = 2131230839;
   public static final int center_vertical = 2131230840;
   public static final int checkbox = 2131230841;
   public static final int checked = 2131230842;
   public static final int chip = 2131230843;
   public static final int chip_group = 2131230844;
   public static final int chronometer = 2131230845;
   public static final int circle = 2131230846;
   public static final int civHeaderContactImage = 2131230847;
   public static final int civImage = 2131230848;
   public static final int civProfilePic = 2131230849;
   /**
    * civProfilePic1 comes after civProfilePic (2131230849) and before civProfilePicGroup1. A name
    * that is a prefix of another sorts first, and the digit '1' has a lower code than the letter
    * 'G'.
    */
   public static final int civProfilePic1 = 2131230850;
   public static final int civProfilePicGroup1 = 2131230851;
   public static final int civProfilePicGroup2 = 2131230852;
   public static final int civProfilePicNew = 2131230853;
   public static final int civSeenProfilePic = 2131230854;
   public static final int clear_text = 2131230855;
   public static final int clip_horizontal = 2131230856;
   public static final int clip_vertical = 2131230857;
   public static final int cloudy = 2131230858;
   public static final int collapseActionView = 2131230859;
   public static final int colorView = 2131230860;
   public static final int confirm_button = 2131230861;
   public static final int contact = 2131230862;
   public static final int container = 2131230863;
   public static final int content = 2131230864;
   public static final int contentPanel = 2131230865;
   public static final int conversation = 2131230866;
   public static final int coordinator = 2131230867;
   public static final int coordinatorLayout = 2131230868;
   public static final int cpv_arrow_right = 2131230869;
   public static final int cpv_color_image_view = 2131230870;
   public static final int cpv_color_panel_new = 2131230871;
   public static final int cpv_color_panel_old = 2131230872;
   public static final int cpv_color_panel_view = 2131230873;
   public static final int cpv_color_picker_view = 2131230874;
   public static final int cpv_hex = 2131230875;
   public static final int cpv_preference_preview_color_panel = 2131230876;
   public static final int cropImageView = 2131230877;
   public static final int crop_image_menu_crop = 2131230878;
   public static final int crop_image_menu_flip = 2131230879;
   public static final int crop_image_menu_flip_horizontally = 2131230880;
   public static final int crop_image_menu_flip_vertically = 2131230881;
   public static final int crop_image_menu_rotate_left = 2131230882;
   public static final int crop_image_menu_rotate_right = 2131230883;
   public static final int custom = 2131230884;
   public static final int customPanel = 2131230885;
   public static final int cut = 2131230886;
   public static final int dark = 2131230887;
   public static final int date_picker_actions = 2131230888;
   public static final int daylight = 2131230889;
   public static final int decor_content_parent = 2131230890;
   public static final int default_activity_button = 2131230891;
   public static final int design_bottom_sheet = 2131230892;
   public static final int design_menu_item_action_area = 2131230893;
   public static final int design_menu_item_action_area_stub = 2131230894;
   public static final int design_menu_item_text = 2131230895;
   public static final int design_navigation_view = 2131230896;
   public static final int deviceDefault = 2131230897;
   public static final int dialog_button = 2131230898;
   public static final int disableHome = 2131230899;
   public static final int down = 2131230900;
   public static final int draw3x3 = 2131230901;
   public static final int draw4x4 = 2131230902;
   public static final int drawPhi = 2131230903;
   public static final int dropdown_menu = 2131230904;
   public static final int dummy1 = 2131230905;
   public static final int dummy2 = 2131230906;
   public static final int dummyView = 2131230907;
   public static final int edit_query = 2131230908;
   public static final int end = 2131230909;
   public static final int end_padder = 2131230910;
   public static final int enterAlways = 2131230911;
   public static final int enterAlwaysCollapsed = 2131230912;
   public static final int etAbout = 2131230913;
   public static final int etActiveStatus = 2131230914;
   public static final int etAppName = 2131230915;
   public static final int etLikeCount = 2131230916;
   public static final int etMemberName = 2131230917;
   public static final int etMessage = 2131230918;
   public static final int etName = 2131230919;
   public static final int etPlayTime = 2131230920;
   public static final int etStatus = 2131230921;
   public static final int exitUntilCollapsed = 2131230922;
   public static final int expand_activities_button = 2131230923;
   public static final int expanded_menu = 2131230924;
   public static final int exposureCorrection = 2131230925;
   public static final int fabCreateAccount = 2131230926;
   public static final int fabCreateGroup = 2131230927;
   public static final int fabCreateImageStatus = 2131230928;
   public static final int fabCreateTextStatus = 2131230929;
   public static final int fabGetContact = 2131230930;
   public static final int fabSend = 2131230931;
   public static final int fabSupport = 2131230932;
   public static final int fab_expand_menu_button = 2131230933;
   public static final int fab_label = 2131230934;
   public static final int fade = 2131230935;
   public static final int fill = 2131230936;
   public static final int fill_horizontal = 2131230937;
   public static final int fill_vertical = 2131230938;
   public static final int filled = 2131230939;
   public static final int filterControl1 = 2131230940;
   public static final int filterControl2 = 2131230941;
   public static final int filter_chip = 2131230942;
   public static final int fitCenter = 2131230943;
   public static final int fitToContents = 2131230944;
   public static final int fixed = 2131230945;
   public static final int floatingActionsMenu = 2131230946;
   public static final int fluorescent = 2131230947;
   public static final int focusMarkerContainer = 2131230948;
   public static final int focusMarkerFill = 2131230949;
   public static final int forever = 2131230950;
   public static final int fragment_container_view_tag = 2131230951;
   public static final int front = 2131230952;
   public static final int ghost_view = 2131230953;
   public static final int ghost_view_holder = 2131230954;
   public static final int glSurface = 2131230955;
   public static final int gl_surface_view = 2131230956;
   public static final int glide_custom_view_target_tag = 2131230957;
   public static final int gridView = 2131230958;
   public static final int group_divider = 2131230959;
   public static final int grpCall = 2131230960;
   public static final int grpEdit = 2131230961;
   public static final int grpReadStatus = 2131230962;
   public static final int grpShare = 2131230963;
   public static final int h263 = 2131230964;
   public static final int h264 = 2131230965;
   public static final int hideable = 2131230966;
   public static final int home = 2131230967;
   public static final int homeAsUp = 2131230968;
   public static final int hour = 2131230969;
   public static final int ibAdd = 2131230970;
   public static final int ibBack = 2131230971;
   public static final int ibCall = 2131230972;
   public static final int ibCompose = 2131230973;
   public static final int ibDelete = 2131230974;
   public static final int ibDeleteAll = 2131230975;
   public static final int ibDeleteConversation = 2131230976;
   public static final int ibDeleteMember = 2131230977;
   public static final int ibEdit = 2131230978;
   public static final int ibEditMember = 2131230979;
   public static final int ibEndCall = 2131230980;
   public static final int ibFlip = 2131230981;
   public static final int ibInfo = 2131230982;
   public static final int ibMic = 2131230983;
   public static final int ibMore = 2131230984;
   public static final int ibPlay = 2131230985;
   public static final int ibPlayVideo = 2131230986;
   public static final int ibRotateLeft = 2131230987;
   public static final int ibRotateRight = 2131230988;
   public static final int ibSave = 2131230989;
   public static final int ibSearch = 2131230990;
   /**
    * ibSearch2 (2131230991) comes directly after ibSearch (2131230990). A name with an added
    * suffix sorts right after its shorter prefix unless some other name falls between them.
    */
   public static final int ibSearch2 = 2131230991;
   public static final int ibSendOutGoing = 2131230992;
   public static final int ibShare = 2131230993;
   public static final int ibVideo = 2131230994;
   public static final int ibVideoLibrary = 2131230995;
   public static final int icon = 2131230996;
   public static final int icon_group = 2131230997;
   public static final int icon_only = 2131230998;
   public static final int ifRoom = 2131230999;
   public static final int image = 2131231000;
   public static final int imageButton12 = 2131231001;
   public static final int incandescent = 2131231002;
   public static final int info = 2131231003;
   public static final int italic = 2131231004;
   public static final int item_touch_helper_previous_elevation = 2131231005;
   public static final int iv1 = 2131231006;
   public static final int iv2 = 2131231007;
   public static final int ivAcceptCall = 2131231008;
   public static final int ivAdd = 2131231009;
   public static final int ivAddButton = 2131231010;
   public static final int ivAudioPlay = 2131231011;
   public static final int ivCallCustomize = 2131231012;
   public static final int ivCallType = 2131231013;
   public static final int ivCamera = 2131231014;
   public static final int ivClose = 2131231015;
   public static final int ivCompose = 2131231016;
   public static final int ivEditPic = 2131231017;
   public static final int ivEmoji = 2131231018;
   public static final int ivFavourite = 2131231019;
   public static final int ivFunsta = 2131231020;
   public static final int ivIcon = 2131231021;
   public static final int ivImage = 2131231022;
   public static final int ivImagePreview = 2131231023;
   public static final int ivImageType = 2131231024;
   public static final int ivIncoming = 2131231025;
   public static final int ivInstagram = 2131231026;
   public static final int ivLike = 2131231027;
   public static final int ivMedia = 2131231028;
   public static final int ivMemberColor = 2131231029;
   public static final int ivMessages = 2131231030;
   public static final int ivMic = 2131231031;
   public static final int ivNoVideos = 2131231032;
   public static final int ivPeople = 2131231033;
   public static final int ivProfileLarge = 2131231034;
   public static final int ivProfilePic = 2131231035;
   public static final int ivRemoveTriggerWord = 2131231036;
   public static final int ivScreenShot = 2131231037;
   public static final int ivSentDelivered = 2131231038;
   public static final int ivSharePic = 2131231039;
   public static final int ivStatus = 2131231040;
   public static final int ivSwitchCamera = 2131231041;
   public static final int ivThumb = 2131231042;
   public static final int ivThumbsUp = 2131231043;
   public static final int ivTwitter = 2131231044;
   public static final int ivUnread = 2131231045;
   public static final int ivVideoIcon = 2131231046;
   public static final int ivVideoToggle = 2131231047;
   public static final int ivWhatsMock = 2131231048;
   public static final int labeled = 2131231049;
   public static final int large = 2131231050;
   public static final int largeLabel = 2131231051;
   public static final int left = 2131231052;
   public static final int light = 2131231053;
   public static final int line1 = 2131231054;
   public static final int line3 = 2131231055;
   public static final int listMode = 2131231056;
   public static final int list_item = 2131231057;
   public static final int ll = 2131231058;
   public static final int ll2 = 2131231059;
   public static final int llButtonContainer = 2131231060;
   public static final int llButtonContainer2 = 2131231061;
   public static final int llCallAcceptRejectContainer = 2131231062;
   public static final int llCallButtonContainer = 2131231063;
   public static final int llDelayContainer = 2131231064;
   public static final int llEditButtonContainer = 2131231065;
   public static final int llMessageContainer = 2131231066;
   public static final int llMessageFromContainer = 2131231067;
   public static final int llSendContainer = 2131231068;
   public static final int llShareEditContainer = 2131231069;
   public static final int llSponsoredApps = 2131231070;
   public static final int llTabContainer = 2131231071;
   public static final int llTopButtonContainer = 2131231072;
   public static final int llTopContainer = 2131231073;
   public static final int llTriggerWords = 2131231074;
   public static final int llVideoLengthContainer = 2131231075;
   public static final int masked = 2131231076;
   public static final int media_actions = 2131231077;
   public static final int message = 2131231078;
   public static final int middle = 2131231079;
   public static final int mini = 2131231080;
   public static final int minute = 2131231081;
   public static final int mono = 2131231082;
   public static final int month_grid = 2131231083;
   public static final int month_navigation_bar = 2131231084;
   public static final int month_navigation_fragment_toggle = 2131231085;
   public static final int month_navigation_next = 2131231086;
   public static final int month_navigation_previous = 2131231087;
   public static final int month_title = 2131231088;
   public static final int mtrl_calendar_day_selector_frame = 2131231089;
   public static final int mtrl_calendar_days_of_week = 2131231090;
   public static final int mtrl_calendar_frame = 2131231091;
   public static final int mtrl_calendar_main_pane = 2131231092;
   public static final int mtrl_calendar_months = 2131231093;
   public static final int mtrl_calendar_selection_frame = 2131231094;
   public static final int mtrl_calendar_text_input_frame = 2131231095;
   public static final int mtrl_calendar_year_selector_frame = 2131231096;
   public static final int mtrl_card_checked_layer_id = 2131231097;
   public static final int mtrl_child_content_container = 2131231098;
   public static final int mtrl_internal_children_alpha_tag = 2131231099;
   public static final int mtrl_picker_fullscreen = 2131231100;
   public static final int mtrl_picker_header = 2131231101;
   public static final int mtrl_picker_header_selection_text = 2131231102;
   public static final int mtrl_picker_header_title_and_selection = 2131231103;
   public static final int mtrl_picker_header_toggle = 2131231104;
   public static final int mtrl_picker_text_input_date = 2131231105;
   public static final int mtrl_picker_text_input_range_end = 2131231106;
   public static final int mtrl_picker_text_input_range_start = 2131231107;
   public static final int mtrl_picker_title_text = 2131231108;
   public static final int multiply = 2131231109;
   public static final int navigation_header_container = 2131231110;
   public static final int never = 2131231111;
   public static final int noScroll = 2131231112;
   public static final int none = 2131231113;
   public static final int normal = 2131231114;
   public static final int notification_background = 2131231115;
   public static final int notification_main_column = 2131231116;
   public static final int notification_main_column_container = 2131231117;
   public static final int off = 2131231118;
   public static final int on = 2131231119;
   public static final int onTouch = 2131231120;
   public static final int onlineIndicator = 2131231121;
   public static final int optAddDivider = 2131231122;
   public static final int optAdvanced = 2131231123;
   public static final int optAutoConversation = 2131231124;
   public static final int optCall = 2131231125;
   public static final int optCallSchedule = 2131231126;
   public static final int optClearCallLog = 2131231127;
   public static final int optColor = 2131231128;
   public static final int optDarkMode = 2131231129;
   public static final int optDeleteAll = 2131231130;
   public static final int optDeleteConversation = 2131231131;
   public static final int optEdit = 2131231132;
   public static final int optEditContact = 2131231133;
   public static final int optEditConversation = 2131231134;
   public static final int optFollow = 2131231135;
   public static final int optNotReceived = 2131231136;
   public static final int optNotSent = 2131231137;
   public static final int optProUpgrade = 2131231138;
   public static final int optRateThisApp = 2131231139;
   public static final int optRealMode = 2131231140;
   public static final int optReceiveCall = 2131231141;
   public static final int optReceiveVideoCall = 2131231142;
   public static final int optReceived = 2131231143;
   public static final int optRemoveCallLog = 2131231144;
   public static final int optRemoveContact = 2131231145;
   public static final int optRepeat = 2131231146;
   public static final int optSeen = 2131231147;
   public static final int optSetUnread = 2131231148;
   public static final int optSettings = 2131231149;
   public static final int optShare = 2131231150;
   public static final int optShareScreen = 2131231151;
   public static final int optShareScreenGroup = 2131231152;
   public static final int optShowTut = 2131231153;
   public static final int optTakeSnapshot = 2131231154;
   public static final int optVideoLibrary = 2131231155;
   public static final int optWatchVideo = 2131231156;
   public static final int outline = 2131231157;
   public static final int oval = 2131231158;
   public static final int parallax = 2131231159;
   public static final int parentPanel = 2131231160;
   public static final int parent_matrix = 2131231161;
   public static final int password_toggle = 2131231162;
   public static final int peekHeight = 2131231163;
   public static final int picture = 2131231164;
   public static final int pin = 2131231165;
   public static final int pixel = 2131231166;
   public static final int position = 2131231167;
   public static final int preset = 2131231168;
   public static final int progress = 2131231169;
   public static final int progressBar = 2131231170;
   public static final int progress_circular = 2131231171;
   public static final int progress_horizontal = 2131231172;
   public static final int radio = 2131231173;
   /**
    * Here a digit in the middle of the name decides the order: rb2Tabs comes before rb4Tabs, and
    * rl2Tabs before rl4Tabs further down. The comparison runs character by character, so '2' sorts
    * before '4'.
    */
   public static final int rb2Tabs = 2131231174;
   public static final int rb4Tabs = 2131231175;
   public static final int rbCallAfter = 2131231176;
   public static final int rbCallAt = 2131231177;
   public static final int rbCallNow = 2131231178;
   public static final int rbDelivered = 2131231179;
   public static final int rbFemale = 2131231180;
   public static final int rbImage = 2131231181;
   public static final int rbIncoming = 2131231182;
   public static final int rbMale = 2131231183;
   public static final int rbNewUI = 2131231184;
   public static final int rbOldUI = 2131231185;
   public static final int rbOutgoing = 2131231186;
   public static final int rbSeen = 2131231187;
   public static final int rbSent = 2131231188;
   public static final int rbTriggerByAudio = 2131231189;
   public static final int rbTriggerByImage = 2131231190;
   public static final int rbTriggerByMusic = 2131231191;
   public static final int rbTriggerByTime = 2131231192;
   public static final int rbTriggerByVideo = 2131231193;
   public static final int rbTriggerByWord = 2131231194;
   public static final int rbVideo = 2131231195;
   public static final int rectangle = 2131231196;
   public static final int regular = 2131231197;
   public static final int rgCallReceive = 2131231198;
   public static final int rgFrom = 2131231199;
   public static final int rgGender = 2131231200;
   public static final int rgMediaType = 2131231201;
   public static final int rgScreenType = 2131231202;
   public static final int rgStatus = 2131231203;
   public static final int rgTriggerType = 2131231204;
   public static final int rgTriggerType2 = 2131231205;
   public static final int rgWriteMessageType = 2131231206;
   public static final int right = 2131231207;
   public static final int right_icon = 2131231208;
   public static final int right_side = 2131231209;
   public static final int rl = 2131231210;
   public static final int rl2Tabs = 2131231211;
   public static final int rl4Tabs = 2131231212;
   public static final int rlAcceptCall = 2131231213;
   public static final int rlAdContainer = 2131231214;
   public static final int rlAdd = 2131231215;
   public static final int rlAddImage = 2131231216;
   public static final int rlAddStoryRoot = 2131231217;
   public static final int rlAudioContainer = 2131231218;
   public static final int rlAudioVisualizerContainer = 2131231219;
   public static final int rlBodyContainer = 2131231220;
   public static final int rlBottomButtonBG = 2131231221;
   public static final int rlBottomButtonContainer = 2131231222;
   public static final int rlBottomButtonContainerNew = 2131231223;
   public static final int rlBottomContainer = 2131231224;
   public static final int rlCamera = 2131231225;
   public static final int rlCameraContainer = 2131231226;
   public static final int rlChat = 2131231227;
   public static final int rlClick = 2131231228;
   public static final int rlComposeContainer = 2131231229;
   public static final int rlContactRoot = 2131231230;
   public static final int rlContainer = 2131231231;
   public static final int rlConversationDateRoot = 2131231232;
   public static final int rlConversationHeader = 2131231233;
   public static final int rlCreateContact = 2131231234;
   public static final int rlCreateGroup = 2131231235;
   public static final int rlCustomize = 2131231236;
   public static final int rlCustomizeMain = 2131231237;
   public static final int rlDarkMode = 2131231238;
   public static final int rlDeleteImage = 2131231239;
   public static final int rlDiscover = 2131231240;
   public static final int rlDummyBottom = 2131231241;
   public static final int rlDummyDateContainerForTutorial = 2131231242;
   public static final int rlEditImage = 2131231243;
   public static final int rlEditLike = 2131231244;
   public static final int rlFooter = 2131231245;
   public static final int rlFunsta = 2131231246;
   public static final int rlGamePad = 2131231247;
   public static final int rlGetContact = 2131231248;
   public static final int rlGroup = 2131231249;
   public static final int rlGroupProfilePicContainer = 2131231250;
   public static final int rlHeader = 2131231251;
   public static final int rlImageContainer = 2131231252;
   public static final int rlImagePreview = 2131231253;
   public static final int rlImageTextContainer = 2131231254;
   public static final int rlIncoming = 2131231255;
   public static final int rlInstagram = 2131231256;
   public static final int rlLikeReplyContainer = 2131231257;
   public static final int rlMainContainer = 2131231258;
   public static final int rlMainRoot = 2131231259;
   public static final int rlMedia = 2131231260;
   public static final int rlMediaContainer = 2131231261;
   public static final int rlMessageContainer = 2131231262;
   public static final int rlMessageContainerNew = 2131231263;
   public static final int rlMessageDelay = 2131231264;
   public static final int rlMic = 2131231265;
   public static final int rlMicContainer = 2131231266;
   public static final int rlMyFriendsStatus = 2131231267;
   public static final int rlMyStatus = 2131231268;
   public static final int rlNameContainer = 2131231269;
   public static final int rlNameInnerContainer = 2131231270;
   public static final int rlNoContacts = 2131231271;
   public static final int rlOnlineIndicatorNew = 2131231272;
   public static final int rlOnlineIndicatorNewVideo = 2131231273;
   public static final int rlPeople = 2131231274;
   public static final int rlProfilePicContainer = 2131231275;
   public static final int rlProgress = 2131231276;
   public static final int rlRate = 2131231277;
   public static final int rlRejectCall = 2131231278;
   public static final int rlRoot = 2131231279;
   public static final int rlSaveContainer = 2131231280;
   public static final int rlScreenType = 2131231281;
   public static final int rlSearchContainer = 2131231282;
   public static final int rlSearchContainerNew = 2131231283;
   public static final int rlSeekContainer = 2131231284;
   public static final int rlSelectedContainer = 2131231285;
   public static final int rlSendButtonContainer = 2131231286;
   public static final int rlSettings = 2131231287;
   public static final int rlShare = 2131231288;
   public static final int rlStatusRow = 2131231289;
   public static final int rlStoryItemRoot = 2131231290;
   public static final int rlTaskBar = 2131231291;
   public static final int rlTextContainer = 2131231292;
   public static final int rlTimeContainer = 2131231293;
   public static final int rlTimeFormat = 2131231294;
   public static final int rlTitleBg = 2131231295;
   public static final int rlTopContainer = 2131231296;
   public static final int rlTouchOverlay = 2131231297;
   public static final int rlTriggerTimeContainer = 2131231298;
   public static final int rlTriggerTimeWordContainer = 2131231299;
   public static final int rlTriggerWordContainer = 2131231300;
   public static final int rlTwitter = 2131231301;
   public static final int rlTypingDelay = 2131231302;
   public static final int rlVideoLibraryItem = 2131231303;
   public static final int rlVideoPlay = 2131231304;
   public static final int rlVolumeContainer = 2131231305;
   public static final int rlVolumeContainerMain = 2131231306;
   public static final int rlWatchAllContainer = 2131231307;
   public static final int rlWhatsMock = 2131231308;
   public static final int rlWhatsappShare = 2131231309;
   public static final int rlWriteMessageContainer = 2131231310;
   public static final int rlWriteMessageUI = 2131231311;
   public static final int rootView = 2131231312;
   public static final int rounded = 2131231313;
   public static final int rvCallSchedule = 2131231314;
   public static final int rvContact = 2131231315;
   /**
    * rvConversation and conversation (2131230866) are separate constants with different values.
    * Each name has its own number, and related-looking names share nothing.
    */
   public static final int rvConversation = 2131231316;
   public static final int rvGroupMembers = 2131231317;
   public static final int rvStatus = 2131231318;
   public static final int rvStatusEntry = 2131231319;
   public static final int rvStories = 2131231320;
   public static final int rvVideos = 2131231321;
   public static final int save_non_transition_alpha = 2131231322;
   public static final int save_overlay_view = 2131231323;
   public static final int scale = 2131231324;
   public static final int screen = 2131231325;
   public static final int scroll = 2131231326;
   public static final int scrollIndicatorDown = 2131231327;
   public static final int scrollIndicatorUp = 2131231328;
   public static final int scrollView = 2131231329;
   public static final int scrollable = 2131231330;
   public static final int search_badge = 2131231331;
   public static final int search_bar = 2131231332;
   public static final int search_button = 2131231333;
   public static final int search_close_btn = 2131231334;
   public static final int search_edit_frame = 2131231335;
   public static final int search_go_btn = 2131231336;
   public static final int search_mag_icon = 2131231337;
   public static final int search_plate = 2131231338;
   public static final int search_src_text = 2131231339;
   public static final int search_voice_btn = 2131231340;
   public static final int seconds = 2131231341;
   public static final int seekVideo = 2131231342;
   public static final int select_dialog_listview = 2131231343;
   public static final int selected = 2131231344;
   public static final int shades_divider = 2131231345;
   public static final int shades_layout = 2131231346;
   public static final int shadowBorder = 2131231347;
   public static final int shortcut = 2131231348;
   public static final int showCustom = 2131231349;
   public static final int showHome = 2131231350;
   public static final int showTitle = 2131231351;
   public static final int skipCollapsed = 2131231352;
   public static final int slide = 2131231353;
   public static final int smallLabel = 2131231354;
   public static final int snackbar_action = 2131231355;
   public static final int snackbar_text = 2131231356;
   public static final int snap = 2131231357;
   public static final int snapMargins = 2131231358;
   public static final int spacer = 2131231359;
   public static final int split_action_bar = 2131231360;
   public static final int square = 2131231361;
   public static final int squareView = 2131231362;
   public static final int src_atop = 2131231363;
   public static final int src_in = 2131231364;
   public static final int src_over = 2131231365;
   public static final int standard = 2131231366;
   public static final int start = 2131231367;
   public static final int startAppBanner = 2131231368;
   public static final int statusProgress = 2131231369;
   public static final int status_bar_latest_event_content = 2131231370;
   public static final int stereo = 2131231371;
   public static final int story = 2131231372;
   public static final int stretch = 2131231373;
   public static final int submenuarrow = 2131231374;
   public static final int submit_area = 2131231375;
   public static final int surface = 2131231376;
   public static final int surface_view = 2131231377;
   public static final int surface_view_root = 2131231378;
   public static final int svOurApps = 2131231379;
   public static final int swDarkMode = 2131231380;
   public static final int swTwentyFourHourTime = 2131231381;
   public static final int tabMode = 2131231382;
   public static final int tag_accessibility_actions = 2131231383;
   public static final int tag_accessibility_clickable_spans = 2131231384;
   public static final int tag_accessibility_heading = 2131231385;
   public static final int tag_accessibility_pane_title = 2131231386;
   public static final int tag_screen_reader_focusable = 2131231387;
   public static final int tag_transition_group = 2131231388;
   public static final int tag_unhandled_key_event_manager = 2131231389;
   public static final int tag_unhandled_key_listeners = 2131231390;
   public static final int takePicture = 2131231391;
   public static final int test_checkbox_android_button_tint = 2131231392;
   public static final int test_checkbox_app_button_tint = 2131231393;
   public static final int text = 2131231394;
   /**
    * text2 (2131231395) comes after text (2131231394). The next entry, textEnd, starts with the
    * same "text" and sorts after it because 'E' has a higher code than '2'.
    */
   public static final int text2 = 2131231395;
   public static final int textEnd = 2131231396;
   public static final int textSpacerNoButtons = 2131231397;
   public static final int textSpacerNoTitle = 2131231398;
   public static final int textStart = 2131231399;
   public static final int text_input_end_icon = 2131231400;
   public static final int text_input_start_icon = 2131231401;
   public static final int textinput_counter = 2131231402;
   public static final int textinput_error = 2131231403;
   public static final int textinput_helper_text = 2131231404;
   public static final int texture = 2131231405;
   public static final int texture_view = 2131231406;
   public static final int time = 2131231407;
   public static final int timePicker = 2131231408;
   public static final int title = 2131231409;
   public static final int titleDividerNoCustom = 2131231410;
   public static final int title_template = 2131231411;
   public static final int tlIndicator = 2131231412;
   public static final int top = 2131231413;
   public static final int topBorder = 2131231414;
   public static final int topBorder2 = 2131231415;
   public static final int topPanel = 2131231416;
   public static final int torch = 2131231417;
   public static final int touch_outside = 2131231418;
   public static final int transition_current_scene = 2131231419;
   public static final int transition_layout_save = 2131231420;
   public static final int transition_position = 2131231421;
   public static final int transition_scene_layoutid_cache = 2131231422;
   public static final int transition_transform = 2131231423;
   public static final int transparency_layout = 2131231424;
   public static final int transparency_seekbar = 2131231425;
   public static final int transparency_text = 2131231426;
   public static final int transparency_title = 2131231427;
   public static final int trigger_word = 2131231428;
   /**
    * tv (2131231429) comes before tv1, tv2 and tv3. The bare prefix sorts first, and then the
    * numbered forms follow in order.
    */
   public static final int tv = 2131231429;
   public static final int tv1 = 2131231430;
   public static final int tv2 = 2131231431;
   public static final int tv3 = 2131231432;
   public static final int tvAddContact = 2131231433;
   public static final int tvAddMembers = 2131231434;
   public static final int tvAddNewMember = 2131231435;
   public static final int tvAdvanced = 2131231436;
   public static final int tvAppInfo = 2131231437;
   public static final int tvAppName = 2131231438;
   public static final int tvAudioLength = 2131231439;
   public static final int tvCall = 2131231440;
   public static final int tvCallAfter = 2131231441;
   public static final int tvCallAt = 2131231442;
   public static final int tvCallScheduled = 2131231443;
   public static final int tvCallTime = 2131231444;
   public static final int tvCallerName = 2131231445;
   public static final int tvCancel = 2131231446;
   public static final int tvCaption = 2131231447;
   public static final int tvChats = 2131231448;
   public static final int tvColor = 2131231449;
   public static final int tvContactName = 2131231450;
   public static final int tvCreateGroup = 2131231451;
   public static final int tvCreateUser = 2131231452;
   public static final int tvDate = 2131231453;
   public static final int tvDuration = 2131231454;
   public static final int tvEditLikes = 2131231455;
   public static final int tvEditTime = 2131231456;
   public static final int tvGroupMemberName = 2131231457;
   public static final int tvHeaderAbout = 2131231458;
   public static final int tvHeaderAboutData = 2131231459;
   public static final int tvHeaderContactName = 2131231460;
   public static final int tvInstallWhatsFun = 2131231461;
   public static final int tvLastMessage = 2131231462;
   public static final int tvLikeCount = 2131231463;
   public static final int tvMemberName = 2131231464;
   public static final int tvMembers = 2131231465;
   public static final int tvMessage = 2131231466;
   public static final int tvMessageContainer = 2131231467;
   public static final int tvMessageDelay = 2131231468;
   public static final int tvName = 2131231469;
   public static final int tvNegative = 2131231470;
   public static final int tvNeutral = 2131231471;
   public static final int tvNewFeaturesLabel = 2131231472;
   public static final int tvNoContacts = 2131231473;
   public static final int tvNoMembers = 2131231474;
   public static final int tvOk = 2131231475;
   public static final int tvOnlineStatus = 2131231476;
   public static final int tvPeople = 2131231477;
   public static final int tvPlayTime = 2131231478;
   public static final int tvPositive = 2131231479;
   public static final int tvProFeatures = 2131231480;
   public static final int tvProFeaturesLabel = 2131231481;
   public static final int tvQrCode = 2131231482;
   public static final int tvRateApp = 2131231483;
   public static final int tvRateButtonText = 2131231484;
   public static final int tvRateText = 2131231485;
   public static final int tvRecentUpdates = 2131231486;
   public static final int tvReply = 2131231487;
   public static final int tvSave = 2131231488;
   public static final int tvSave2 = 2131231489;
   public static final int tvSaveFullImage = 2131231490;
   public static final int tvScreenType = 2131231491;
   public static final int tvSearchHint = 2131231492;
   public static final int tvSeenCount = 2131231493;
   public static final int tvSelectFromContact = 2131231494;
   public static final int tvSelectedContacts = 2131231495;
   public static final int tvSelectedGroupMemberName = 2131231496;
   public static final int tvShare = 2131231497;
   public static final int tvShareOnWhatsApp = 2131231498;
   public static final int tvStatus = 2131231499;
   public static final int tvStatusCount = 2131231500;
   public static final int tvStatusDate = 2131231501;
   public static final int tvTapToRemove = 2131231502;
   public static final int tvText = 2131231503;
   public static final int tvTime = 2131231504;
   public static final int tvTitle = 2131231505;
   public static final int tvTitle1 = 2131231506;
   public static final int tvTitle2 = 2131231507;
   /**
    * tvTr, tvTrTm and tvTrTp keep their short names as they stand. Their values are 2131231508 to
    * 2131231510, in order.
    */
   public static final int tvTr = 2131231508;
   public static final int tvTrTm = 2131231509;
   public static final int tvTrTp = 2131231510;
   public static final int tvTriggerTime = 2131231511;
   public static final int tvTriggerType = 2131231512;
   public static final int tvTriggerWords = 2131231513;
   public static final int tvTypingDelay = 2131231514;
   public static final int tvTypingDelayLabel = 2131231515;
   public static final int tvUnreadCount = 2131231516;
   public static final int tvUnreadPeopleCount = 2131231517;
   public static final int tvVideoName = 2131231518;
   public static final int tvWord = 2131231519;
   /**
    * unchecked (2131231520) is a separate entry from checked (2131230842). The two are far apart
    * because they start with different letters.
    */
   public static final int unchecked = 2131231520;
   public static final int uniform = 2131231521;
   public static final int unlabeled = 2131231522;
   public static final int up = 2131231523;
   public static final int useLogo = 2131231524;
   public static final int video = 2131231525;
   public static final int viewDivider = 2131231526;
   public static final int viewDivider2 = 2131231527;
   public static final int view_offset_helper = 2131231528;
   public static final int visible = 2131231529;
   public static final int visible_removing_fragment_view_tag = 2131231530;
   public static final int vpMainViewPager = 2131231531;
   public static final int vpStatusViewPager = 2131231532;
   public static final int vvReceiverVideo = 2131231533;
   public static final int vvVideo = 2131231534;
   public static final int webLeadboltBanner = 2131231535;
   public static final int wide = 2131231536;
   public static final int withText = 2131231537;
   /**
    * Some names, such as wrap_content, match words used elsewhere in the platform. Here each is
    * still only an id name with its own value, 2131231538.
    */
   public static final int wrap_content = 2131231538;
   /**
    * This is the last value in the block, 2131231539, at position 819 counted from 2131230720. A
    * new id that sorts last would continue at 2131231540.
    */
   public static final int zoom = 2131231539;

   /**
    * The private constructor and the final class mean nothing can create or extend R$id. The class
    * exists only to hold the static constants above.
    */
   private R$id() {
   }
}
