package app.abtest;

import androidx.annotation.NonNull;

/**
 * The app's A/B experiments. Each is an {@link AbExperiment}; its value is the index of the group
 * that the device is in: 0 for the control group (also when no code is known yet), 1 and up for
 * the experiment groups in the order they are added. The group codes are this build's own.
 */
public final class AdConfig {

    /** One experiment, read as its group index. */
    public static final class Flag {
        private final AbExperiment experiment;

        Flag(AbExperiment experiment) {
            this.experiment = experiment;
        }

        public int getValue() {
            return Math.max(experiment.getGroup(), 0);
        }

        public int value() {
            return getValue();
        }

        public int getCode() {
            return getValue();
        }

        public int getSwitchValue() {
            return getValue();
        }

        public int getMode() {
            return getValue();
        }

        /** The code of the group the device is in, or the control group's code. */
        public int getAbCode() {
            int[] codes = experiment.getGroupIds();
            int group = getValue();
            return group == 0 ? codes[codes.length - 1] : codes[group - 1];
        }
    }

    private static Flag flag(@NonNull String name, int control, int groups) {
        AbExperiment.Builder builder = AbExperiment.builderFor(name).setControlGroup(control);
        for (int i = 1; i <= groups; i++) {
            builder.addGroup(control + i, name + " " + i);
        }
        return new Flag(builder.build());
    }

    public static final Flag beautyAlgorithm = flag("beauty algorithm", 10000, 1);
    public static final Flag shareSortConfig = flag("share sort", 10010, 1);
    public static final Flag cacheSortConfig = flag("cache sort", 10020, 1);
    public static final Flag config = flag("sub module tips", 10030, 3);
    public static final Flag hdrTest = flag("hdr", 10040, 1);
    public static final Flag communitySwitch = flag("community", 10050, 1);
    public static final Flag backupSwitch = flag("image backup", 10060, 1);
    public static final Flag melteNorIcon = flag("material icon", 10070, 1);
    public static final Flag melteNorIconStyle = flag("material icon style", 10080, 1);
    public static final Flag adSwitch = flag("ad switch", 10090, 1);
    public static final Flag beautifulCrash = flag("beautify crash", 10100, 1);
    private static final Flag redPacket = flag("red packet", 10110, 2);
    private static final Flag videoFlag = flag("video flag", 10120, 1);
    private static final Flag adStyle = flag("ad style", 10130, 1);
    private static final Flag bannerStyle = flag("album banner", 10140, 1);
    private static final Flag takePictureResult = flag("camera take picture result", 10150, 1);
    private static final Flag tabStyle = flag("home tab style", 10160, 2);
    private static final Flag menuSortType = flag("video edit menu sort", 10170, 3);
    private static final Flag albumType = flag("share to album text", 10180, 4);

    public static final AdConfig INSTANCE = new AdConfig();
    public static final AdConfig instance = INSTANCE;
    public static final AdConfig Companion = INSTANCE;

    private AdConfig() {
    }

    public int getRedPacketMode() {
        return redPacket.getValue();
    }

    public int getVideoFlag() {
        return videoFlag.getValue();
    }

    public int getAdStyle() {
        return adStyle.getValue();
    }

    public int getBannerStyle() {
        return bannerStyle.getValue();
    }

    public int getAbCode() {
        return takePictureResult.getAbCode();
    }

    public static int getTabStyle() {
        return tabStyle.getValue();
    }

    public static int getMenuSortType() {
        return menuSortType.getValue();
    }

    public static int albumType() {
        return albumType.getValue();
    }
}
