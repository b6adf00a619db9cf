package athena.studio.shurikenmaster.resources;

public final class R {
	public static final class array {
		public static final int evening_noti = 2131361792;
		public static final int morning_noti = 2131361793;
		public static final int weekend_noti = 2131361794;
	}
	public static final class drawable {
		public static final int ic_stat_notify_msg = 2130837639;
	}
	public static final class string {
		public static final int app_name = 2131034193;
		public static final int main_bundle = 2131034202;
		public static final int noti_title = 2131034204;
	}
}
