package com.evratix.mobile;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int com_back = 0x7f020000;
		public static final int com_gray = 0x7f020001;
		public static final int com_icon = 0x7f020002;
		public static final int com_logo = 0x7f020003;
		public static final int icon = 0x7f020004;
	}

	public static final class id {
		public static final int LinearLayout01 = 0x7f070013;
		public static final int LinearLayout02 = 0x7f07000d;
		public static final int LinearLayout03 = 0x7f070012;
		public static final int LinearLayout04 = 0x7f070018;
		public static final int LinearLayout05 = 0x7f07001e;
		public static final int LinearLayout06 = 0x7f070019;
		public static final int LinearLayout07 = 0x7f070022;
		public static final int LinearLayout08 = 0x7f070002;
		public static final int LinearLayout09 = 0x7f070004;
		public static final int LinearLayout10 = 0x7f070021;
		public static final int LinearLayout11 = 0x7f07001f;
		public static final int Settings = 0x7f070024;
		public static final int TableRow01 = 0x7f070016;
		public static final int TableRow02 = 0x7f070014;
		public static final int TableRow03 = 0x7f070010;
		public static final int TableRow04 = 0x7f07000e;
		public static final int TableRow05 = 0x7f070006;
		public static final int TableRow11 = 0x7f07001c;
		public static final int TableRow12 = 0x7f07001a;
		public static final int TextView01 = 0x7f070007;
		public static final int amount = 0x7f070011;
		public static final int dateDisplay = 0x7f070009;
		public static final int getgal = 0x7f07001d;
		public static final int getpic = 0x7f07001b;
		public static final int imageMain = 0x7f070020;
		public static final int imageView1 = 0x7f070003;
		public static final int linearLayout1 = 0x7f070005;
		public static final int linearLayout2 = 0x7f07000c;
		public static final int linearLayout3 = 0x7f070001;
		public static final int notes = 0x7f070017;
		public static final int pickDate = 0x7f07000b;
		public static final int scrollView1 = 0x7f070000;
		public static final int submit = 0x7f070023;
		public static final int tableRow1 = 0x7f070008;
		public static final int tableRow2 = 0x7f07000a;
		public static final int widget42 = 0x7f07000f;
		public static final int widget43 = 0x7f070015;
	}

	public static final class layout {
		public static final int main = 0x7f030000;
	}

	public static final class menu {
		public static final int settings_menu = 0x7f060000;
	}

	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int set_preferences = 0x7f050001;
		public static final int settings = 0x7f050002;
	}

	public static final class xml {
		public static final int preferences = 0x7f040000;
	}
}
