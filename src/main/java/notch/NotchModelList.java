/*
 * Decides once, when the class loads, whether this device's Build.MODEL is one of a fixed set of
 * model strings, and exposes the answer through the public isListedModel field.
 */
package notch;

import android.os.Build;

import java.util.Arrays;

public class NotchModelList {

    private static final String[] notchModels = {"ASUS_X00DDB", "ASUS_Z00UD", "AGM X1", "ATH-AL00",
            "BLN-L24", "BAC-L21", "Coolpad 3600I", "COMIO M7000+", "DM-01K",
            "D3", "Flare X2", "F3215", "F3216", "F8331",
            "GOME 2016M25A", "G55", "GM 5 Plus", "HTC_A9u", "HUAWEI CRR-UL20",
            "I9051", "ivvi K5", "Infinix X572", "JDN-W09", "JDN-AL00",
            "LGM-X600K", "Lenovo A7010a48", "Lenovo Z90-7", "Lenovo Z90a40", "Nexus 6P",
            "OPPO R9km", "PE-CL00", "PIN-AL00", "pulada S", "SM-A710S",
            "SM-J730GM", "SM-J730F", "SM-C7108", "SM-G610M", "SM-J730G",
            "SOP-S7", "SM-P585Y", "SM-G611F", "SM-A7108", "SM-G610S",
            "SM-J730K", "SM-G611S", "SUGAR F7", "ZTE B2015", "6X",
            "1603-A02"};
    private static boolean modelMatched;
    /**
     * The chained assignment stores the same result in both fields; List.contains compares with
     * equals, so matching is exact and case-sensitive, e.g. "6x" does not match "6X".
     */
    public static boolean isListedModel = modelMatched = Arrays.asList(notchModels).contains(Build.MODEL);
}
