/*
 * Converts text to toneless lower-case pinyin one char at a time. The static toPinyin does all the
 * work; getPinyin and the instance method getSelling only forward to it, so the singleton holds no
 * state of its own.
 */
package mobilecode;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Chinese text as lower-case pinyin without tones, through pinyin4j: each Chinese character
 * becomes its first reading, any other character stays as it is.
 */
public class PinyinHelper2 {

    private static final PinyinHelper2 INSTANCE = new PinyinHelper2();

    public static PinyinHelper2 getInstance() {
        return INSTANCE;
    }

    public static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        // A fresh output format is built on each call, so calls share nothing.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                readings = null;
            }
            // A char with no reading, or whose lookup threw, is copied unchanged, e.g. "北京A" gives
            // "beijingA"; a character with several readings keeps only the first.
            if (readings != null && readings.length > 0) {
                out.append(readings[0]);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String getPinyin(String text) {
        return toPinyin(text);
    }

    public String getSelling(String text) {
        return toPinyin(text);
    }
}
