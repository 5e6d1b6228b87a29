/*
 * Fixed-width helpers that trim the input first. padLeft keeps the rightmost length characters of
 * spaces plus text, and padRight the leftmost length characters of text plus spaces, so longer
 * input is cut: padLeft("ab", 4) gives two spaces then "ab", and padRight("abcdef", 4) gives
 * "abcd".
 */
package app.radio;

public abstract class StringPadding {
    public static String padLeft(String inputString, int length) {
        String blankstr = String.format("%" + length + "s", "");
        inputString = blankstr + inputString.trim();
        String newstr = inputString.substring(inputString.length() - length, inputString.length());

        return newstr;
    }

    public static String padRight(String inputString, int length) {
        String blankstr = String.format("%" + length + "s", "");
        inputString = inputString.trim();
        String newstr = inputString + blankstr;
        newstr= newstr.substring(0,length);
        return newstr;
    }
}
