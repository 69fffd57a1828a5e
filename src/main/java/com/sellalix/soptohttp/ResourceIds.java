/*
 * Lists the app's drawable IDs as integer constants in the nested DrawableIds class. All 66 values
 * share the 0x7F07 prefix and run without gaps from 0x7F070000 to 0x7F070041, each used exactly
 * once. The values follow the alphabetical order of the constant names, even though the lines are
 * not written in that order.
 */
package com.sellalix.soptohttp;

public final class ResourceIds {
    /**
     * Every field is a static final int with a literal value, so each use is a compile-time
     * constant copied into the calling class, and changing a value needs those callers recompiled.
     * A new constant cannot reuse any value from 0x7F070000 to 0x7F070041, since all of them are
     * taken.
     */
    public static final class DrawableIds {
        /**
         * The common_ and googleg_ names take 0x7F070001 to 0x7F070015, after banner's 0x7F070000
         * further down.
         */
        public static final int common_full_open_on_phone = 0x7F070001;
        public static final int common_google_signin_btn_icon_dark = 0x7F070002;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7F070003;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7F070004;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7F070005;
        public static final int common_google_signin_btn_icon_disabled = 0x7F070006;
        public static final int common_google_signin_btn_icon_light = 0x7F070007;
        public static final int common_google_signin_btn_icon_light_focused = 0x7F070008;
        public static final int common_google_signin_btn_icon_light_normal = 0x7F070009;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7F07000A;
        public static final int common_google_signin_btn_text_dark = 0x7F07000B;
        public static final int common_google_signin_btn_text_dark_focused = 0x7F07000C;
        public static final int common_google_signin_btn_text_dark_normal = 0x7F07000D;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7F07000E;
        public static final int common_google_signin_btn_text_disabled = 0x7F07000F;
        public static final int common_google_signin_btn_text_light = 0x7F070010;
        public static final int common_google_signin_btn_text_light_focused = 0x7F070011;
        public static final int common_google_signin_btn_text_light_normal = 0x7F070012;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7F070013;
        public static final int googleg_disabled_color_18 = 0x7F070014;
        public static final int googleg_standard_color_18 = 0x7F070015;
        /**
         * The mmadsdk_ entries cover 0x7F070024 to 0x7F070034. 0x7F070027 is absent here because
         * mmadsdk_inline_video_progress_bar holds it further down, in its alphabetical slot
         * between fullscreen and lightbox_down.
         */
        public static final int mmadsdk_close = 0x7F070024;
        public static final int mmadsdk_expand_collapse = 0x7F070025;
        public static final int mmadsdk_fullscreen = 0x7F070026;
        public static final int mmadsdk_lightbox_down = 0x7F070028;
        public static final int mmadsdk_lightbox_replay = 0x7F070029;
        public static final int mmadsdk_mute_unmute = 0x7F07002A;
        public static final int mmadsdk_no_sound = 0x7F07002B;
        public static final int mmadsdk_pause = 0x7F07002C;
        public static final int mmadsdk_play = 0x7F07002D;
        public static final int mmadsdk_play_pause = 0x7F07002E;
        public static final int mmadsdk_sound = 0x7F07002F;
        public static final int mmadsdk_unfullscreen = 0x7F070030;
        public static final int mmadsdk_vast_close = 0x7F070031;
        public static final int mmadsdk_vast_opacity = 0x7F070032;
        public static final int mmadsdk_vast_replay = 0x7F070033;
        public static final int mmadsdk_vast_skip = 0x7F070034;
        /**
         * These two hold the top values, 0x7F070040 and 0x7F070041, although they are written
         * before the notification_ entries at 0x7F070035 to 0x7F07003F. notify_ sorts after
         * notification_ because y follows i.
         */
        public static final int notify_panel_notification_icon_bg = 0x7F070040;
        public static final int tvstreams = 0x7F070041;
        public static final int notification_action_background = 0x7F070035;
        public static final int notification_bg = 0x7F070036;
        public static final int notification_bg_low = 0x7F070037;
        public static final int notification_bg_low_normal = 0x7F070038;
        public static final int notification_bg_low_pressed = 0x7F070039;
        public static final int notification_bg_normal = 0x7F07003A;
        public static final int notification_bg_normal_pressed = 0x7F07003B;
        public static final int notification_icon_background = 0x7F07003C;
        public static final int notification_template_icon_bg = 0x7F07003D;
        public static final int notification_template_icon_low_bg = 0x7F07003E;
        public static final int notification_tile_bg = 0x7F07003F;
        public static final int mmadsdk_inline_video_progress_bar = 0x7F070027;
        /**
         * banner holds the lowest value, 0x7F070000, as the alphabetically first name.
         */
        public static final int banner = 0x7F070000;
        /**
         * main_round_corners and its _bottom variant take 0x7F070022 and 0x7F070023, right after
         * logo at 0x7F070021.
         */
        public static final int main_round_corners = 0x7F070022;
        public static final int main_round_corners_bottom = 0x7F070023;
        public static final int logo = 0x7F070021;
        /**
         * The graph_ values follow the text order of the names, so graph_10 gets 0x7F070018,
         * between graph_1 at 0x7F070017 and graph_2 at 0x7F070019. graph_9 ends the run at
         * 0x7F070020.
         */
        public static final int graph_0 = 0x7F070016;
        public static final int graph_1 = 0x7F070017;
        public static final int graph_10 = 0x7F070018;
        public static final int graph_2 = 0x7F070019;
        public static final int graph_3 = 0x7F07001A;
        public static final int graph_4 = 0x7F07001B;
        public static final int graph_5 = 0x7F07001C;
        public static final int graph_6 = 0x7F07001D;
        public static final int graph_7 = 0x7F07001E;
        public static final int graph_8 = 0x7F07001F;
        public static final int graph_9 = 0x7F070020;
    }
}
