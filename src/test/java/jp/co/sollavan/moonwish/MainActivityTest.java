/*
 * Robolectric tests of MainActivity. They cover the moon bitmap and age line, and the next new
 * moon chosen from the static textObject array and saved in the default SharedPreferences. They
 * also cover the message branches of drawMoonMessage, the storage-permission gate, redraw on the
 * local "ACTION" broadcast, and the menu. Most tests build the activity through startGranted,
 * because without the permission setup shows a toast and loads no data. drawMoonMessage works from
 * whatever array textObject holds. So the branch test swaps in hand-built entries dated relative
 * to now, then reads back the text and the keys position, zodiac, newmoon, in8 and invoid.
 */
package jp.co.sollavan.moonwish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // textObject is static, so it is cleared here so that no test starts with data another
        // left behind.
        MainActivity.textObject = null;
    }

    private MainActivity startGranted() {
        // The grant must come before the build, since setup is where the permission is checked.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void drawsMoonAndAge() {
        MainActivity activity = startGranted();
        Bitmap moon = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // 160 dp in pixels, rounded: at density 1.5 that is 240.5, cast to 240.
        int edge = (int) (160 * activity.getResources().getDisplayMetrics().density + 0.5);
        assertEquals(edge, moon.getWidth());
        double age = activity.moonAge();
        assertTrue(age >= 0.4 && age <= 29.9);
        // The lit side is right while waxing, left while waning; near the new moon all is dark.
        int lit = age < 15 ? moon.getPixel(edge - 3, edge / 2) : moon.getPixel(2, edge / 2);
        // The pixel is sampled at mid-height, three pixels in from the right edge or two in from
        // the left. It counts as lit when its red part is above 128, so for an age of 0.7 or 29.5
        // it must be dark.
        assertEquals(1 < age && age < 29, Color.red(lit) > 128);
        String expected = String.format("月齢　%1$4.2f", age) + (age >= 15 && age < 16 ? "(満月)" : "");
        assertEquals(expected, text(activity, R.id.textView2));
    }

    @Test
    public void grantedShowsNextNewMoonAndSavesIt() throws Exception {
        MainActivity activity = startGranted();
        assertNotNull(MainActivity.textObject);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // The saved index into textObject; nextdate and zodiac must both come from the entry at
        // that index.
        int position = pref.getInt("position", -1);
        JSONObject entry = MainActivity.textObject[position];
        Calendar newm = MainActivity.toCalendar(entry.getString("newm"));
        String date = String.format("%1$tY/%1$tm/%1$td %1$tH:%1$tM", newm);
        assertEquals(date, pref.getString("nextdate", ""));
        assertEquals(entry.getInt("sign"), pref.getInt("zodiac", 0));
        String shown = text(activity, R.id.textView);
        // Once that new moon has passed, the text depends on the window branch, so only the
        // newmoon flag is checked.
        if (Calendar.getInstance().before(newm)) {
            assertEquals("次の新月は\n" + date + "です。", shown);
        } else {
            assertTrue(pref.getBoolean("newmoon", false));
        }
    }

    /**
     * Year, month, day, hour and minute as twelve digits, the form toCalendar reads.
     */
    private static String stamp(Calendar cal) {
        return String.format("%1$tY%1$tm%1$td%1$tH%1$tM", cal);
    }

    /**
     * A new-moon entry placed hoursFromNow hours from the current time, so the branches do not
     * depend on the day the test runs.
     */
    private static JSONObject entry(int hoursFromNow, int sign, String vom) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, hoursFromNow);
        return new JSONObject("{\"newm\":\"" + stamp(cal) + "\",\"sign\":" + sign + ",\"vom\":" + vom + "}");
    }

    private static String vom(int startHours, int endHours) {
        Calendar s = Calendar.getInstance();
        s.add(Calendar.HOUR_OF_DAY, startHours);
        Calendar e = Calendar.getInstance();
        e.add(Calendar.HOUR_OF_DAY, endHours);
        // As in `none`, the first element holds "null" for both ends; the interval under test is
        // the second.
        return "[{\"vstart\":\"null\",\"vend\":\"null\"},{\"vstart\":\"" + stamp(s) + "\",\"vend\":\"" + stamp(e) + "\"}]";
    }

    @Test
    public void wishWindowBranches() throws Exception {
        MainActivity activity = startGranted();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        String none = "[{\"vstart\":\"null\",\"vend\":\"null\"}]";

        // First 8 hours: max time; an entry whose 48 hours are over is skipped.
        MainActivity.textObject = new JSONObject[]{entry(-60, 1, none), entry(-2, 5, none), entry(600, 6, none)};
        // The first entry is 60 hours old, past its 48 hours. So the entry 2 hours old is chosen,
        // at index 1 with sign 5, and it is within its first 8 hours, which sets in8.
        activity.drawMoonMessage();
        assertEquals(activity.getString(R.string.maxtime), text(activity, R.id.textView));
        assertEquals(1, pref.getInt("position", -1));
        assertEquals(5, pref.getInt("zodiac", 0));
        assertTrue(pref.getBoolean("newmoon", false));
        assertTrue(pref.getBoolean("in8", false));

        // After 8 hours: wish time until the end of the 48 hours.
        MainActivity.textObject = new JSONObject[]{entry(-10, 2, vom(-9, -8))};
        // New moon 10 hours ago with a void interval that ended 8 hours ago: the window runs to 38
        // hours from now.
        activity.drawMoonMessage();
        Calendar end = MainActivity.toCalendar(MainActivity.textObject[0].getString("newm"));
        end.add(Calendar.HOUR_OF_DAY, 48);
        String until = String.format("　～%1$tY/%1$tm/%1$td %1$tH:%1$tM", end);
        assertEquals(activity.getString(R.string.wishtime) + until, text(activity, R.id.textView));
        assertTrue(!pref.getBoolean("in8", true));
        assertTrue(!pref.getBoolean("invoid", true));

        // Inside a void interval that ends before the window: void until its end.
        MainActivity.textObject = new JSONObject[]{entry(-10, 2, vom(-1, 3))};
        // Void from an hour ago to 3 hours ahead, ending well before the window does at 38 hours
        // ahead.
        activity.drawMoonMessage();
        assertTrue(text(activity, R.id.textView).startsWith(activity.getString(R.string.voc) + "　～"));
        assertTrue(pref.getBoolean("invoid", false));
        // A void interval running past the window shows the window's end.
        MainActivity.textObject = new JSONObject[]{entry(-10, 2, vom(-1, 100))};
        // Void until 100 hours ahead outlasts the window, so the shown end is the same `until` as
        // in the wish-time case.
        activity.drawMoonMessage();
        assertEquals(activity.getString(R.string.voc) + until, text(activity, R.id.textView));

        // Once the window is over, the saved flags no longer claim it.
        MainActivity.textObject = new JSONObject[]{entry(600, 6, none)};
        // Only an entry 600 hours ahead remains, so the flags set above must be cleared.
        activity.drawMoonMessage();
        assertTrue(!pref.getBoolean("newmoon", true));
        assertTrue(!pref.getBoolean("invoid", true));
    }

    @Test
    public void refusedPermissionToastsAndGatesMenu() {
        // Built without a grant: setup requests the permission and shows the first toast.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("アクセス許可をしないと、データの保存ができません", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains whatever setup started, so the assertNull below sees only what the menu clicks
        // would start.
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("アクセス許可がされなかったので、データの表示ができません", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the data unloaded.
        assertNull(MainActivity.textObject);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wishlist));
        assertEquals("アクセス許可がされなかったので、データの閲覧・追加はできません", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_newmooninfo));
        assertEquals("アクセス許可がされなかったので、データの表示はできません", ShadowToast.getTextOfLatestToast());
        // Neither gated menu item started a screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A grant given later loads the data and draws the message.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(MainActivity.textObject);
    }

    @Test
    public void actionBroadcastRedrawsOnlyWhileResumed() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String shown = text(activity, R.id.textView);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        // Paused, with the text blanked so a redraw would show; the broadcast must leave it blank.
        controller.pause();
        ((TextView) activity.findViewById(R.id.textView)).setText("");
        broadcasts.sendBroadcast(new Intent("ACTION"));
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.textView));

        controller.resume();
        // Cleared so that a non-null array afterwards proves the redraw loaded the data again.
        MainActivity.textObject = null;
        broadcasts.sendBroadcast(new Intent("ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MainActivity.textObject);
        assertEquals(shown, text(activity, R.id.textView));
    }

    @Test
    public void startUpCreatesChannelAndLoadsAd() {
        MainActivity activity = startGranted();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel created at startup uses CommonUtility.SENDER_ID as its id.
        assertNotNull(manager.getNotificationChannel(CommonUtility.SENDER_ID));
        AdView adView = activity.findViewById(R.id.adView);
        assertTrue(adView.isLoading());
    }

    @Test
    public void menuOpensScreensAndWebSite() {
        MainActivity activity = startGranted();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_howto));
        assertEquals(HowTo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wishlist));
        assertEquals(WishList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_newmooninfo));
        assertEquals(NewMoonInfo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_jumpweb));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(CommonUtility.SERVER_URL), web.getData());
    }
}
