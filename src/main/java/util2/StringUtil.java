/*
 * String helpers: an emptiness test, joining with a separator, quoting and comma-joining, and
 * removing characters outside printable ASCII.
 */
package util2;

public final class StringUtil {

    public static boolean isEmpty(String string) {
        // True for both null and "".
        return string == null || EMPTY.equals(string);
    }

    public static String join(String[] arr, String glue) {
        if (arr == null) {
            return null;
        }
        int len = arr.length;
        int lenGlue = (null != glue && !glue.equals("")) ? glue.length() : 0;
        // The capacity assumes every element is as long as the first plus one separator, or 16 if
        // the first is null. For example, 3 elements, a first of "ab" and a glue of "," give (2 +
        // 1) * 3 = 9.
        StringBuilder out =
                new StringBuilder((0 == len) ? 0 : (((arr[0] == null) ? 16 :
                        arr[0].length()) + lenGlue) * len);

        for (int i = 0; i < len; i++) {
            if (i > 0) {
                out.append(glue);
            }
            // Null elements add nothing but are still separated, so {"a", null, "b"} joined with
            // "," gives "a,,b".
            if (arr[i] != null) {
                out.append(arr[i]);
            }
        }
        return out.toString();
    }

    public static String quoteAndJoin(String[] strings) {
        // A null array, or a null first element in a non-empty array, throws NullPointerException.
        int string_count = strings.length;
        //try to guess how much size we'll need - assume each string
        //is about the size of the first one. add three for the quotes and
        //comma
        int approx_size = (0 == string_count) ? 0 : (strings[0].length() + 3) * string_count;

        StringBuilder s = new StringBuilder(approx_size);
        for (int i = 0; i < string_count; i++) {
            if (i > 0) {
                s.append(',');
            }
            // Quote the keys
            s.append('\"');
            // For example, {"a", "b"} gives "a","b"; quotes inside an element are not escaped.
            s.append(strings[i]);
            s.append('\"');
        }
        return s.toString();
    }

    public static String stripControlChars(String str) {
        StringBuilder buffer = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char value = str.charAt(i);
            // Keeps only characters 32 to 126, so tabs, newlines and non-ASCII letters are
            // dropped; for example, "a\tb" gives "ab".
            if (value > 31 && value < 127) { // filter out [0..31] and [127..?]
                buffer.append(value);
            }
        }
        return buffer.toString();
    }

    public static final String EMPTY = "";
}
