package com.renvozo.library.camera.huawei;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int brand = 2130968744;
        public static final int coverAnimDuration = 2130968923;
        public static final int coverBackgroundColor = 2130968924;
        public static final int coverColor = 2130968925;
        public static final int coverIcon = 2130968926;
        public static final int coverIconHeight = 2130968927;
        public static final int coverIconWidth = 2130968928;
        public static final int manufacturer = 2130969341;
        public static final int name = 2130969438;
        public static final int packageName = 2130969467;
        public static final int previewCoverAnimDuration = 2130969515;
        public static final int previewCoverAnimInterpolator = 2130969516;
        public static final int previewCoverColor = 2130969517;
        public static final int previewCoverIcon = 2130969518;
        public static final int previewCoverIconHeight = 2130969519;
        public static final int previewCoverIconWidth = 2130969520;
        public static final int surfaceCoverColor = 2130969685;
        public static final int type = 2130969836;
        public static final int value = 2130969844;

        private attr() {
        }
    }

    public static final class string {
        public static final int mtcamera_system_htc = 2131954313;
        public static final int mtcamera_system_huawei = 2131954314;
        public static final int mtcamera_system_meizu = 2131954315;
        public static final int mtcamera_system_samsung = 2131954316;
        public static final int mtcamera_system_xiaomi = 2131954317;

        private string() {
        }
    }

    public static final class styleable {
        public static final int MTCameraLayout_coverAnimDuration = 0x00000000;
        public static final int MTCameraLayout_coverBackgroundColor = 0x00000001;
        public static final int MTCameraLayout_coverColor = 0x00000002;
        public static final int MTCameraLayout_coverIcon = 0x00000003;
        public static final int MTCameraLayout_coverIconHeight = 0x00000004;
        public static final int MTCameraLayout_coverIconWidth = 0x00000005;
        public static final int MTCameraLayout_previewCoverAnimDuration = 0x00000006;
        public static final int MTCameraLayout_previewCoverAnimInterpolator = 0x00000007;
        public static final int MTCameraLayout_previewCoverColor = 0x00000008;
        public static final int MTCameraLayout_previewCoverIcon = 0x00000009;
        public static final int MTCameraLayout_previewCoverIconHeight = 0x0000000a;
        public static final int MTCameraLayout_previewCoverIconWidth = 0x0000000b;
        public static final int MTCameraLayout_surfaceCoverColor = 0x0000000c;

        public static final int MTCameraSecurityProgram_brand = 0x00000000;
        public static final int MTCameraSecurityProgram_manufacturer = 0x00000001;
        public static final int MTCameraSecurityProgram_name = 0x00000002;
        public static final int MTCameraSecurityProgram_packageName = 0x00000003;
        public static final int MTCameraSecurityProgram_type = 0x00000004;
        public static final int MTCameraSecurityProgram_value = 0x00000005;
        public static final int[] MTCameraLayout = {
                2130968923, 2130968924, 2130968925, 2130968926,
                2130968927, 2130968928, 2130969515, 2130969516,
                2130969517, 2130969518, 2130969519, 2130969520,
                2130969685};
        public static final int[] MTCameraSecurityProgram = {
                2130968744, 2130969341, 2130969438, 2130969467,
                2130969836, 2130969844};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int mtcamera_security_programs = 2132148236;

        private xml() {
        }
    }
}
