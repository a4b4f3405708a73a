package app.briviren;

public final class R {

    public static final class drawable {
        public static final int ic_stat = 2130771968;
        public static final int wg_counter_bg = 2130771969;
        public static final int wg_kaaba = 2130771970;
        public static final int wg_panel = 2130771971;
        public static final int wg_paper = 2130771972;
        public static final int wg_pill_off = 2130771973;
        public static final int wg_pill_on = 2130771974;
        public static final int wg_plus_bg = 2130771975;
        public static final int wg_strip = 2130771976;
    }

    public static final class id {
        public static final int wg_bg = 2130903040;
        public static final int wg_clock = 2130903041;
        public static final int wg_count = 2130903042;
        public static final int wg_img = 2130903043;
        public static final int wg_k_adhan = 2130903044;
        public static final int wg_k_masaa = 2130903045;
        public static final int wg_k_rem = 2130903046;
        public static final int wg_k_sabah = 2130903047;
        public static final int wg_lbl = 2130903048;
        public static final int wg_menu = 2130903049;
        public static final int wg_open = 2130903050;
        public static final int wg_pill = 2130903051;
        public static final int wg_plus = 2130903052;
        public static final int wg_prayer = 2130903053;
        public static final int wg_remain = 2130903054;
        public static final int wg_t1 = 2130903055;
        public static final int wg_t1l = 2130903056;
        public static final int wg_t2 = 2130903057;
        public static final int wg_t2l = 2130903058;
        public static final int wg_t3 = 2130903059;
        public static final int wg_t3l = 2130903060;
        public static final int wg_t4 = 2130903061;
        public static final int wg_t4l = 2130903062;
        public static final int wg_t5 = 2130903063;
        public static final int wg_t5l = 2130903064;
        public static final int wg_t6 = 2130903065;
        public static final int wg_t6l = 2130903066;
        public static final int wg_tasbih = 2130903067;
        public static final int wg_title = 2130903068;
        public static final int wg_v_adhan = 2130903069;
        public static final int wg_v_masaa = 2130903070;
        public static final int wg_v_rem = 2130903071;
        public static final int wg_v_sabah = 2130903072;
    }

    public static final class layout {
        public static final int briviren_widget = 2130968576;
        public static final int briviren_widget_face = 2130968577;
        public static final int wg_counter = 2130968578;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class string {
        public static final int wg_asr = 2131034112;
        public static final int wg_counter_desc = 2131034113;
        public static final int wg_counter_lbl = 2131034114;
        public static final int wg_dhuhr = 2131034115;
        public static final int wg_fajr = 2131034116;
        public static final int wg_isha = 2131034117;
        public static final int wg_k_adhan = 2131034118;
        public static final int wg_k_masaa = 2131034119;
        public static final int wg_k_rem = 2131034120;
        public static final int wg_k_sabah = 2131034121;
        public static final int wg_maghrib = 2131034122;
        public static final int wg_next = 2131034123;
        public static final int wg_off = 2131034124;
        public static final int wg_on = 2131034125;
        public static final int wg_onoff_off = 2131034126;
        public static final int wg_onoff_on = 2131034127;
        public static final int wg_open = 2131034128;
        public static final int wg_sunrise = 2131034129;
        public static final int wg_tasbih = 2131034130;
        public static final int wg_title = 2131034131;
        public static final int wg_widget_label = 2131034132;
    }

    public static final class xml {
        public static final int widget_info = 2131099648;
        public static final int widget_info_2 = 2131099649;
        public static final int widget_info_4 = 2131099650;
        public static final int widget_info_4x2 = 2131099651;
        public static final int widget_info_counter = 2131099652;
    }
}
