/*
 * Shows the current moon phase as a drawn bitmap and a message about the next new moon, whose
 * timing comes from a JSON asset. readMoonData fills the static textObject array. drawMoonMessage
 * walks it to pick the first new moon whose 48-hour window has not ended, writes flags and the
 * sign number to default SharedPreferences, and sets the message. Loading runs after the storage
 * permission check on API 23 and above, from onStart below that, and again when a local "ACTION"
 * broadcast arrives while the activity is resumed. The options menu opens other screens, two of
 * them only while permission has not been refused.
 */
package jp.co.sollavan.moonwish;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Entries of the asset's "results" array in file order; static, so it outlives this instance,
     * replaced by each readMoonData that gets as far as creating the new array, and null before
     * the first one does.
     */
    public static JSONObject[] textObject;

    /**
     * Gates the wish list and new moon info menu entries; nothing in this class sets it back to
     * true.
     */
    private boolean bPermissionAllowed = true;  //権限が拒否されるとfalseになる
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;
    private final int REQUEST_PERMISSION = 1000;

    public MainActivity() {
    }

    public void readMoonData() {
        try {
            Log.d("MoonWish-MainActivity", "readMoonData: ASSETS open");
            AssetManager assetManager = getResources().getAssets();
            InputStream inputStream = assetManager.open(CommonUtility.MOONFILE_NAME);
            // The buffer is sized from available() and filled by a single read, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String jsonString = new String(buffer);
            JSONObject jsonobj = new JSONObject(jsonString);
            // Expects a top-level object whose "results" array holds one object per new moon;
            // drawMoonMessage reads "newm", "sign" and "vom" from each.
            JSONArray jsonArrayResults = jsonobj.getJSONArray("results");
            int jsonmax = jsonArrayResults.length();
            Log.d("MoonWish-MainActivity", "readMoonData: JSON Count= " + jsonmax);

            textObject = new JSONObject[jsonmax];
            for (int i = 0; i < jsonmax; i++) {
                textObject[i] = jsonArrayResults.getJSONObject(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When write access is already granted, loading and drawing happen at once; otherwise they
     * wait for onRequestPermissionsResult.
     */
    public void checkPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            getJsonData();
            drawMoonMessage();
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Both branches send the same request with REQUEST_PERMISSION; only when the system says no
     * rationale is due does a toast first warn that data cannot be saved without access.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);

        } else {
            Toast toast = Toast.makeText(this, "アクセス許可をしないと、データの保存ができません", Toast.LENGTH_SHORT);
            toast.show();

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_PERMISSION) {
            // Only the first result is checked, matching the single permission requested; an empty
            // array counts as denial and disables the two gated menu entries.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getJsonData();
                drawMoonMessage();
            } else {

                Toast toast = Toast.makeText(this, "アクセス許可がされなかったので、データの表示ができません", Toast.LENGTH_SHORT);
                toast.show();
                bPermissionAllowed = false;
            }
        }
    }

    /**
     * Reloads the asset and redraws the message on any local broadcast with action "ACTION"; it
     * receives only while registered, between onResume and onPause.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MoonWish-DLMainBroadcastReceiver", "onReceive ");
            getJsonData();
            drawMoonMessage();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter("ACTION"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }
    /**
     * The channel id is SENDER_ID; the system keeps one channel per id, so calling this on every
     * onCreate does not add duplicates.
     */
    private void createChannel() {
        Log.d("MoonWish-MainActivity", "createChannel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("MoonWish-MainActivity", "createChannel 作成");
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // #1 Notification channel object・インスタンス化
            NotificationChannel notificationChannel = new NotificationChannel(CommonUtility.SENDER_ID,
                    "MoonWish",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // #2 通知のデフォルト設定 with builder 設定
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // #3 notificationChannelを作成
            notificationManager.createNotificationChannel(notificationChannel);

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //AdMob
        //AdMob使用のインスタンスを取得
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        //バナー広告の準備
        mAdView = findViewById(R.id.adView);
        //AdRequest（リクエストの基本単位のようなものらしい）を作成。ここで細かな設定（テスト？など）ができるようです。
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        //AdViewのロード。ようは表示ですね。
        mAdView.loadAd(adRequest);

        // Oreo(26)以上はチャンネルの登録
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        try {
            Log.d("MoonWish-MainActivity", "onCreate FirebaseInstanceId");
            // The instance id is fetched asynchronously; the listener runs later, returns on
            // failure and only logs on success.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            Log.d("MoonWish-MainActivity", "onCreate FCM Token サーバーに保存する?");
                        }
                    });
        } catch (Exception e) {

        }

        //Firebase Google Analytics
        //Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Below API 23 permissions are granted at install and onStart does the loading; from 23
        // on, this permission path triggers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts from the drawable's intrinsic size at the origin and maps it through the view's image
     * matrix, giving where the image sits in the view after scaling; the view must have a
     * drawable.
     */
    private RectF getImageRect(ImageView imageView) {
        RectF rect = new RectF();

        rect.right = rect.left + imageView.getDrawable().getIntrinsicWidth();
        rect.bottom = rect.top + imageView.getDrawable().getIntrinsicHeight();
        imageView.getImageMatrix().mapRect(rect);
        return rect;
    }

    private static final double MOON_RESOLUTION = 80.0;         //月画像（線作画）の解像度(DPより)
    /**
     * Twice the drawing radius, so the square bitmap built in onStart is exactly the disc's
     * diameter and moonshape's centre (r, r) lands in its middle.
     */
    private static final double MOON_DW_RESOLUTION = MOON_RESOLUTION * 2;   //月画像のフィールド表示サイズ(DPより解像度*2(dw))

    double moonAge() {
        long tm, t;
        // Seconds since the epoch; the remainder is taken over 2551442 s, about 29.53 days, and
        // dividing by 8640 s turns it into tenths of a day, all in long arithmetic.
        tm = new GregorianCalendar().getTimeInMillis() / 1000;
        // 基準時刻からの経過秒を朔望周期で割った余りを0.1日単位に
        t = (tm - 929332980) % 2551442 / 8640 + 4;
        // Example: a remainder of 1296000 s gives 150, plus 4 is 154, returned as 15.4; for times
        // after the reference instant results run from 0.4 to 29.9.
        return t / 10.0;
    }

    void moonshape(Canvas canvas, Paint paint) {
        float rx;
        float ry;
        // Radius in pixels is 80 dp times density, rounded; at density 2.0 this is (int)160.5 =
        // 160.
        float r = (int) (MOON_RESOLUTION * getResources().getDisplayMetrics().density + 0.5);  //円中心位置

        double imgAge;//画像月齢
        imgAge = moonAge();
        // Maps age onto an angle so cos(phase) is 1 at age 0, about 0 near 7.38, -1 near 14.77 and
        // back near 1 at 29.5.
        double phase = Math.PI * imgAge / 14.765;

        // Walks the upper half row by row from the top to the centre, and each row also draws its
        // mirror at r - y, so one pass covers the whole disc.
        for (int y = (int) -r; y <= 0; y++) {
            double t = Math.acos(y / (double) r);
            // rx is the disc's half-width on this row, equal to sqrt(r² - y²); ry scales it by
            // cos(phase) to place the light/dark boundary on the same row.
            rx = (float) (Math.sin(t) * r);
            // 明暗境界線の中心からの横位置
            ry = (float) (r * Math.cos(phase) * Math.sin(t));

            // Ages of 1 or less and 29 or more fall to the else branch and paint the whole disc
            // black as a new moon.
            if (1 < imgAge && imgAge < 29) {
                // Before age 15 the lit side is on the right: white from the boundary to the right
                // edge, black from the left edge to one pixel short of it. At age 7.38 ry is about
                // 0, so the right half is white.
                if (imgAge < 15) {
                    paint.setColor(Color.WHITE);
                    canvas.drawLine(r + ry, r + y, r + rx, r + y, paint);
                    canvas.drawLine(r + ry, r - y, r + rx, r - y, paint);

                    paint.setColor(Color.BLACK);
                    canvas.drawLine(r - rx, r + y, r + ry - 1, r + y, paint);
                    canvas.drawLine(r - rx, r - y, r + ry - 1, r - y, paint);
                } else {
                    // From age 15 the lit side is on the left, mirrored through r - ry; at age
                    // 22.1 ry is about 0 and the left half is white.
                    paint.setColor(Color.WHITE);
                    canvas.drawLine(r - rx, r + y, r - ry, r + y, paint);
                    canvas.drawLine(r - rx, r - y, r - ry, r - y, paint);

                    paint.setColor(Color.BLACK);
                    canvas.drawLine(r - ry - 1, r + y, rx + r, r + y, paint);
                    canvas.drawLine(r - ry - 1, r - y, rx + r, r - y, paint);
                }
            } else {
                paint.setColor(Color.BLACK);
                canvas.drawLine(r - rx, r + y, r + rx, r + y, paint);
                canvas.drawLine(r - rx, r - y, r + rx, r - y, paint);
            }
        }
    }


    /**
     * Reads the asset and only logs the outcome; every caller here follows it with
     * drawMoonMessage.
     */
    public void getJsonData() {
        readMoonData();
        if (textObject != null) {
            Log.d("MoonWish-MainActivity", "getJsonData: " + textObject.length);
        } else {
            Log.d("MoonWish-MainActivity", "getJsonData: NO-textObject");
        }
    }

    /**
     * Parses a twelve-digit yyyyMMddHHmm string in the default time zone, subtracting 1 from the
     * month because Calendar months start at 0; a short string or a non-digit throws, which
     * drawMoonMessage catches.
     */
    public static Calendar toCalendar(String datestr) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(datestr.substring(0, 4)),
                Integer.parseInt(datestr.substring(4, 6)) - 1,
                Integer.parseInt(datestr.substring(6, 8)),
                Integer.parseInt(datestr.substring(8, 10)),
                Integer.parseInt(datestr.substring(10, 12)), 0);
        // Zeroing seconds and milliseconds, as drawMoonMessage does for the current time, makes
        // compareTo work at minute precision.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Picks the first entry whose new moon time plus 48 hours is still ahead, stores its details
     * in preferences and sets the main text; if none qualifies, or textObject is null and the loop
     * throws, the text is set empty.
     */
    public void drawMoonMessage() {
        //JSOBObjectを用いる。
        int year, month, day, hour, minute;
        String messAggregate = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Calendar currentstart = Calendar.getInstance();
        currentstart.set(Calendar.SECOND, 0);
        currentstart.set(Calendar.MILLISECOND, 0);
        // Every preference edit goes through this one editor and is written by the commit at the
        // end, even when an exception stopped the loop partway.
        SharedPreferences.Editor e = pref.edit();

        try {
            for (int i = 0; i < MainActivity.textObject.length; i++) {
                String kStr = MainActivity.textObject[i].getString("newm");
                Calendar dateend = toCalendar(kStr);
                // The wish window runs 48 hours from the new moon; its end is formatted into
                // wishTimeEnd for the messages below.
                dateend.add(Calendar.HOUR_OF_DAY, 48);
                if (currentstart.compareTo(dateend) < 0) {
                    year = dateend.get(Calendar.YEAR);
                    month = dateend.get(Calendar.MONTH) + 1;        //カレンダーは0ベース
                    day = dateend.get(Calendar.DATE);
                    hour = dateend.get(Calendar.HOUR_OF_DAY);
                    minute = dateend.get(Calendar.MINUTE);
                    String wishTimeEnd = String.format("　～%1$04d/%2$02d/%3$02d %4$02d:%5$02d",
                            year, month, day, hour, minute);

                    // toCalendar is called again to get the new moon instant itself, because
                    // dateend was moved 48 hours ahead.
                    dateend = toCalendar(kStr);
                    year = dateend.get(Calendar.YEAR);
                    month = dateend.get(Calendar.MONTH) + 1;
                    day = dateend.get(Calendar.DATE);
                    hour = dateend.get(Calendar.HOUR_OF_DAY);
                    minute = dateend.get(Calendar.MINUTE);
                    messAggregate = String.format("次の新月は\n%1$04d/%2$02d/%3$02d %4$02d:%5$02dです。"
                            , year, month, day, hour, minute);

                    String dateDisp = String.format("%1$04d/%2$02d/%3$02d %4$02d:%5$02d"
                            , year, month, day, hour, minute);
                    e.putString("nextdate", dateDisp);

                    e.putInt("position", i);
                    // The "sign" value is saved as "zodiac", which HowTo reads to choose the
                    // p<sign>.kwi asset.
                    e.putInt("zodiac", MainActivity.textObject[i].getInt("sign"));

                    // Cleared on every draw, so they are true only while set below.
                    e.putBoolean("newmoon", false);
                    e.putBoolean("in8", false);
                    e.putBoolean("invoid", false);
                    // The outer test already made now earlier than the window's end, so this is
                    // true only inside the 48 hours; otherwise the next new moon announcement
                    // stays.
                    if (currentstart.compareTo(dateend) >= 0) {
                        //新月時刻に入っている
                        messAggregate = getString(R.string.wishtime) + wishTimeEnd;

                        //Preferencesに情報投入
                        e.putBoolean("newmoon", true);
                        // Moves dateend to new moon plus 8 hours; before that point the maxtime
                        // message replaces the wish time one.
                        dateend.add(Calendar.HOUR_OF_DAY, 8);
                        if (currentstart.compareTo(dateend) < 0) {
                            //新月直後なのでメッセージを更新する（ので下記メッセージは出ない）
                            messAggregate = getString(R.string.maxtime);
                            e.putBoolean("in8", true);
                        } else {
                            //新月　8時間以上後
                            e.putBoolean("in8", false);
                        }
                        // Each "vom" entry has "vstart" and "vend" in the same twelve-digit form;
                        // the literal text "null" in vstart marks an entry that is skipped.
                        JSONArray j2Array = MainActivity.textObject[i].getJSONArray("vom");
                        for (int j2 = 0; j2 < j2Array.length(); j2++) {
                            JSONObject jObject2nd = j2Array.getJSONObject(j2);
                            String vocds = jObject2nd.getString("vstart");
                            if (vocds.compareTo("null") != 0) {
                                Calendar vocdsc = toCalendar(vocds);
                                String vocde = jObject2nd.getString("vend");
                                Calendar vocdec = toCalendar(vocde);
                                // Both ends are inclusive at minute precision; a match overrides
                                // either message above, including the 8-hour one.
                                if (currentstart.compareTo(vocdsc) >= 0 && currentstart.compareTo(vocdec) <= 0) {
                                    //ボイドだった
                                    vocdec.add(Calendar.MINUTE, 1);
                                    // The end is shown one minute later, so a vend of 13:59
                                    // displays as 14:00.
                                    vocde = String.format("　～%1$04d/%2$02d/%3$02d %4$02d:%5$02d",
                                            vocdec.get(Calendar.YEAR),
                                            vocdec.get(Calendar.MONTH) + 1,
                                            vocdec.get(Calendar.DATE),
                                            vocdec.get(Calendar.HOUR_OF_DAY),
                                            vocdec.get(Calendar.MINUTE));
                                    // Both strings share the same prefix and zero-padded
                                    // fixed-width fields, so string order equals time order and
                                    // the earlier of the void end and the wish end is shown.
                                    if (vocde.compareTo(wishTimeEnd) < 0) {
                                        messAggregate = getString(R.string.voc) + vocde;
                                    } else {
                                        messAggregate = getString(R.string.voc) + wishTimeEnd;
                                    }
                                    // Stops at the first void period containing now, so no later
                                    // entry can clear the flag again.
                                    e.putBoolean("invoid", true);
                                    break;
                                } else {
                                    //ボイドは終わった
                                    e.putBoolean("invoid", false);
                                }
                            }
                        }
                    }
                    break;
                }
                if (messAggregate.length() > 0) {
                    break;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // commit writes synchronously, so the values are stored before any screen opened next
        // reads them.
        e.commit();

        TextView textView = findViewById(R.id.textView);
        textView.setText(messAggregate);
    }

    //OnStartが読み込みおよび描画のルーチン
    @Override
    protected void onStart() {
        super.onStart();

        double recalmoonage = moonAge();

//キャンバスを用意する
        float r = (int) (MOON_DW_RESOLUTION * getResources().getDisplayMetrics().density + 0.5);  //円中心位置
        // Square bitmap whose side is twice moonshape's radius, so the disc exactly fills it.
        Bitmap bitmap = Bitmap.createBitmap((int) r, (int) r, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Pre-filling black leaves the corners outside the disc black.
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

//月の形を描く
        moonshape(canvas, paint);
        ImageView imageView = findViewById(R.id.imageView2);
        getImageRect(imageView);

        //Bitmapをビューにセットする
        imageView = findViewById(R.id.imageView);
        imageView.setAlpha(0.3f);
        imageView.setImageBitmap(bitmap);

        // json操作
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 there is no runtime permission step, so the data is loaded and drawn
            // here on every start instead.
            getJsonData();
            //textViewの中身をセットする
            drawMoonMessage();
        }

        TextView textView = findViewById(R.id.textView2);
        // Example: age 15.4 shows "月齢 15.40" plus the full moon tag, which is added only for ages
        // from 15 up to but not including 16.
        String moondesc = String.format("月齢　%1$4.2f", recalmoonage);
        if (recalmoonage >= 15 && recalmoonage < 16) {
            moondesc += "(満月)";
        }
        textView.setText(moondesc);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_howto:
                //HowTo 表示
                startActivity(new Intent(getApplicationContext(), HowTo.class));
                break;
            case R.id.action_wishlist:
                // Both data screens stay blocked after a permission request has been refused in
                // this activity instance.
                if (bPermissionAllowed) {
                    //WishList Activity表示
                    startActivity(new Intent(getApplicationContext(), WishList.class));
                } else {
                    Toast toast = Toast.makeText(this, "アクセス許可がされなかったので、データの閲覧・追加はできません", Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case R.id.action_newmooninfo:
                if (bPermissionAllowed) {
                    //Newmoon Info
                    startActivity(new Intent(getApplicationContext(), NewMoonInfo.class));
                } else {
                    Toast toast = Toast.makeText(this, "アクセス許可がされなかったので、データの表示はできません", Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case R.id.action_jumpweb:
                // Opens SERVER_URL in whichever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse(CommonUtility.SERVER_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
