/*
 * Holds Android resource IDs as static ints grouped by resource type. Each holder class has a
 * private constructor and is never instantiated. The fields are not final, so the code can
 * reassign them, and each value must match the packaged resource table.
 */
package com.brarovex.brarovex_gold;

public final class AppResources {

    private AppResources() {
    }

    /**
     * Each nested class stands for one resource type, so a lookup reads as
     * AppResources.color.brarovexBlack.
     */
    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f05001a;

        public static int brarovexBackground = 0x7f05001b;

        public static int brarovexBlack = 0x7f05001c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f07006c;

        public static int ic_pip_format_24 = 0x7f07006d;

        public static int launch_background = 0x7f07006e;

        public static int tv_banner = 0x7f07007c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 0x7f0f0020;

        public static int NormalTheme = 0x7f0f0021;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f110000;

        public static int network_security_config = 0x7f110002;
    }
}
