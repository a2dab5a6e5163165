/*
 * Shows usage instructions in a WebView from an HTML asset, with a sign-specific section spliced
 * in. On each start it reads the "zodiac" preference that MainActivity stores and loads pray.kwi.
 * When the value is non-zero it also loads p<value>.kwi (p3.kwi for 3) and puts its text in place
 * of ###ZODIAC###. With 0 the marker is removed.
 */
package jp.co.sollavan.moonwish;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;

public class HowTo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howto);
    }

    @Override
    public void onStart(){
        super.onStart();
        //////////////////
        //Pray.Kwi
        //////////////////
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int zodiac = pref.getInt("zodiac", 0);

        AssetManager as = getResources().getAssets();
        InputStream file;
        String readText = "";
        String zodiacPrayText = "";
        // If a read fails, readText keeps what it had: empty when pray.kwi failed, or the raw
        // template with its marker when only the sign file failed.
        try {
            file = as.open("pray.kwi");
            byte[] bytedata = new byte[file.available()];
            file.read(bytedata);
            file.close();
            readText = new String(bytedata);

            if (zodiac != 0) {
                file = as.open("p" + String.valueOf(zodiac) + ".kwi");
                byte[] bytedata2 = new byte[file.available()];
                file.read(bytedata2);
                file.close();
                zodiacPrayText = new String(bytedata2);
            }
            readText = readText.replace("###ZODIAC###", zodiacPrayText);
        }catch (Exception e) {
            e.printStackTrace();
        }

        WebView webView = findViewById(R.id.WebViewhowto);
        // The asset base URL lets relative links and images in the HTML resolve inside the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", readText, "text/html", "UTF-8", null);
    }
}
