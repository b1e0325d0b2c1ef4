package com.radiusnetworks.flybuy.sdk.pickup;

/** @suppress */
public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static int ic_stat_location_service = 2131099724;
    }
    public static final class drawable {
        private drawable() {
        }
        public static int ic_stat_location_service = 2131230952;
    }
    public static final class string {
        private string() {
        }
        public static int notif_flybuy_order_in_progress_channel_name = 2131755169;
        public static int notif_flybuy_order_in_progress_content = 2131755170;
        public static int notif_flybuy_order_in_progress_title = 2131755171;
    }
}
