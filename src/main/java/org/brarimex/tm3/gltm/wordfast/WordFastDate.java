/*
 * Converts between Date objects and timestamps of eight date digits, a separator and six time
 * digits. A '!' separator marks a private entry and is turned back into '~' before parsing.
 */
package org.brarimex.tm3.gltm.wordfast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WordFastDate {
    public static final String FORMAT = "yyyyMMdd'~'HHmmss";

    private WordFastDate() {
    }

    /**
     * Index 8 is the separator position; shorter strings throw, which parse guards against.
     */
    private static boolean isPrivateTuDateInternal(String date) {

        return date.charAt(8) == '!';
    }

    public static Boolean isPrivateTuDate(String date) {
        return isPrivateTuDateInternal(date) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static String privateToPublicDate(String date) {
        return date.replace('!', '~');
    }

    public static String valueOf(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
        return formatter.format(date);
    }

    public static Date parse(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);

        if (date.length() > 8 && isPrivateTuDateInternal(date)) {
            date = privateToPublicDate(date);
        }
        ParsePosition pos = new ParsePosition(0);
        // This overload returns null instead of throwing when the text does not match.
        return formatter.parse(date, pos);
    }

}
