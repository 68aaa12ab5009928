package com.ralrilix.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f060019;
        public static int background = 0x7f06001e;
        public static int card_background = 0x7f06002d;
        public static int card_selected_background = 0x7f06002e;
        public static int primary = 0x7f06008d;
        public static int primary_dark = 0x7f06008e;
        public static int text_primary = 0x7f0600a3;
        public static int text_secondary = 0x7f0600a4;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_height = 0x7f070051;
        public static int card_width = 0x7f070052;
        public static int horizontal_margin = 0x7f070089;
        public static int vertical_margin = 0x7f0701b2;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int action_option_background = 0x7f08004f;
        public static int banner_background = 0x7f080050;
        public static int banner_foreground = 0x7f080051;
        public static int bg_agenda_default = 0x7f080052;
        public static int bg_league_betplay = 0x7f080053;
        public static int bg_league_brasileirao = 0x7f080054;
        public static int bg_league_champions = 0x7f080055;
        public static int bg_league_concacaf = 0x7f080056;
        public static int bg_league_copa_argentina = 0x7f080057;
        public static int bg_league_libertadores = 0x7f080058;
        public static int bg_league_liga_profesional = 0x7f080059;
        public static int card_selected_background = 0x7f080062;
        public static int default_background = 0x7f080063;
        public static int event_card_background = 0x7f080064;
        public static int event_card_background_focused = 0x7f080065;
        public static int event_card_chip_primary = 0x7f080066;
        public static int event_card_chip_secondary = 0x7f080067;
        public static int ic_channel_default = 0x7f0800be;
        public static int ic_launcher_background = 0x7f0800bf;
        public static int ic_launcher_foreground = 0x7f0800c0;
        public static int league_brasileirao = 0x7f0800f3;
        public static int league_concacaf_champions = 0x7f0800f4;
        public static int league_copa_argentina = 0x7f0800f5;
        public static int league_copa_libertadores = 0x7f0800f6;
        public static int league_liga_betplay = 0x7f0800f7;
        public static int league_liga_profesional = 0x7f0800f8;
        public static int league_uefa_champions = 0x7f0800f9;

        private drawable() {
        }
    }

    public static final class id {
        public static int aspect_ratio_button = 0x7f0b0058;
        public static int card_languages = 0x7f0b0080;
        public static int card_providers = 0x7f0b0081;
        public static int card_root = 0x7f0b0082;
        public static int card_time = 0x7f0b0083;
        public static int card_title = 0x7f0b0084;
        public static int card_watermark = 0x7f0b0085;
        public static int channel_logo = 0x7f0b008d;
        public static int channel_name = 0x7f0b008e;
        public static int close_button = 0x7f0b0095;
        public static int controls_overlay = 0x7f0b00a9;
        public static int credits_text = 0x7f0b00ab;
        public static int details_fragment = 0x7f0b00bb;
        public static int error_container = 0x7f0b00de;
        public static int error_message = 0x7f0b00e0;
        public static int info_text = 0x7f0b0156;
        public static int main_browse_fragment = 0x7f0b018b;
        public static int player_view = 0x7f0b01c2;
        public static int progress_bar = 0x7f0b01c7;
        public static int retry_button = 0x7f0b01ce;
        public static int title_text = 0x7f0b022d;
        public static int version_text = 0x7f0b023b;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_details = 0x7f0e001c;
        public static int activity_main = 0x7f0e001d;
        public static int activity_player = 0x7f0e001e;
        public static int activity_settings = 0x7f0e001f;
        public static int card_event = 0x7f0e0020;
        public static int channel_card = 0x7f0e0021;
        public static int item_channel = 0x7f0e0030;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 0x7f0f0000;
        public static int ic_launcher = 0x7f0f0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 0x7f12001b;
        public static int app_name = 0x7f12001d;
        public static int aspect_ratio = 0x7f12001e;
        public static int channel_logo = 0x7f120026;
        public static int channel_name = 0x7f120027;
        public static int channels = 0x7f120028;
        public static int close = 0x7f120029;
        public static int copyright_notice = 0x7f12002a;
        public static int credits = 0x7f12002b;
        public static int error_icon = 0x7f12002c;
        public static int error_loading = 0x7f12002d;
        public static int error_player = 0x7f12002e;
        public static int error_server_unreachable = 0x7f12002f;
        public static int error_stream_extract = 0x7f120030;
        public static int error_stream_retry = 0x7f120031;
        public static int events = 0x7f120032;
        public static int fast_forward = 0x7f120069;
        public static int loading = 0x7f120090;
        public static int loading_events = 0x7f120091;
        public static int no_events = 0x7f120092;
        public static int no_internet = 0x7f120093;
        public static int play_pause = 0x7f120095;
        public static int retry = 0x7f120096;
        public static int rewind = 0x7f120097;
        public static int settings = 0x7f120099;
        public static int settings_title = 0x7f12009a;
        public static int stream_error = 0x7f12009c;
        public static int stream_options = 0x7f12009d;
        public static int version = 0x7f1200a1;
        public static int version_info = 0x7f1200a2;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RalriLixTV = 0x7f130174;
        public static int Theme_RalriLixTV_Player = 0x7f130175;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f160000;

        private xml() {
        }
    }
}
