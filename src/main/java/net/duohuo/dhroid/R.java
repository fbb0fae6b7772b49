package net.duohuo.dhroid;

public final class R {

	public static final class anim {

		public static final int progress_round = 0x7f040010;
	}

	public static final class attr {
		public static final int adapterViewBackground = 0x7f010125;

		public static final int cropImageStyle = 0x7f01012e;

		public static final int header = 0x7f01012b;

		public static final int headerBackground = 0x7f010126;

		public static final int headerHeight = 0x7f01012c;

		public static final int headerTextColor = 0x7f010127;

		public static final int headerVisibleHeight = 0x7f01012d;

		public static final int highlightColor = 0x7f01012f;

		public static final int model = 0x7f010128;

		public static final int shape = 0x7f010129;

		public static final int showCircle = 0x7f010131;

		public static final int showHandles = 0x7f010132;

		public static final int showThirds = 0x7f010130;

		public static final int svg_raw_resource = 0x7f01012a;

	}

	public static final class color {
		public static final int crop__button_bar = 0x7f080052;

		public static final int crop__button_text = 0x7f080053;

		public static final int crop__selector_focused = 0x7f080055;

		public static final int crop__selector_pressed = 0x7f080054;

	}

	public static final class dimen {
		public static final int crop__bar_height = 0x7f09007c;

	}

	public static final class drawable {
		public static final int crop__divider = 0x7f020097;

		public static final int crop__ic_cancel = 0x7f020098;

		public static final int crop__ic_done = 0x7f020099;

		public static final int crop__selectable_background = 0x7f02009a;

		public static final int crop__texture = 0x7f02009b;

		public static final int crop__tile = 0x7f02009c;

		public static final int ic_launcher = 0x7f0200b4;

		public static final int loading_1 = 0x7f0200da;

		public static final int loading_2 = 0x7f0200db;

		public static final int loading_3 = 0x7f0200dc;

		public static final int loading_4 = 0x7f0200dd;

		public static final int loading_5 = 0x7f0200de;

		public static final int loading_6 = 0x7f0200df;

		public static final int loading_7 = 0x7f0200e0;

		public static final int loading_8 = 0x7f0200e1;

		public static final int pulltorefresh_down_arrow = 0x7f02010c;

		public static final int pulltorefresh_up_arrow = 0x7f02010d;

	}

	public static final class id {
		public static final int always = 0x7f0b0025;

		public static final int both = 0x7f0b0046;

		public static final int btn_cancel = 0x7f0b037c;

		public static final int btn_done = 0x7f0b037d;

		public static final int changing = 0x7f0b004c;

		public static final int circle = 0x7f0b0049;

		public static final int crop_image = 0x7f0b037b;

		public static final int done_cancel_bar = 0x7f0b037a;

		public static final int gridview = 0x7f0b000a;

		public static final int id_tv_loadingmsg = 0x7f0b0702;

		public static final int loadingImageView = 0x7f0b0701;

		public static final int never = 0x7f0b0028;

		public static final int pullDownFromTop = 0x7f0b0047;

		public static final int pullUpFromBottom = 0x7f0b0048;

		public static final int pull_to_refresh_image = 0x7f0b084b;

		public static final int pull_to_refresh_load_progress = 0x7f0b0717;

		public static final int pull_to_refresh_loadmore_text = 0x7f0b0718;

		public static final int pull_to_refresh_progress = 0x7f0b084a;

		public static final int pull_to_refresh_text = 0x7f0b0849;

		public static final int rectangle = 0x7f0b004a;

		public static final int svg = 0x7f0b004b;

		public static final int webview = 0x7f0b000b;
	}

	public static final class layout {
		public static final int crop__activity_crop = 0x7f03009e;

		public static final int crop__layout_done_cancel = 0x7f03009f;

		public static final int layout_progressdialog = 0x7f030165;

		public static final int listview_footer = 0x7f03016b;

		public static final int pull_to_refresh_header = 0x7f03019c;
	}

	public static final class string {
		public static final int crop__cancel = 0x7f0c00bd;

		public static final int crop__done = 0x7f0c00bc;

		public static final int crop__pick_error = 0x7f0c00bb;

		public static final int crop__saving = 0x7f0c00b9;

		public static final int crop__wait = 0x7f0c00ba;

		public static final int pull_to_loadmore_loading_label = 0x7f0c00b8;

		public static final int pull_to_loadmore_pull_label = 0x7f0c00b6;

		public static final int pull_to_loadmore_release_label = 0x7f0c00b7;

		public static final int pull_to_refresh_pull_label = 0x7f0c00b3;

		public static final int pull_to_refresh_refreshing_label = 0x7f0c00b5;

		public static final int pull_to_refresh_release_label = 0x7f0c00b4;
	}

	public static final class style {
		public static final int Crop = 0x7f0d0176;

		public static final int Crop_ActionButton = 0x7f0d0178;

		public static final int Crop_ActionButtonText = 0x7f0d0179;

		public static final int Crop_ActionButtonText_Cancel = 0x7f0d017b;

		public static final int Crop_ActionButtonText_Done = 0x7f0d017a;

		public static final int Crop_DoneCancelBar = 0x7f0d0177;

		public static final int CustomDialog = 0x7f0d0174;

		public static final int CustomProgressDialog = 0x7f0d0175;

	}

	public static final class styleable {
		public static final int[] CropImageView = { 0x7f01012f, 0x7f010130,
				0x7f010131, 0x7f010132 };

		public static final int CropImageView_highlightColor = 0x00000000;

		public static final int CropImageView_showCircle = 0x00000002;

		public static final int CropImageView_showHandles = 0x00000003;

		public static final int CropImageView_showThirds = 0x00000001;

		public static final int[] CustomShapeImageView = { 0x7f010129,
				0x7f01012a };

		public static final int CustomShapeImageView_shape = 0x00000000;

		public static final int CustomShapeImageView_svg_raw_resource = 0x00000001;

		public static final int[] PullScrollView = { 0x7f01012b, 0x7f01012c,
				0x7f01012d };

		public static final int PullScrollView_header = 0x00000000;

		public static final int PullScrollView_headerHeight = 0x00000001;

		public static final int PullScrollView_headerVisibleHeight = 0x00000002;

		public static final int[] PullToRefresh = { 0x7f010125, 0x7f010126,
				0x7f010127, 0x7f010128 };

		public static final int PullToRefresh_adapterViewBackground = 0x00000000;

		public static final int PullToRefresh_headerBackground = 0x00000001;

		public static final int PullToRefresh_headerTextColor = 0x00000002;

		public static final int PullToRefresh_model = 0x00000003;

	}
}
