/*
 * Prints the age line from textView2 and then the new-moon message from textView; it asserts
 * nothing, so it passes whatever the screen shows.
 */
package jp.co.sollavan.moonwish;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here: Robolectric launches MainActivity, as a user who allows the
 * storage permission, and prints what the screen says.
 * Run with: mvn -q test -Dtest=StartMainActivity
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    @Test
    public void start() {
        // Granted first, since without it setup shows a toast and loads no new-moon data.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(((TextView) activity.findViewById(R.id.textView2)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.textView)).getText());
    }
}
