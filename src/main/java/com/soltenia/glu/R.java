package com.soltenia.glu;

public final class R {
    public static final class layout {
        public static final int dialog_color_picker = 2130903047;
        public static final int dialog_slider = 2130903048;
    }

    public static final class string {
        public static final int dialog_color_picker = 2131034135;
        public static final int press_color_to_apply = 2131034136;
    }

    public static final class id {
        public static final int color_picker_view = 2131165208;
        public static final int press_to_apply_label = 2131165209;
        public static final int old_color_panel = 2131165210;
        public static final int new_color_panel = 2131165211;
        public static final int seek_bar = 2131165213;
        public static final int current_value = 2131165212;
        public static final int min_value = 2131165214;
        public static final int max_value = 2131165215;
    }
}
