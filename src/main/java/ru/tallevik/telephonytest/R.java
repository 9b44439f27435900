package ru.tallevik.telephonytest;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int sld=0x7f020001;
    }
    public static final class id {
        public static final int action_settings=0x7f09001d;
        public static final int add_btn=0x7f09000f;
        public static final int btn=0x7f090001;
        public static final int camList=0x7f09001a;
        public static final int camlist=0x7f090011;
        public static final int center=0x7f09000d;
        public static final int del_btn=0x7f090010;
        public static final int editText1=0x7f090005;
        public static final int editText2=0x7f090008;
        public static final int editText3=0x7f09000a;
        public static final int editText4=0x7f09000c;
        public static final int goalcity_btn=0x7f09000e;
        public static final int numlist=0x7f09001b;
        public static final int server_port=0x7f090013;
        public static final int server_port_text=0x7f090012;
        public static final int server_pw=0x7f090019;
        public static final int server_pw_text=0x7f090018;
        public static final int server_url=0x7f090015;
        public static final int server_url_text=0x7f090014;
        public static final int server_user=0x7f090017;
        public static final int server_user_text=0x7f090016;
        public static final int textView=0x7f090002;
        public static final int textView1=0x7f090004;
        public static final int textView2=0x7f090006;
        public static final int textView3=0x7f090009;
        public static final int textView4=0x7f09000b;
        public static final int textView6=0x7f090007;
        public static final int urllist=0x7f09001c;
        public static final int video_main=0x7f090000;
        public static final int video_overlay=0x7f090003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_overlay=0x7f030001;
        public static final int cam_dlg=0x7f030002;
        public static final int camlist=0x7f030003;
        public static final int livevideoserver=0x7f030004;
        public static final int num_dlg=0x7f030005;
        public static final int numlist=0x7f030006;
        public static final int urllist2=0x7f030007;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int add=0x7f070001;
        public static final int app_name=0x7f070002;
        public static final int attention=0x7f070003;
        public static final int button_cancel=0x7f070004;
        public static final int cam_list=0x7f070005;
        public static final int cam_sum=0x7f070006;
        public static final int cam_title=0x7f070007;
        public static final int cancel=0x7f070008;
        public static final int del=0x7f070009;
        public static final int gs=0x7f07000a;
        public static final int gsm=0x7f07000b;
        public static final int live_video_list=0x7f07000c;
        public static final int live_video_sum=0x7f07000d;
        public static final int no_continuation=0x7f07000e;
        public static final int num_list=0x7f07000f;
        public static final int num_sum=0x7f070010;
        public static final int num_title=0x7f070011;
        public static final int ok=0x7f070012;
        public static final int open_door=0x7f070013;
        public static final int server_port=0x7f070014;
        public static final int server_pw=0x7f070015;
        public static final int server_title=0x7f070016;
        public static final int server_url=0x7f070017;
        public static final int server_user=0x7f070018;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
