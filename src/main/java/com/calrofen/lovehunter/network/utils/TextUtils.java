/*
 * Builds display text for announcements. formatAnnouncement highlights the first "+digits" run in
 * a message, and the three line builders fill localized string templates from profile values.
 * getAge turns an ISO-like date string into whole years. The RLMProfile overloads only unpack a
 * profile and pass its values on. The first line relies on getAge, and its age falls to 0 when the
 * date is null or fails to parse.
 */
package com.calrofen.lovehunter.network.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.models.Realm.RLMProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
    /**
     * Shows the message with its first "+digits" phone number in blue; a message without one is
     * shown as it is.
     */
    public static Spanned formatAnnouncement(String message) {
        String phone = extractPhone(message);
        // extractPhone returns "" only when the message has no "+" at all, because the pattern
        // allows zero digits; a lone "+", as in "a+b", still counts and gets highlighted.
        if (phone.isEmpty()) {
            return Html.fromHtml("<p>" + message + "</p>");
        }
        // split at the first occurrence only, keeping any later ones in the rest; a phone at the
        // end still yields two parts
        String[] contents = message.split(Pattern.quote(phone), 2);
        // For "Call +123 now", phone is "+123", the parts are "Call " and " now", and the result
        // wraps "+123" in the blue font tag between them.
        return Html.fromHtml("<p>" + contents[0] + "<font color=\"blue\">" + phone + "</font>"
                + contents[1] + "</p>");
    }

    public static String announcementFirstLine(Context context, RLMProfile profile){
        return announcementFirstLine(context,
                profile.getSex(),
                profile.getName(),
                profile.getDob()
        );
    }

    public static String announcementSecondLine(Context context, RLMProfile profile){
        return announcementSecondLine(context,
                profile.getSacrifice(),
                profile.getAgeRangeStart(),
                profile.getAgeRangeEnd()
        );
    }

    public static String announcementFirstLine(Context context, int mySex, String name, String dob){
        // mySex is used directly as an index into sex_array, so a value outside that array throws
        // ArrayIndexOutOfBoundsException.
        String mySexStr = context.getResources().getStringArray(R.array.sex_array)[mySex];
        int age = 0;
        // A parse failure leaves age at 0. A future date makes getAge throw
        // IllegalArgumentException, which is not caught here and reaches the caller.
        try {
            age = TextUtils.getAge(dob);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format(context.getResources().getString(R.string.announcement_message_line1), mySexStr, name, age);
    }

    public static String announcementSecondLine(Context context, int otherSex, int minAge, int maxAge){
        // Indexes sex_search_array, not the sex_array used by the first line, with the same
        // out-of-range rule.
        String otherSexStr = context.getResources().getStringArray(R.array.sex_search_array)[otherSex];
        return String.format(context.getResources().getString(R.string.announcement_message_line2),
                otherSexStr, minAge, maxAge);
    }

    public static String announcementThirdLine(Context context, String phone){
        return String.format(context.getResources().getString(R.string.announcement_message_line3), phone);

    }

    public static int getAge(String srcDate) throws ParseException, IllegalArgumentException {
        if (srcDate == null){
            return 0;
        }

        // The pattern has no time zone, so the date is read in the device's default zone;
        // "1990-05-20T00:00:00.000" is an example that matches.
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        // date of birth in ISO format without the trailing "Z"
        Date strDate = sdf.parse(srcDate.replace("Z", ""));
        Calendar today_cal = Calendar.getInstance();
        Calendar dob_cal = Calendar.getInstance();
        dob_cal.setTime(strDate);
        // The comparison includes the time of day, so a birth moment later today also counts as
        // being in the future.
        if (dob_cal.after(today_cal)) {
            throw new IllegalArgumentException("Can't be born in the future");
        }

        int year1 = today_cal.get(Calendar.YEAR);
        int year2 = dob_cal.get(Calendar.YEAR);
        int age = year1 - year2;

        int month1 = today_cal.get(Calendar.MONTH);
        int month2 = dob_cal.get(Calendar.MONTH);
        // One year is taken off while this year's birthday is still ahead: a year difference of
        // 24, the same month, birth day 15 and today 10 gives 23.
        if (month2 > month1) {
            age--;
        } else if (month1 == month2) {
            int day1 = today_cal.get(Calendar.DAY_OF_MONTH);
            int day2 = dob_cal.get(Calendar.DAY_OF_MONTH);
            if (day2 > day1) {
                age--;
            }
        }

        return age;
    }

    public static String extractPhone(String message){
        // The loop returns on its first match, so it acts as a single find. The group is "+" plus
        // the digits right after it, so "+1 234" yields "+1".
        Pattern p = Pattern.compile("\\+[0-9]*");
        Matcher m = p.matcher(message);
        while (m.find()) {
            return m.group(0);
        }
        return "";
    }
}
