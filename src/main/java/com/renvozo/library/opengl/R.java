package com.renvozo.library.opengl;

public final class R {
    private R() {}

    public static final class attr {
        public static final int background_color = 2130968689;
        public static final int magnifier_frameStroke = 2130969337;
        public static final int magnifier_frameWidth = 2130969338;
        public static final int magnifier_paddingLeft = 2130969339;
        public static final int magnifier_paddingTop = 2130969340;

        private attr() {}
    }

    public static final class string {
        public static final int app_name = 2131951880;

        private string() {}
    }

    public static final class styleable {
        public static final int[] MTGLSurfaceView = {2130968689};
        public static final int MTGLSurfaceView_background_color = 0;
        public static final int[] MagnifierFrameView = {2130969337, 2130969338, 2130969339, 2130969340};
        public static final int MagnifierFrameView_magnifier_frameStroke = 0;
        public static final int MagnifierFrameView_magnifier_frameWidth = 1;
        public static final int MagnifierFrameView_magnifier_paddingLeft = 2;
        public static final int MagnifierFrameView_magnifier_paddingTop = 3;

        private styleable() {}
    }
}
