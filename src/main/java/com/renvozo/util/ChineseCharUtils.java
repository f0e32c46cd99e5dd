/*
 * Counts, detects and strips characters by Unicode range or category, using a regex for counting
 * and Character.getType for filtering.
 */
package com.renvozo.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseCharUtils {
    //匹配中文的正则表达式
    private static Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");

    /**
     * 把一个字符串通过正则表达式，匹配其中的中文字符个数
     * @param content 源字符串
     * @return 中文字符个数
     */
    public static int countChineseChars(String content){

        Matcher matcher = pattern.matcher(content);

        int count = 0;
        // The pattern has no groups, so groupCount() is 0 and each match adds exactly 1; "中a文"
        // gives 2.
        while(matcher.find()){
            for(int i = 0; i <= matcher.groupCount(); i++)
                count++;
        }

        return count;

    }

    /**
     * 判断是否是 UTF-16 代理字符或其它符号类字符
     */
    public static boolean isPunctuation(char ch) {
        int type = Character.getType(ch);
        // A character outside the BMP, such as an emoji, is stored as two surrogate chars, so both
        // halves match; OTHER_SYMBOL covers signs such as ©.
        if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL){
            return true;
        }
        return  false;
    }

    /**
     * 移除 {@link #isPunctuation(char)} 判定为 true 的字符
     */
    public static String removePunctuation(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        char[] arr = source.toCharArray();
        // The first pass counts removals so the result array is sized exactly; the second pass
        // copies the kept chars in order.
        int count = 0;
        for (char c : arr) {
            if (isPunctuation(c)) {
                count++;
            }
        }
        char[] newArr = new char[arr.length - count];
        int j = 0;
        for (char c : arr) {
            if (!isPunctuation(c)) {
                newArr[j++] = c;
            }
        }
        return String.valueOf(newArr);
    }

    /**
     * 粗略判断是否是中文字符（码位不小于 0x4E00）
     */
    public static boolean isChineseChar(char ch)  {
        // A char never exceeds 0xFFFF, so only the lower bound decides: 0x4E00 gives true and
        // 0x4DFF gives false.
        return ch >= 0x4e00 && ch <= 0x29FA5;
    }
}
