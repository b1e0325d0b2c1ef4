package com.radiusnetworks.flybuy.sdk.presence;

/** @suppress */
public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static int ic_stat_presence_service = 2131099725;
    }
    public static final class drawable {
        private drawable() {
        }
        public static int ic_action_stop_flybuy_presence_service = 2131230949;
        public static int ic_stat_presence_service = 2131230953;
    }
    public static final class string {
        private string() {
        }
        public static int notif_flybuy_presence_service_action_stop = 2131755172;
        public static int notif_flybuy_presence_service_channel_name = 2131755173;
        public static int notif_flybuy_presence_service_content = 2131755174;
        public static int notif_flybuy_presence_service_title = 2131755175;
    }
}
