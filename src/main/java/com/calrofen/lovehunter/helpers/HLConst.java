package com.calrofen.lovehunter.helpers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shared formats and values. formatForServer reads and writes the server's ISO dates
 * (1990-01-31T00:00:00.000Z); HLApplication sets it to UTC.
 */
public class HLConst {

    public static final String CHAT_TYPE_KEY = "chatsType";

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must be used from one thread at
     * a time.
     */
    public static SimpleDateFormat formatForServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * Date of birth as shown to the user, e.g. 31.01.1990.
     */
    public static DateFormat formatForDob = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

    public static DateFormat formatForChat = new SimpleDateFormat("dd.MM HH:mm", Locale.US);

    /**
     * The server's small radius in metres, as text; set from the settings response.
     */
    public static String distance = "";
}
