package net.ixnotix.praecomanager;

/* Application resource ids. */

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int praeco_border = 2131034832;

        public static int praeco_brown = 2131034833;

        public static int praeco_brown_dark = 2131034834;

        public static int praeco_card = 2131034835;

        public static int praeco_cream = 2131034836;

        public static int praeco_error = 2131034837;

        public static int praeco_mine = 2131034838;

        public static int praeco_olive = 2131034839;

        public static int praeco_text = 2131034840;

        public static int praeco_text_muted = 2131034841;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_card = 2131165305;

        public static int bg_card_highlight = 2131165306;

        public static int bg_notice = 2131165307;

        public static int bg_photo = 2131165308;

        public static int bg_pill = 2131165309;

        public static int bg_today = 2131165310;

        public static int ic_add = 2131165324;

        public static int ic_calendar = 2131165326;

        public static int ic_chevron_left = 2131165333;

        public static int ic_chevron_right = 2131165334;

        public static int ic_close = 2131165337;

        public static int ic_folder = 2131165338;

        public static int ic_mail = 2131165343;

        public static int ic_more = 2131165344;

        public static int ic_people = 2131165349;

        public static int ic_person_placeholder = 2131165350;

        public static int logo = 2131165352;
    }

    public static final class id {
        private id() {
        }

        public static int action_add_active = 2131230768;

        public static int action_autofill = 2131230769;

        public static int action_cards = 2131230777;

        public static int action_categories = 2131230778;

        public static int action_counts = 2131230781;

        public static int action_delete = 2131230782;

        public static int action_edit = 2131230784;

        public static int action_export = 2131230785;

        public static int action_filter = 2131230786;

        public static int action_load_images = 2131230788;

        public static int action_logout = 2131230789;

        public static int action_print = 2131230795;

        public static int action_profile = 2131230796;

        public static int action_show_inactive = 2131230797;

        public static int action_sort = 2131230798;

        public static int action_sort_items = 2131230799;

        public static int action_toggle = 2131230801;

        public static int bottom_nav = 2131230824;

        public static int buttons = 2131230827;

        public static int calendar_grid = 2131230828;

        public static int card = 2131230830;

        public static int card_actions = 2131230831;

        public static int card_badge = 2131230832;

        public static int card_detail = 2131230833;

        public static int card_subtitle = 2131230834;

        public static int card_title = 2131230835;

        public static int cell_mark = 2131230836;

        public static int cell_num = 2131230837;

        public static int check_box = 2131230845;

        public static int check_root = 2131230846;

        public static int check_text = 2131230847;

        public static int content = 2131230860;

        public static int day_bar = 2131230871;

        public static int day_date = 2131230872;

        public static int day_feast = 2131230873;

        public static int day_root = 2131230874;

        public static int empty = 2131230906;

        public static int fab = 2131230914;

        public static int form = 2131230929;

        public static int list = 2131230967;

        public static int login_button = 2131230970;

        public static int login_error = 2131230971;

        public static int login_progress = 2131230972;

        public static int mass = 2131230976;

        public static int message = 2131230999;

        public static int message_body = 2131231000;

        public static int message_head = 2131231001;

        public static int month_label = 2131231005;

        public static int nav_email = 2131231036;

        public static int nav_lectors = 2131231037;

        public static int nav_more = 2131231038;

        public static int nav_organize = 2131231039;

        public static int nav_schedule = 2131231040;

        public static int next_month = 2131231049;

        public static int notice = 2131231053;

        public static int password = 2131231067;

        public static int person_avail = 2131231073;

        public static int person_details = 2131231074;

        public static int person_name = 2131231075;

        public static int person_photo = 2131231076;

        public static int person_root = 2131231077;

        public static int prev_month = 2131231083;

        public static int privacy_link = 2131231084;

        public static int progress = 2131231085;

        public static int rich = 2131231092;

        public static int save = 2131231099;

        public static int search = 2131231110;

        public static int section = 2131231135;

        public static int status = 2131231167;

        public static int subtitle = 2131231172;

        public static int swipe = 2131231173;

        public static int tab_content = 2131231175;

        public static int tabs = 2131231176;

        public static int title = 2131231207;

        public static int toolbar = 2131231211;

        public static int top = 2131231212;

        public static int username = 2131231228;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_form = 2131427356;

        public static int activity_host = 2131427357;

        public static int activity_login = 2131427358;

        public static int activity_main = 2131427359;

        public static int activity_message_view = 2131427360;

        public static int cell_day = 2131427361;

        public static int fragment_list_top = 2131427378;

        public static int fragment_roster = 2131427379;

        public static int fragment_schedule = 2131427380;

        public static int fragment_tabs = 2131427381;

        public static int part_form = 2131427439;

        public static int part_list = 2131427440;

        public static int part_nav = 2131427441;

        public static int part_toolbar = 2131427442;

        public static int row_buttons = 2131427443;

        public static int row_card = 2131427444;

        public static int row_check = 2131427445;

        public static int row_day = 2131427446;

        public static int row_mass = 2131427447;

        public static int row_message = 2131427448;

        public static int row_notice = 2131427449;

        public static int row_person = 2131427450;

        public static int row_rich = 2131427451;

        public static int row_section = 2131427452;

        public static int row_title = 2131427453;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav = 2131558400;

        public static int checklist_menu = 2131558401;

        public static int documents_menu = 2131558402;

        public static int form_menu = 2131558403;

        public static int lectors_menu = 2131558404;

        public static int log_menu = 2131558405;

        public static int main_menu = 2131558406;

        public static int message_menu = 2131558407;

        public static int org_event_menu = 2131558408;

        public static int schedule_menu = 2131558409;

        public static int show_inactive_menu = 2131558410;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_foreground = 2131623937;

        public static int ic_launcher_round = 2131623938;
    }

    public static final class plurals {
        private plurals() {
        }

        public static int send_confirm = 2131689473;

        public static int shift_count = 2131689474;
    }

    public static final class string {
        private string() {
        }

        public static int account = 2131755035;

        public static int activate = 2131755036;

        public static int active = 2131755037;

        public static int add = 2131755038;

        public static int add_active_lectors = 2131755039;

        public static int add_active_lectors_confirm = 2131755040;

        public static int add_availability = 2131755041;

        public static int add_default = 2131755042;

        public static int add_email = 2131755043;

        public static int add_event = 2131755044;

        public static int add_lector = 2131755045;

        public static int add_lector_note = 2131755046;

        public static int add_linked_note = 2131755047;

        public static int add_note = 2131755048;

        public static int add_position = 2131755049;

        public static int add_rosternote = 2131755050;

        public static int add_rostersection = 2131755051;

        public static int add_schedule_attachment = 2131755052;

        public static int add_schedulenote = 2131755053;

        public static int add_shift = 2131755054;

        public static int add_timeslot = 2131755055;

        public static int addrbook_none = 2131755056;

        public static int address1 = 2131755057;

        public static int address2 = 2131755058;

        public static int address_book = 2131755059;

        public static int all = 2131755060;

        public static int all_categories = 2131755061;

        public static int app_name = 2131755063;

        public static int apply = 2131755065;

        public static int autofill = 2131755066;

        public static int autofill_confirm = 2131755067;

        public static int autofill_created = 2131755068;

        public static int autofill_dry_run = 2131755069;

        public static int autofill_dry_tag = 2131755070;

        public static int autofill_extra = 2131755071;

        public static int autofill_from_prev = 2131755072;

        public static int autofill_from_timeslots = 2131755073;

        public static int autofill_info = 2131755074;

        public static int autofill_run = 2131755075;

        public static int autofill_source = 2131755076;

        public static int autofill_source_hint = 2131755077;

        public static int availability = 2131755078;

        public static int availability_hint = 2131755079;

        public static int availability_none = 2131755080;

        public static int bcc_all = 2131755081;

        public static int body = 2131755082;

        public static int built_in = 2131755089;

        public static int cancel = 2131755097;

        public static int cards_generate = 2131755098;

        public static int cards_helper = 2131755099;

        public static int cards_load = 2131755100;

        public static int cards_need_lector = 2131755101;

        public static int cards_none = 2131755102;

        public static int checklist_progress = 2131755106;

        public static int city = 2131755107;

        public static int clear = 2131755108;

        public static int color_background = 2131755110;

        public static int color_invalid = 2131755111;

        public static int color_optional = 2131755112;

        public static int color_preview = 2131755113;

        public static int color_soft_background = 2131755114;

        public static int color_soft_text = 2131755115;

        public static int color_text = 2131755116;

        public static int colors_hint = 2131755117;

        public static int confirm_password = 2131755118;

        public static int content_add = 2131755119;

        public static int content_desc = 2131755120;

        public static int content_edit = 2131755121;

        public static int content_lector_info = 2131755122;

        public static int content_none = 2131755123;

        public static int content_page = 2131755124;

        public static int content_public_contact = 2131755125;

        public static int content_public_home = 2131755126;

        public static int content_public_info = 2131755127;

        public static int content_title = 2131755128;

        public static int coord_note = 2131755129;

        public static int coord_note_help = 2131755130;

        public static int coord_prefix = 2131755131;

        public static int coord_prefix_help = 2131755132;

        public static int copy_link = 2131755133;

        public static int current_password = 2131755134;

        public static int date = 2131755135;

        public static int date_from = 2131755136;

        public static int date_range = 2131755137;

        public static int date_until = 2131755138;

        public static int day = 2131755139;

        public static int deactivate = 2131755140;

        public static int default_lector = 2131755141;

        public static int default_lector_line = 2131755142;

        public static int delete = 2131755143;

        public static int delete_checklist_confirm = 2131755144;

        public static int delete_confirm = 2131755145;

        public static int delete_doc_confirm = 2131755146;

        public static int delete_event_confirm = 2131755147;

        public static int delete_note_confirm = 2131755148;

        public static int deleted = 2131755149;

        public static int delivery_log = 2131755150;

        public static int delivery_receipt = 2131755151;

        public static int description = 2131755152;

        public static int docs_in_category = 2131755153;

        public static int downloading = 2131755154;

        public static int draft = 2131755155;

        public static int edit = 2131755156;

        public static int edit_availability = 2131755157;

        public static int edit_event = 2131755158;

        public static int edit_lector = 2131755159;

        public static int edit_lector_note = 2131755160;

        public static int edit_note = 2131755161;

        public static int edit_position = 2131755162;

        public static int edit_rosternote = 2131755163;

        public static int edit_rostersection = 2131755164;

        public static int edit_schedulenote = 2131755165;

        public static int edit_shift = 2131755166;

        public static int edit_timeslot = 2131755167;

        public static int email = 2131755168;

        public static int email_addresses = 2131755169;

        public static int email_bcc = 2131755170;

        public static int email_cc = 2131755171;

        public static int email_error = 2131755172;

        public static int email_from = 2131755173;

        public static int email_hint = 2131755174;

        public static int email_inbox_tab = 2131755175;

        public static int email_label = 2131755176;

        public static int email_locked = 2131755177;

        public static int email_none = 2131755178;

        public static int email_not_sent = 2131755179;

        public static int email_partial = 2131755180;

        public static int email_send_tab = 2131755181;

        public static int email_sent = 2131755182;

        public static int email_sent_saved = 2131755183;

        public static int email_sent_saved_to = 2131755184;

        public static int email_to = 2131755185;

        public static int email_type = 2131755186;

        public static int emails_none = 2131755187;

        public static int emails_save_first = 2131755188;

        public static int end_date = 2131755189;

        public static int enter_credentials = 2131755190;

        public static int err_availability = 2131755191;

        public static int err_current_required = 2131755192;

        public static int err_current_wrong = 2131755193;

        public static int err_date = 2131755194;

        public static int err_description = 2131755195;

        public static int err_email_duplicate = 2131755196;

        public static int err_email_invalid = 2131755197;

        public static int err_email_required = 2131755198;

        public static int err_email_too_many = 2131755199;

        public static int err_email_type = 2131755200;

        public static int err_file_too_large = 2131755201;

        public static int err_file_type = 2131755202;

        public static int err_invalid_credentials = 2131755203;

        public static int err_language_invalid = 2131755204;

        public static int err_language_unavailable = 2131755205;

        public static int err_load_failed = 2131755206;

        public static int err_locked = 2131755207;

        public static int err_login_failed = 2131755208;

        public static int err_month = 2131755209;

        public static int err_need_lector = 2131755210;

        public static int err_need_note = 2131755211;

        public static int err_need_start = 2131755212;

        public static int err_no_recipient = 2131755213;

        public static int err_not_found = 2131755214;

        public static int err_not_manager = 2131755215;

        public static int err_password_empty = 2131755216;

        public static int err_password_mismatch = 2131755217;

        public static int err_password_short = 2131755218;

        public static int err_position = 2131755219;

        public static int err_required = 2131755220;

        public static int err_save_failed = 2131755221;

        public static int err_scan = 2131755222;

        public static int err_server = 2131755223;

        public static int err_server_outdated = 2131755224;

        public static int err_time = 2131755225;

        public static int err_title = 2131755226;

        public static int err_username_empty = 2131755227;

        public static int err_username_taken = 2131755228;

        public static int err_virus = 2131755229;

        public static int event = 2131755232;

        public static int event_delete_confirm = 2131755233;

        public static int events_heading = 2131755234;

        public static int export_draft = 2131755235;

        public static int export_kind = 2131755236;

        public static int export_open = 2131755237;

        public static int export_pdf = 2131755238;

        public static int export_pdf_bw = 2131755239;

        public static int export_pdf_cal = 2131755240;

        public static int export_pdf_cal_bw = 2131755241;

        public static int export_png = 2131755242;

        public static int export_png_weekday = 2131755243;

        public static int export_png_weekend = 2131755244;

        public static int export_schedule = 2131755245;

        public static int file_attachments = 2131755249;

        public static int first_name = 2131755250;

        public static int format_date_full = 2131755251;

        public static int format_day_long = 2131755252;

        public static int format_month_year = 2131755253;

        public static int greeting = 2131755254;

        public static int hidden_slots = 2131755255;

        public static int identity = 2131755258;

        public static int image_path = 2131755259;

        public static int inactive = 2131755260;

        public static int inbox_attachments = 2131755261;

        public static int inbox_cc = 2131755262;

        public static int inbox_empty = 2131755263;

        public static int inbox_from = 2131755264;

        public static int inbox_load_images = 2131755265;

        public static int inbox_no_subject = 2131755266;

        public static int inbox_showing = 2131755267;

        public static int inbox_sort_from_az = 2131755268;

        public static int inbox_sort_from_za = 2131755269;

        public static int inbox_sort_newest = 2131755270;

        public static int inbox_sort_oldest = 2131755271;

        public static int inbox_sort_subject_az = 2131755272;

        public static int inbox_sort_subject_za = 2131755273;

        public static int inbox_to = 2131755274;

        public static int insert_tag = 2131755275;

        public static int landscape = 2131755277;

        public static int language_hint = 2131755278;

        public static int language_site_default = 2131755279;

        public static int last_name = 2131755280;

        public static int lectionary_short = 2131755281;

        public static int lector = 2131755282;

        public static int lector_activate_confirm = 2131755283;

        public static int lector_cards = 2131755284;

        public static int lector_deactivate_confirm = 2131755285;

        public static int lector_note_delete_confirm = 2131755286;

        public static int lector_notes = 2131755287;

        public static int lector_optional = 2131755288;

        public static int lector_shifts = 2131755289;

        public static int lector_shifts_enable = 2131755290;

        public static int lector_shifts_warning = 2131755291;

        public static int lector_tags = 2131755292;

        public static int lector_tags_warning = 2131755293;

        public static int lectors_active = 2131755294;

        public static int lectors_inactive = 2131755295;

        public static int link_copied = 2131755296;

        public static int linked_documents = 2131755297;

        public static int linked_notes = 2131755298;

        public static int log_action = 2131755299;

        public static int log_desc = 2131755300;

        public static int log_empty = 2131755301;

        public static int log_filter = 2131755302;

        public static int log_from = 2131755303;

        public static int log_in = 2131755304;

        public static int log_newer = 2131755305;

        public static int log_no_user = 2131755306;

        public static int log_older = 2131755307;

        public static int log_out = 2131755308;

        public static int log_out_confirm = 2131755309;

        public static int log_page_info = 2131755310;

        public static int log_search = 2131755311;

        public static int log_title = 2131755312;

        public static int log_to = 2131755313;

        public static int log_user = 2131755314;

        public static int make_private = 2131755330;

        public static int manage_categories = 2131755331;

        public static int manager = 2131755332;

        public static int manager_notes = 2131755333;

        public static int manager_self_confirm = 2131755334;

        public static int mass = 2131755335;

        public static int mass_hint = 2131755336;

        public static int mass_optional = 2131755337;

        public static int match_day_color = 2131755338;

        public static int month = 2131755361;

        public static int move_category = 2131755362;

        public static int move_down = 2131755363;

        public static int move_up = 2131755364;

        public static int my_profile = 2131755427;

        public static int name = 2131755428;

        public static int new_checklist = 2131755429;

        public static int new_event = 2131755430;

        public static int new_item_hint = 2131755431;

        public static int new_note = 2131755432;

        public static int new_password = 2131755433;

        public static int next = 2131755434;

        public static int no_browser = 2131755435;

        public static int no_categories = 2131755436;

        public static int no_changes = 2131755437;

        public static int no_checklists = 2131755438;

        public static int no_connection = 2131755439;

        public static int no_docs = 2131755440;

        public static int no_events = 2131755441;

        public static int no_items = 2131755442;

        public static int no_lectors = 2131755443;

        public static int no_mass_heading = 2131755444;

        public static int no_matches = 2131755445;

        public static int no_name = 2131755446;

        public static int no_notes = 2131755447;

        public static int no_positions = 2131755448;

        public static int no_timeslots = 2131755449;

        public static int no_viewer = 2131755450;

        public static int none = 2131755451;

        public static int not_on_roster = 2131755452;

        public static int note = 2131755453;

        public static int note_optional = 2131755454;

        public static int notes_desc = 2131755455;

        public static int notes_none = 2131755456;

        public static int notes_save_first = 2131755457;

        public static int nothing_here = 2131755458;

        public static int nothing_scheduled = 2131755459;

        public static int offline_notice = 2131755460;

        public static int open_document = 2131755461;

        public static int open_shifts_count = 2131755462;

        public static int org_checklists = 2131755463;

        public static int org_documents = 2131755464;

        public static int org_events = 2131755465;

        public static int org_notes = 2131755466;

        public static int orientation = 2131755467;

        public static int paper_a4 = 2131755468;

        public static int paper_legal = 2131755469;

        public static int paper_letter = 2131755470;

        public static int paper_size = 2131755471;

        public static int password = 2131755472;

        public static int password_hint = 2131755473;

        public static int password_keep_hint = 2131755474;

        public static int password_new_hint = 2131755475;

        public static int password_none = 2131755476;

        public static int password_saved = 2131755477;

        public static int phone1 = 2131755483;

        public static int phone2 = 2131755484;

        public static int pick_lector = 2131755485;

        public static int portrait = 2131755486;

        public static int position = 2131755487;

        public static int previous = 2131755488;

        public static int print_pdf = 2131755489;

        public static int privacy_policy = 2131755490;

        public static int profile_saved = 2131755491;

        public static int public_badge = 2131755492;

        public static int range_end = 2131755493;

        public static int range_start = 2131755494;

        public static int read_receipt = 2131755495;

        public static int recipients_hint = 2131755496;

        public static int reminders_body_help = 2131755497;

        public static int reminders_send = 2131755498;

        public static int reminders_send_help = 2131755499;

        public static int reminders_tokens = 2131755500;

        public static int remove = 2131755501;

        public static int remove_item = 2131755502;

        public static int rename = 2131755503;

        public static int roster_availability_hint = 2131755504;

        public static int roster_media = 2131755505;

        public static int roster_note = 2131755506;

        public static int roster_role = 2131755507;

        public static int roster_section = 2131755508;

        public static int salutation = 2131755509;

        public static int save = 2131755510;

        public static int saved = 2131755511;

        public static int schedule_attachments = 2131755512;

        public static int schedule_attachments_empty = 2131755513;

        public static int search_name = 2131755515;

        public static int section_address = 2131755519;

        public static int section_availability = 2131755520;

        public static int section_contact = 2131755521;

        public static int section_email = 2131755522;

        public static int section_language = 2131755523;

        public static int section_personal = 2131755524;

        public static int section_roster_availability = 2131755525;

        public static int section_security = 2131755526;

        public static int security_app_timeout = 2131755527;

        public static int security_app_timeout_help = 2131755528;

        public static int security_failed = 2131755529;

        public static int security_failed_help = 2131755530;

        public static int security_lockout = 2131755531;

        public static int security_lockout_help = 2131755532;

        public static int security_timeout = 2131755533;

        public static int security_timeout_help = 2131755534;

        public static int send = 2131755535;

        public static int send_reminders = 2131755536;

        public static int send_separately_note = 2131755537;

        public static int send_unknown_body = 2131755538;

        public static int send_unknown_title = 2131755539;

        public static int sending = 2131755540;

        public static int sending_send_as = 2131755541;

        public static int sending_send_as_help = 2131755542;

        public static int sending_signature = 2131755543;

        public static int sending_signature_help = 2131755544;

        public static int server_encryption = 2131755545;

        public static int server_encryption_help = 2131755546;

        public static int server_host = 2131755547;

        public static int server_imap = 2131755548;

        public static int server_imap_intro = 2131755549;

        public static int server_port = 2131755550;

        public static int server_save_sent = 2131755551;

        public static int server_sent_copies = 2131755552;

        public static int server_sent_folder_choose = 2131755553;

        public static int server_sent_folder_failed = 2131755554;

        public static int server_sent_folder_help = 2131755555;

        public static int server_sent_folder_loading = 2131755556;

        public static int server_sent_folder_required = 2131755557;

        public static int server_sign_in = 2131755558;

        public static int server_smtp = 2131755559;

        public static int session_expired = 2131755560;

        public static int settings = 2131755561;

        public static int settings_availability = 2131755562;

        public static int settings_availability_desc = 2131755563;

        public static int settings_colors = 2131755564;

        public static int settings_colors_desc = 2131755565;

        public static int settings_coord = 2131755566;

        public static int settings_coord_desc = 2131755567;

        public static int settings_desc = 2131755568;

        public static int settings_email = 2131755569;

        public static int settings_general = 2131755570;

        public static int settings_positions = 2131755571;

        public static int settings_positions_desc = 2131755572;

        public static int settings_reminders = 2131755573;

        public static int settings_reminders_desc = 2131755574;

        public static int settings_roster = 2131755575;

        public static int settings_rosternotes = 2131755576;

        public static int settings_rosternotes_desc = 2131755577;

        public static int settings_rostersections = 2131755578;

        public static int settings_rostersections_desc = 2131755579;

        public static int settings_schedule = 2131755580;

        public static int settings_schedulenotes = 2131755581;

        public static int settings_schedulenotes_desc = 2131755582;

        public static int settings_security = 2131755583;

        public static int settings_security_desc = 2131755584;

        public static int settings_sending = 2131755585;

        public static int settings_sending_desc = 2131755586;

        public static int settings_server = 2131755587;

        public static int settings_server_desc = 2131755588;

        public static int settings_site = 2131755589;

        public static int settings_site_desc = 2131755590;

        public static int settings_timeslots = 2131755591;

        public static int settings_timeslots_desc = 2131755592;

        public static int share_public = 2131755593;

        public static int shift_counts = 2131755594;

        public static int shift_delete_confirm = 2131755595;

        public static int show_inactive = 2131755596;

        public static int show_on_roster = 2131755597;

        public static int site_ical_title = 2131755600;

        public static int site_ical_title_help = 2131755601;

        public static int site_language_default = 2131755602;

        public static int site_language_help = 2131755603;

        public static int site_page_subtitle = 2131755604;

        public static int site_page_subtitle_help = 2131755605;

        public static int site_page_title = 2131755606;

        public static int site_page_title_help = 2131755607;

        public static int site_timezone = 2131755608;

        public static int site_timezone_help = 2131755609;

        public static int size_b = 2131755610;

        public static int size_kb = 2131755611;

        public static int size_mb = 2131755612;

        public static int sort = 2131755613;

        public static int sort_az = 2131755614;

        public static int sort_by = 2131755615;

        public static int sort_items_confirm = 2131755616;

        public static int sort_line = 2131755617;

        public static int sort_name = 2131755618;

        public static int sort_order = 2131755619;

        public static int sort_text = 2131755620;

        public static int source_month = 2131755621;

        public static int source_year = 2131755622;

        public static int start_date = 2131755623;

        public static int state = 2131755624;

        public static int subject = 2131755626;

        public static int tab_email = 2131755627;

        public static int tab_lectors = 2131755628;

        public static int tab_more = 2131755629;

        public static int tab_organize = 2131755630;

        public static int tab_schedule = 2131755631;

        public static int tagline = 2131755632;

        public static int target_month = 2131755633;

        public static int target_year = 2131755634;

        public static int time = 2131755635;

        public static int time_am = 2131755636;

        public static int time_optional = 2131755637;

        public static int time_pm = 2131755638;

        public static int timeslot_availability = 2131755639;

        public static int timeslots_desc = 2131755640;

        public static int title_field = 2131755641;

        public static int today = 2131755642;

        public static int unassigned = 2131755643;

        public static int unassigned_group = 2131755644;

        public static int uncategorized = 2131755645;

        public static int upload_category = 2131755646;

        public static int upload_file = 2131755647;

        public static int upload_linked = 2131755648;

        public static int upload_too_big = 2131755649;

        public static int uploading = 2131755650;

        public static int uploads_allowed = 2131755651;

        public static int uploads_empty = 2131755652;

        public static int username = 2131755653;

        public static int username_line = 2131755654;

        public static int weekday_letter_fri = 2131755655;

        public static int weekday_letter_mon = 2131755656;

        public static int weekday_letter_sat = 2131755657;

        public static int weekday_letter_sun = 2131755658;

        public static int weekday_letter_thu = 2131755659;

        public static int weekday_letter_tue = 2131755660;

        public static int weekday_letter_wed = 2131755661;

        public static int year = 2131755662;

        public static int zip = 2131755663;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Praeco = 2131821160;

        public static int WeekdayLabel = 2131821272;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131951616;
    }
}
