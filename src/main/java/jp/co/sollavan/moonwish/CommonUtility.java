/*
 * Holds shared constants: the notification channel id, the address the menu opens in a browser,
 * and asset file names, one of which MainActivity reads.
 */
package jp.co.sollavan.moonwish;

public class CommonUtility {
    static final String SENDER_ID = "YOUR_SENDER_ID";      // FirebaseのSenderID
    // サーバーURL

    static final String SERVER_URL = "http://appsite.example/moonwish/";
    public static final String HISTORYFILE_NAME = "history.kwi";
    public static final String MOONFILE_NAME = "newmoon.kwi";
    public static final String KWIFILE_NAME = "kwi.kwi";

}
