/*
 * Static helpers for the stored session user, a single ActiveAndroid User row. They also cover
 * screen units, server date strings, durations, colour strings and reading bundled asset text.
 */
package com.telvifen.apps.postexoma.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.telvifen.apps.postexoma.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static User getConnectedUser() {
        // Returns the first User row, or null once removeConnectedUser has run.
        return new Select().from(User.class).executeSingle();
    }

    public static void removeConnectedUser() {
        // Deletes every User row, not just one.
        new Delete().from(User.class).execute();
    }

    public static int dpToPx(Resources resources, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28 px.
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600 dp or more counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * "2020-05-12 14:30:00" gives "14:30"; the callers show the date part themselves.
     */
    public static String getExoDate(String createdAt) {
        return reformat(createdAt, "HH:mm");
    }

    /**
     * "2020-05-12 14:30:00" gives "12/05/2020 14:30".
     */
    public static String formatDate(String createdAt) {
        return reformat(createdAt, "dd/MM/yyyy HH:mm");
    }

    private static String reformat(String date, String pattern) {
        try {
            // Server strings are parsed with a US locale and printed with a French one; a string
            // that does not parse is returned unchanged.
            return new SimpleDateFormat(pattern, Locale.FRANCE)
                    .format(new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * 75 gives "01:15", 3725 gives "1:02:05".
     */
    public static String secondsToFlash(int seconds) {
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        // Below one hour the minutes are not wrapped, so 3599 gives "59:59".
        if (h > 0)
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static int getColorAsInt(String color) {
        return Color.parseColor(color);
    }

    /**
     * "#AARRGGBB", the form getColorAsInt reads back on the other device.
     */
    public static String getColorAsString(int color) {
        // %X prints the int's two's complement, so opaque colours keep their FF alpha; opaque
        // green gives "#FF00FF00".
        return String.format("#%08X", color);
    }

    public static String loadJSONFromAsset(String fileName, Context context) {
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized by available() and filled in one read; on IOException the method
            // returns null.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
