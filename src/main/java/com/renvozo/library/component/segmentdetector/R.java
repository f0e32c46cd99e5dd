package com.renvozo.library.component.segmentdetector;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int brand = 0x7f0400a8;
        public static final int coverAnimDuration = 0x7f04015b;
        public static final int coverBackgroundColor = 0x7f04015c;
        public static final int coverColor = 0x7f04015d;
        public static final int coverIcon = 0x7f04015e;
        public static final int coverIconHeight = 0x7f04015f;
        public static final int coverIconWidth = 0x7f040160;
        public static final int manufacturer = 0x7f0402fd;
        public static final int name = 0x7f04035e;
        public static final int packageName = 0x7f04037b;
        public static final int previewCoverAnimDuration = 0x7f0403ab;
        public static final int previewCoverAnimInterpolator = 0x7f0403ac;
        public static final int previewCoverColor = 0x7f0403ad;
        public static final int previewCoverIcon = 0x7f0403ae;
        public static final int previewCoverIconHeight = 0x7f0403af;
        public static final int previewCoverIconWidth = 0x7f0403b0;
        public static final int surfaceCoverColor = 0x7f040455;
        public static final int type = 0x7f0404ec;
        public static final int value = 0x7f0404f4;

        private attr() {
        }
    }

    public static final class string {

        public static final int mtcamera_system_htc = 0x7f130a89;
        public static final int mtcamera_system_huawei = 0x7f130a8a;
        public static final int mtcamera_system_meizu = 0x7f130a8b;
        public static final int mtcamera_system_samsung = 0x7f130a8c;
        public static final int mtcamera_system_xiaomi = 0x7f130a8d;

        private string() {
        }
    }

    public static final class styleable {

        public static final int[] MTCameraLayout = new int[]{
                0x7f04015b,
                0x7f04015c,
                0x7f04015d,
                0x7f04015e,
                0x7f04015f,
                0x7f040160,
                0x7f0403ab,
                0x7f0403ac,
                0x7f0403ad,
                0x7f0403ae,
                0x7f0403af,
                0x7f0403b0,
                0x7f040455
        };
        public static final int MTCameraLayout_coverAnimDuration = 0x0000000;
        public static final int MTCameraLayout_coverBackgroundColor = 0x0000001;
        public static final int MTCameraLayout_coverColor = 0x0000002;
        public static final int MTCameraLayout_coverIcon = 0x0000003;
        public static final int MTCameraLayout_coverIconHeight = 0x0000004;
        public static final int MTCameraLayout_coverIconWidth = 0x0000005;
        public static final int MTCameraLayout_previewCoverAnimDuration = 0x0000006;
        public static final int MTCameraLayout_previewCoverAnimInterpolator = 0x0000007;
        public static final int MTCameraLayout_previewCoverColor = 0x0000008;
        public static final int MTCameraLayout_previewCoverIcon = 0x0000009;
        public static final int MTCameraLayout_previewCoverIconHeight = 0x000000a;
        public static final int MTCameraLayout_previewCoverIconWidth = 0x000000b;
        public static final int MTCameraLayout_surfaceCoverColor = 0x000000c;
        public static final int[] MTCameraSecurityProgram = new int[]{
                0x7f0400a8,
                0x7f0402fd,
                0x7f04035e,
                0x7f04037b,
                0x7f0404ec,
                0x7f0404f4
        };
        public static final int MTCameraSecurityProgram_brand = 0x0000000;
        public static final int MTCameraSecurityProgram_manufacturer = 0x0000001;
        public static final int MTCameraSecurityProgram_name = 0x0000002;
        public static final int MTCameraSecurityProgram_packageName = 0x0000003;
        public static final int MTCameraSecurityProgram_type = 0x0000004;
        public static final int MTCameraSecurityProgram_value = 0x0000005;

        private styleable() {
        }
    }

    public static final class xml {

        public static final int mtcamera_security_programs = 0x7f16000c;

        private xml() {
        }
    }
}
