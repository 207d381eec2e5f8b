package com.ralteto.easyconnect;

public final class R {
    public static final class anim {
        public static final int beam_anim=0x7f040000;
        public static final int black_bk_anim=0x7f040001;
        public static final int light_wave_anim=0x7f040002;
        public static final int light_wave_scale_anim_01=0x7f040003;
        public static final int light_wave_scale_anim_02=0x7f040004;
        public static final int light_wave_scale_anim_03=0x7f040005;
        public static final int one_seg=0x7f040006;
        public static final int one_seg_to_center=0x7f040007;
        public static final int shake=0x7f040008;
        public static final int shake_02=0x7f040009;
        public static final int shake_03=0x7f04000a;
        public static final int shake_down=0x7f04000b;
        public static final int shake_up=0x7f04000c;
        public static final int translate_dev01_seg01=0x7f04000d;
        public static final int translate_dev02_seg01=0x7f04000e;
        public static final int translate_logo=0x7f04000f;
        public static final int zoom_enter=0x7f040010;
        public static final int zoom_exit=0x7f040011;
    }
    public static final class array {
        public static final int custom_dev_macs=0x7f070001;
        public static final int custom_dev_names=0x7f070000;
        public static final int custom_dev_pins=0x7f070002;
        public static final int default_dev_pins=0x7f070003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int icon_msg_color=0x7f080001;
        public static final int label_msg_color=0x7f080000;
        public static final int label_nobk_msg_color=0x7f080004;
        public static final int search_icon_color=0x7f080002;
        public static final int version_text_color=0x7f080003;
    }
    public static final class dimen {
        public static final int dev01_text_size=0x7f090005;
        public static final int dev02_text_size=0x7f090006;
        public static final int dev03_text_size=0x7f090007;
        public static final int found_hint_text_size=0x7f090004;
        public static final int label_text_size_big=0x7f090000;
        public static final int label_text_size_small=0x7f090001;
        public static final int search_icon_text_size=0x7f090002;
        public static final int version_text_size=0x7f090003;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int beam001=0x7f020001;
        public static final int beam002=0x7f020002;
        public static final int beam003=0x7f020003;
        public static final int beam004=0x7f020004;
        public static final int beam005=0x7f020005;
        public static final int beam006=0x7f020006;
        public static final int beam007=0x7f020007;
        public static final int beam008=0x7f020008;
        public static final int beam009=0x7f020009;
        public static final int beam010=0x7f02000a;
        public static final int beam011=0x7f02000b;
        public static final int beam012=0x7f02000c;
        public static final int beam013=0x7f02000d;
        public static final int beam014=0x7f02000e;
        public static final int beam015=0x7f02000f;
        public static final int beam016=0x7f020010;
        public static final int beam017=0x7f020011;
        public static final int beam018=0x7f020012;
        public static final int beam019=0x7f020013;
        public static final int beam020=0x7f020014;
        public static final int beam021=0x7f020015;
        public static final int beam022=0x7f020016;
        public static final int beam023=0x7f020017;
        public static final int beam024=0x7f020018;
        public static final int beam025=0x7f020019;
        public static final int beam026=0x7f02001a;
        public static final int beam027=0x7f02001b;
        public static final int beam028=0x7f02001c;
        public static final int beam029=0x7f02001d;
        public static final int beam030=0x7f02001e;
        public static final int bluetooth_loading_image=0x7f02001f;
        public static final int bt_icon_no_text_01=0x7f020020;
        public static final int bt_icon_no_text_02=0x7f020021;
        public static final int bt_icon_no_text_03=0x7f020022;
        public static final int connected_pic01=0x7f020023;
        public static final int connected_pic02=0x7f020024;
        public static final int connected_pic03=0x7f020025;
        public static final int jbl_loading_image=0x7f020026;
        public static final int light_wave_big=0x7f020027;
        public static final int light_wave_small=0x7f020028;
        public static final int logo=0x7f020029;
        public static final int ppg_bk=0x7f02002a;
        public static final int ppg_bk_old=0x7f02002b;
        public static final int search_bt_icon=0x7f02002c;
    }
    public static final class id {
        public static final int bean_img=0x7f0a0012;
        public static final int bg=0x7f0a0001;
        public static final int black_bk=0x7f0a0002;
        public static final int container=0x7f0a0000;
        public static final int img_dev01=0x7f0a0009;
        public static final int img_dev02=0x7f0a0007;
        public static final int img_dev03=0x7f0a0005;
        public static final int img_label_triangle_left=0x7f0a000c;
        public static final int img_label_triangle_right=0x7f0a000d;
        public static final int img_logo=0x7f0a0011;
        public static final int img_search_bt_icon=0x7f0a0004;
        public static final int img_wave=0x7f0a0003;
        public static final int tv_bt_icon_text=0x7f0a0010;
        public static final int tv_device_01=0x7f0a000a;
        public static final int tv_device_02=0x7f0a0008;
        public static final int tv_device_03=0x7f0a0006;
        public static final int tv_found_hint=0x7f0a000f;
        public static final int tv_label_rectangle=0x7f0a000b;
        public static final int tv_version=0x7f0a000e;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int windows=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int by_name=0x7f060017;
        public static final int connected=0x7f06000f;
        public static final int connecting=0x7f06000d;
        public static final int create_media_failed=0x7f06001b;
        public static final int dialog_bno=0x7f060008;
        public static final int dialog_byes=0x7f060007;
        public static final int dialog_note=0x7f060006;
        public static final int dialog_title=0x7f060005;
        public static final int disconnect_back_search=0x7f060015;
        public static final int exp_play_music=0x7f060016;
        public static final int flightmode=0x7f06000b;
        public static final int found_hint=0x7f06000e;
        public static final int google=0x7f060003;
        public static final int htc=0x7f060004;
        public static final int moto=0x7f060002;
        public static final int notify_text=0x7f06001a;
        public static final int notify_ticker=0x7f060018;
        public static final int notify_title=0x7f060019;
        public static final int pdialog_note=0x7f06000a;
        public static final int pdialog_title=0x7f060009;
        public static final int quit_bt_cannot_bond=0x7f060013;
        public static final int quit_bt_cannot_connect=0x7f060014;
        public static final int quit_bt_not_available=0x7f060010;
        public static final int quit_bt_not_enable=0x7f060011;
        public static final int quit_bt_not_find=0x7f060012;
        public static final int searching=0x7f06000c;
        public static final int version_text=0x7f060001;
    }
}
