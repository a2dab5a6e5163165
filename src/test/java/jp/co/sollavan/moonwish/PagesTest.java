/*
 * Tests the HTML that HowTo and NewMoonInfo load into their WebViews. Each screen is built fresh
 * and the data of its last loadDataWithBaseURL call is read back. HowTo takes the sign from the
 * zodiac preference, and NewMoonInfo takes the entry of MainActivity.textObject at the saved
 * position.
 */
package jp.co.sollavan.moonwish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static String page(Class<? extends Activity> screen, int webViewId) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        WebView webView = activity.findViewById(webViewId);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void guideCarriesTheSavedSign() {
        // commit writes synchronously, so the activity built next reads the new value.
        pref.edit().putInt("zodiac", 3).commit();
        String guide = page(HowTo.class, R.id.WebViewhowto);
        assertTrue(guide.contains("新月の願い事の仕方"));
        // Sign 3 is 双子座, put where the ###ZODIAC### marker was.
        assertTrue(guide.contains("<strong>双子座</strong>の新月です。"));
        assertFalse(guide.contains("###ZODIAC###"));

        // Zodiac 0 removes the whole sign sentence, not just the marker.
        pref.edit().putInt("zodiac", 0).commit();
        guide = page(HowTo.class, R.id.WebViewhowto);
        assertFalse(guide.contains("###ZODIAC###"));
        assertFalse(guide.contains("の新月です。"));
    }

    @Test
    public void infoShowsTheSavedNewMoon() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        int sign = MainActivity.textObject[pref.getInt("position", -1)].getInt("sign");
        assertEquals(sign, pref.getInt("zodiac", 0));
        String info = page(NewMoonInfo.class, R.id.WebViewText);
        assertTrue(info.contains(String.format("<img src='seiza%02d_", sign)));
        assertTrue(info.contains("ボイドタイム:"));
    }

    @Test
    public void infoPeriodVoidTimesAndBadSign() throws Exception {
        // Position 1 selects the second entry, so the empty first one must not be read.
        pref.edit().putInt("position", 1).commit();
        MainActivity.textObject = new JSONObject[]{new JSONObject("{}"), new JSONObject(
                "{\"newm\":\"202512202343\",\"sign\":10,\"vom\":[{\"vstart\":\"202512211200\",\"vend\":\"202512211359\"}]}")};
        String info = page(NewMoonInfo.class, R.id.WebViewText);
        assertTrue(info.contains("<img src='seiza10_yagi.png' width='100'>☆山羊座☆"));
        // The wish window ends 48 hours after the new moon.
        assertTrue(info.contains("<strong>2025/12/20 23:43 ～ 2025/12/22 23:43</strong>"));
        // A vend of 13:59 is shown as 14:00, one minute later.
        assertTrue(info.contains("2025/12/21 12:00 ～ 2025/12/21 14:00<br />"));

        MainActivity.textObject[1] = new JSONObject("{\"newm\":\"202512202343\",\"sign\":12,\"vom\":[{\"vstart\":\"null\",\"vend\":\"null\"}]}");
        info = page(NewMoonInfo.class, R.id.WebViewText);
        assertTrue(info.contains("☆魚座☆ </p>"));
        // Both ends "null" means no void time, and "なし" closes the body.
        assertTrue(info.endsWith("ボイドタイム:<br />なし</body></html>"));

        MainActivity.textObject[1] = new JSONObject("{\"newm\":\"202512202343\",\"sign\":13,\"vom\":[]}");
        // Sign 13 with an empty vom list gives a page with an empty body.
        assertEquals("<html><head></head><body></body></html>", page(NewMoonInfo.class, R.id.WebViewText));
    }
}
