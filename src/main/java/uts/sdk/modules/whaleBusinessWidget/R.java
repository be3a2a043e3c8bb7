package uts.sdk.modules.whaleBusinessWidget;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int whale_business_notify_icon = 2131165455;
        public static int whale_business_widget_bg = 2131165456;
        public static int whale_business_widget_button = 2131165457;
        public static int whale_business_widget_cell = 2131165458;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_logo = 2131231190;
        public static int widget_main_label = 2131231191;
        public static int widget_main_value = 2131231192;
        public static int widget_metric_1_label = 2131231193;
        public static int widget_metric_1_value = 2131231194;
        public static int widget_metric_2_label = 2131231195;
        public static int widget_metric_2_value = 2131231196;
        public static int widget_metric_3_label = 2131231197;
        public static int widget_metric_3_value = 2131231198;
        public static int widget_metric_4_label = 2131231199;
        public static int widget_metric_4_value = 2131231200;
        public static int widget_metric_5_label = 2131231201;
        public static int widget_metric_5_value = 2131231202;
        public static int widget_metric_6_label = 2131231203;
        public static int widget_metric_6_value = 2131231204;
        public static int widget_refresh = 2131231205;
        public static int widget_root = 2131231206;
        public static int widget_subtitle = 2131231207;
        public static int widget_title = 2131231208;
        public static int widget_update = 2131231209;

        private id() {
        }
    }

    public static final class layout {
        public static int whale_business_focus_bar = 2131427439;
        public static int whale_business_widget_compact = 2131427440;
        public static int whale_business_widget_large = 2131427441;
        public static int whale_business_widget_medium = 2131427442;
        public static int whale_business_widget_metric_1 = 2131427443;
        public static int whale_business_widget_metric_2 = 2131427444;
        public static int whale_business_widget_metric_3 = 2131427445;
        public static int whale_business_widget_metric_4 = 2131427446;
        public static int whale_business_widget_metric_5 = 2131427447;
        public static int whale_business_widget_metric_6 = 2131427448;

        private layout() {
        }
    }

    public static final class xml {
        public static int whale_business_widget_info = 2131886082;

        private xml() {
        }
    }
}
