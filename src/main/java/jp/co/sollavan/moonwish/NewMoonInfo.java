/*
 * Shows the details of one new moon in a WebView: its zodiac sign with an image, the new-moon
 * period, and the void-of-course times. The entry is picked from MainActivity.textObject using the
 * "position" index saved in default SharedPreferences. The HTML is rebuilt in onStart, so the page
 * reflects the saved position each time the screen becomes visible.
 */
package jp.co.sollavan.moonwish;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMoonInfo extends AppCompatActivity {
    private JSONObject moonInfo;
    /**
     * zimage and ztext are parallel arrays indexed 0 to 11. onStart indexes both with the JSON
     * "sign" value minus one.
     */
    private String[] zimage = {
            "seiza01_ohitsuji.png", "seiza02_oushi.png", "seiza03_futago.png", "seiza04_kani.png",
            "seiza05_shishi.png", "seiza06_otome.png", "seiza07_tenbin.png", "seiza08_sasori.png",
            "seiza09_ite.png", "seiza10_yagi.png", "seiza11_mizugame.png", "seiza12_uo.png",
    };
    private String [] ztext = {
            "牡羊座","牡牛座","双子座","蟹座","獅子座","乙女座","天秤座","蠍座","射手座","山羊座","水瓶座","魚座"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newmooninfo);
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to 0, the first entry, when no position was saved.
        int position = setting.getInt("position", 0);
        this.moonInfo = MainActivity.textObject[position];
        final String zh = "<p><strong><font size='+1'>新月の情報</font></strong></p>";
        String tags="";
        String st = "";
        //新月のリスト
        try {
            // For example, sign 5 gives index 4, the fifth image and name. A sign outside 1 to 12
            // throws before tags is assigned; the exception is caught below, and the page then
            // shows only an empty body.
            int in = moonInfo.getInt("sign") -1;
            //星座と絵文字
            tags = zh + "<p>" + "今回の星座:<br /><img src='" + this.zimage[in] + "' width='100'>☆" + this.ztext[in] +"☆ </p><br />";
            Calendar wish_time = MainActivity.toCalendar(moonInfo.getString("newm"));
            //新月期間表示
            st = String.format("新月の期間:<br /><strong>%1$04d/%2$02d/%3$02d %4$02d:%5$02d",
                    wish_time.get(Calendar.YEAR), wish_time.get(Calendar.MONTH) + 1, wish_time.get(Calendar.DAY_OF_MONTH),
                    wish_time.get(Calendar.HOUR_OF_DAY), wish_time.get(Calendar.MINUTE));

            // The period is shown as 48 hours from the new moon. Calendar.add carries the hours
            // into the day, month and year, so a new moon late on a month's last day ends two days
            // later in the next month.
            wish_time.add(Calendar.HOUR_OF_DAY, 48);
            st = st + String.format(" ～ %1$04d/%2$02d/%3$02d %4$02d:%5$02d</strong><br />",
                    wish_time.get(Calendar.YEAR), wish_time.get(Calendar.MONTH) + 1, wish_time.get(Calendar.DAY_OF_MONTH),
                    wish_time.get(Calendar.HOUR_OF_DAY), wish_time.get(Calendar.MINUTE) );
            tags = tags + st;

            JSONArray array = moonInfo.getJSONArray("vom");
            Calendar cal1 = null;
            Calendar cal2 = null;

            tags = tags + "<br />ボイドタイム:<br />";
            for (int i = 0; i < array.length(); i++) {
                JSONObject values = array.getJSONObject(i);

                String v1 = values.getString("vstart");
                // An entry whose vstart is the text "null" marks that there is no void time. "なし"
                // is written and any later entries are skipped.
                if (v1.compareTo("null") == 0) {
                    tags = tags + "なし";
                    break;
                }
                cal1 = MainActivity.toCalendar(v1);
                cal2 = MainActivity.toCalendar(values.getString("vend"));
                // vend is the last void minute; the minute after it is shown.
                cal2.add(Calendar.MINUTE, 1);

                // Each entry adds one line of the form "start ～ end", both as yyyy/MM/dd HH:mm.
                tags = tags + String.format("%1$04d/%2$02d/%3$02d %4$02d:%5$02d ～ %6$04d/%7$02d/%8$02d %9$02d:%10$02d",
                        cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH) + 1, cal1.get(Calendar.DAY_OF_MONTH), cal1.get(Calendar.HOUR_OF_DAY), cal1.get(Calendar.MINUTE),
                        cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH) + 1, cal2.get(Calendar.DAY_OF_MONTH), cal2.get(Calendar.HOUR_OF_DAY), cal2.get(Calendar.MINUTE));
                tags = tags + "<br />";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        final String text = "<html><head></head><body>" + tags + "</body></html>";
        WebView web = findViewById(R.id.WebViewText);
        // With the asset folder as base URL, the relative img src names load from images bundled
        // as assets.
        web.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "UTF-8", null);
    }
}
