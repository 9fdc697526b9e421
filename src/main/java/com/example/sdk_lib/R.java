package com.example.sdk_lib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f09001a;
        public static final int activity_vertical_margin=0x7f090052;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200c0;
    }
    public static final class id {
        public static final int action_settings=0x7f0c0127;
    }
    public static final class layout {
        public static final int activity_main=0x7f030019;
    }
    public static final class menu {
        public static final int main=0x7f0d0003;
    }
    public static final class string {
        public static final int action_settings=0x7f0500bb;
        public static final int app_name=0x7f0500ce;
        public static final int hello_world=0x7f0500c2;
    }
    public static final class style {
        /** Base application theme.
         */
        public static final int AppBaseTheme=0x7f070000;
        /** Application theme.
         */
        public static final int AppTheme=0x7f070001;
    }
}
