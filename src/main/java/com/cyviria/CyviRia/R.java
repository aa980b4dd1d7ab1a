package com.cyviria.CyviRia;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040002;
        public static final int blue=0x7f040003;
        public static final int dark_Grey=0x7f040007;
        public static final int dark_blue=0x7f040008;
        public static final int dark_red=0x7f040009;
        public static final int grey=0x7f040004;
        public static final int opaque_red=0x7f040001;
        public static final int tab_indicator_text=0x7f04000d;
        public static final int text_color=0x7f04000c;
        public static final int tran_black=0x7f040006;
        public static final int tran_white=0x7f040005;
        public static final int translucent_red=0x7f040000;
        public static final int twitterblue=0x7f04000a;
        public static final int white=0x7f04000b;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bubble=0x7f020001;
        public static final int button=0x7f020002;
        public static final int button_click=0x7f020003;
        public static final int buttonclick=0x7f020004;
        public static final int buttonglossy=0x7f020005;
        public static final int buttonglossyclick=0x7f020006;
        public static final int curloc=0x7f020007;
        public static final int delete=0x7f020008;
        public static final int facebook_icon=0x7f020009;
        public static final int facebook_logo=0x7f02000a;
        public static final int facebook_logo_click=0x7f02000b;
        public static final int green_buyer=0x7f02000c;
        public static final int greenpin=0x7f02000d;
        public static final int grey_buyer=0x7f02000e;
        public static final int grey_seller=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int image_load=0x7f020011;
        public static final int locate=0x7f020012;
        public static final int login_button=0x7f020013;
        public static final int man=0x7f020014;
        public static final int man_glow=0x7f020015;
        public static final int progress_spin=0x7f020016;
        public static final int red_seller=0x7f020017;
        public static final int search=0x7f020018;
        public static final int search_glow=0x7f020019;
        public static final int sell_button=0x7f02001a;
        public static final int sellbackground=0x7f02001b;
        public static final int seperator=0x7f02001c;
        public static final int shadow=0x7f02001d;
        public static final int smallbutton=0x7f02001e;
        public static final int splash=0x7f02001f;
        public static final int tab_indicator=0x7f020020;
        public static final int tab_selected=0x7f020021;
        public static final int tab_unselected=0x7f020022;
        public static final int twitter_logo=0x7f020023;
    }
    public static final class id {
        public static final int Button01=0x7f070007;
        public static final int Button02=0x7f070009;
        public static final int Button03=0x7f07000a;
        public static final int Button04=0x7f07000b;
        public static final int EditText01=0x7f070000;
        public static final int EditText02=0x7f07000d;
        public static final int EditText03=0x7f070021;
        public static final int EditText04=0x7f070022;
        public static final int ImageButton01=0x7f070008;
        public static final int ImageButton02=0x7f070010;
        public static final int ImageButton03=0x7f070011;
        public static final int ImageButton04=0x7f070012;
        public static final int ImageView01=0x7f070014;
        public static final int ImageView02=0x7f070017;
        public static final int ImageView03=0x7f07001b;
        public static final int ImageView04=0x7f07001e;
        public static final int LinearLayout01=0x7f070003;
        public static final int LinearLayout02=0x7f07000e;
        public static final int LinearLayout03=0x7f070004;
        public static final int LinearLayout04=0x7f070023;
        public static final int LinearLayout05=0x7f07002b;
        public static final int LinearLayout06=0x7f070029;
        public static final int LinearLayout08=0x7f07002c;
        public static final int LinearLayout09=0x7f07002a;
        public static final int ProgressBar01=0x7f070006;
        public static final int RelativeLayout01=0x7f070002;
        public static final int RelativeLayout02=0x7f070025;
        public static final int ScrollView01=0x7f07000c;
        public static final int SeekBar01=0x7f070026;
        public static final int Spinner01=0x7f070027;
        public static final int TextView01=0x7f070001;
        public static final int TextView02=0x7f070013;
        public static final int TextView03=0x7f070015;
        public static final int TextView04=0x7f070016;
        public static final int TextView05=0x7f070018;
        public static final int TextView06=0x7f07001a;
        public static final int TextView07=0x7f07001c;
        public static final int TextView08=0x7f07001d;
        public static final int TextView09=0x7f07001f;
        public static final int TextView10=0x7f070020;
        public static final int empty=0x7f070005;
        public static final int login=0x7f070024;
        public static final int mapview=0x7f07000f;
        public static final int progress=0x7f070019;
        public static final int tab_label=0x7f070028;
    }
    public static final class layout {
        public static final int add_tags=0x7f030000;
        public static final int buy_sell_tab=0x7f030001;
        public static final int inbox=0x7f030002;
        public static final int list_push_noti_tags=0x7f030003;
        public static final int main=0x7f030004;
        public static final int map_search_view=0x7f030005;
        public static final int map_tab=0x7f030006;
        public static final int map_view=0x7f030007;
        public static final int message_box=0x7f030008;
        public static final int message_inbox=0x7f030009;
        public static final int message_row=0x7f03000a;
        public static final int message_view=0x7f03000b;
        public static final int outbox=0x7f03000c;
        public static final int payment_layout=0x7f03000d;
        public static final int preview_image=0x7f03000e;
        public static final int product_form=0x7f03000f;
        public static final int product_row=0x7f030010;
        public static final int reg_product_row=0x7f030011;
        public static final int registration_page=0x7f030012;
        public static final int search_setting=0x7f030013;
        public static final int server_tags_row=0x7f030014;
        public static final int settings_tab=0x7f030015;
        public static final int splash=0x7f030016;
        public static final int tab_container=0x7f030017;
        public static final int tab_indicator=0x7f030018;
        public static final int tags_row=0x7f030019;
        public static final int view_my_product=0x7f03001a;
        public static final int view_other_product=0x7f03001b;
        public static final int view_prod_img=0x7f03001c;
        public static final int viewall_products=0x7f03001d;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int delete=0x7f050004;
        public static final int hello=0x7f050000;
        public static final int post=0x7f050003;
        public static final int request=0x7f050002;
    }
    public static final class style {
        public static final int Button=0x7f060001;
        public static final int ButtonClick=0x7f060002;
        public static final int tabIndicatorText=0x7f060000;
    }
}
