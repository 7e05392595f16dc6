package app.dorlanex.launcher;

/**
 * Launcher-owned minimal resource ids.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_art = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }
}
