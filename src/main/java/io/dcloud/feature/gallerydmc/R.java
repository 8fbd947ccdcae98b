package io.dcloud.feature.gallerydmc;

public final class R {


    private R()
    {
    }

    public static final class color
    {
        public static final int default_text_color = 0x7f05005d;

        private color()
        {
        }
    }

    public static final class drawable
    {

        public static final int dcloud_gallery_action_btn = 0x7f070089;

        public static final int dcloud_gallery_btn_selected = 0x7f07008a;

        public static final int dcloud_gallery_btn_unselected = 0x7f07008b;

        public static final int dcloud_gallery_default_check = 0x7f07008c;

        public static final int dcloud_gallery_default_image = 0x7f07008d;

        public static final int dcloud_gallery_ic_back = 0x7f07008e;

        public static final int dcloud_gallery_text_indicator = 0x7f07008f;

        public static final int dcloud_gallery_video = 0x7f070090;

        private drawable()
        {
        }
    }

    public static final class id
    {

        public static final int bar_title = 0x7f080062;

        public static final int bottom = 0x7f080067;

        public static final int btn_back = 0x7f080079;

        public static final int category_btn = 0x7f080087;

        public static final int check_image = 0x7f080090;

        public static final int check_layout = 0x7f080091;

        public static final int cover = 0x7f0800ad;

        public static final int done = 0x7f0800e0;

        public static final int footer = 0x7f080114;

        public static final int gif_info = 0x7f080150;

        public static final int indicator = 0x7f080181;

        public static final int mask_view = 0x7f0801bd;

        public static final int media_image = 0x7f0801c0;

        public static final int name = 0x7f0801e8;

        public static final int path = 0x7f0801ff;

        public static final int photoview = 0x7f080203;

        public static final int play_view = 0x7f080213;

        public static final int preview = 0x7f080215;

        public static final int recycler_view = 0x7f080232;

        public static final int size = 0x7f080274;

        public static final int top = 0x7f0802dc;

        public static final int viewpager = 0x7f08033f;

        public static final int select_text = 0x7f080263;

        public static final int textView_gif = 0x7f0802c4;

        public static final int textView_size = 0x7f0802c5;

        public static final int video_info = 0x7f080322;

        public static final int page = 0x7f0801f9;

        private id()
        {
        }
    }


    public static final class layout
    {

        public static final int dcloud_gallery_folders_view_item = 0x7f0b006e;

        public static final int dcloud_gallery_media_view_item = 0x7f0b006f;

        public static final int dcloud_gallery_picker_actionbar = 0x7f0b0070;

        public static final int dcloud_gallery_picker_main = 0x7f0b0071;

        public static final int dcloud_gallery_preview_actionbar = 0x7f0b0072;

        public static final int dcloud_gallery_preview_bottombar = 0x7f0b0073;

        public static final int dcloud_gallery_preview_fragment_item = 0x7f0b0074;

        public static final int dcloud_gallery_preview_main = 0x7f0b0075;



        private layout()
        {
        }
    }

   public static final class string
    {

        public static final int dcloud_gallery_all_dir_name = 0x7f100029;

        public static final int dcloud_gallery_all_image = 0x7f10002a;

        public static final int dcloud_gallery_all_video = 0x7f10002b;

        public static final int dcloud_gallery_cant_play_video = 0x7f10002d;

        public static final int dcloud_gallery_count_string = 0x7f10002e;

        public static final int dcloud_gallery_done = 0x7f10002f;

        public static final int dcloud_gallery_library_name = 0x7f100030;

        public static final int dcloud_gallery_msg_amount_limit = 0x7f100031;

        public static final int dcloud_gallery_msg_size_limit = 0x7f100032;

        public static final int dcloud_gallery_preview = 0x7f100033;

        public static final int dcloud_gallery_read_external_storage = 0x7f100034;

        public static final int dcloud_gallery_select = 0x7f100035;

        public static final int dcloud_gallery_select_image_title = 0x7f100036;

        public static final int dcloud_gallery_select_null = 0x7f100037;

        public static final int dcloud_gallery_select_title = 0x7f100038;

        public static final int dcloud_gallery_select_video_title = 0x7f100039;

        public static final int dcloud_gallery_video = 0x7f10003a;

        public static final int dcloud_gallery_video_dir_name = 0x7f10003b;

        private string()
        {
        }
    }
}
