/*
 * Robolectric tests of WishList and WishEdit working on the history file in the app's files
 * directory, whose lines are date, image file and text joined by colons. setUp gives
 * MainActivity.textObject three past new moons and one ten days ahead. The editor offers the past
 * dates that have no line yet, newest first, and appends the new line. It also copies a picked
 * picture into the files directory under a fourteen-digit name. click presses a button found by
 * its label.
 */
package jp.co.sollavan.moonwish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WishesTest {
    private Application app;
    private File history;

    /** Serves one PNG from the test's cache folder, as a gallery's document provider would. */
    public static class ImageProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and mode and always opens picked.png from the cache directory, so a test
         * must write that file before the editor reads it.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "picked.png"), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // The override declares no checked exception, so a missing file surfaces as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same file WishList reads and WishEdit appends to.
        history = app.getFileStreamPath(CommonUtility.HISTORYFILE_NAME);
        Calendar future = Calendar.getInstance();
        // An entry ten days ahead, never offered, since only past new moons are.
        future.add(Calendar.DATE, 10);
        MainActivity.textObject = new JSONObject[]{
                new JSONObject("{\"newm\":\"202510220925\",\"sign\":7}"),
                new JSONObject("{\"newm\":\"202511201047\",\"sign\":8}"),
                new JSONObject("{\"newm\":\"202512200943\",\"sign\":9}"),
                new JSONObject(String.format("{\"newm\":\"%1$tY%1$tm%1$td%1$tH%1$tM\",\"sign\":10}", future))};
    }

    private static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private void writeHistory(String... lines) throws Exception {
        // Replaces the whole file, writing each line in UTF-8 followed by the line separator.
        Files.write(history.toPath(), Arrays.asList(lines));
    }

    @Test
    public void listShowsWishesAndOpensEditor() throws Exception {
        // Mode 0 is MODE_PRIVATE, and the name matches the image field of the first history line.
        try (FileOutputStream out = app.openFileOutput("20251020120000.png", 0)) {
            picture(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        writeHistory("2025/10/22:20251020120000.png:家族が健康です<br />旅行に行きました", "2025/11/20::昇進しました");
        ActivityController<WishList> controller = Robolectric.buildActivity(WishList.class).setup();
        WishList activity = controller.get();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build each row; the row is a TextView holding only
        // the date.
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        TextView second = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("2025/10/22", first.getText().toString());
        assertEquals("2025/11/20", second.getText().toString());
        // The two rows get different backgrounds, hot pink then light pink.
        assertEquals(Color.parseColor("#ff69b4"), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(Color.parseColor("#ffc0cb"), ((ColorDrawable) second.getBackground()).getColor());

        shadowOf(list).performItemClick(0);
        // The stored <br /> becomes a line break, and the date heads the text.
        assertEquals("2025/10/22\n家族が健康です\n旅行に行きました",
                ((TextView) activity.findViewById(R.id.wishText)).getText().toString().trim());
        assertNotNull(((ImageView) activity.findViewById(R.id.wishImage)).getDrawable());
        shadowOf(list).performItemClick(1);
        assertEquals("2025/11/20\n昇進しました", ((TextView) activity.findViewById(R.id.wishText)).getText().toString().trim());
        // An empty image field clears the picture left from the first row.
        assertNull(((ImageView) activity.findViewById(R.id.wishImage)).getDrawable());

        click(activity, activity.getString(R.string.add));
        assertEquals(WishEdit.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        writeHistory("2025/10/22::a", "2025/11/20::b", "2025/12/20::c");
        // Restarting runs onStart again, which must reload the file now holding three lines.
        controller.pause().stop().restart().resume();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void emptyHistoryGivesEmptyList() {
        history.delete();
        WishList activity = Robolectric.buildActivity(WishList.class).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }

    private static List<String> offered(WishEdit activity) {
        Spinner spinner = activity.findViewById(R.id.spinner);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            dates.add((String) spinner.getAdapter().getItem(i));
        }
        return dates;
    }

    /**
     * findViewsWithText matches views whose text contains the word, ignoring case, and the first
     * match is clicked, so the label should be unique on screen.
     */
    private static void click(Activity activity, String word) {
        ArrayList<android.view.View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void editorStoresTextWishForFreePastDate() throws Exception {
        writeHistory("2025/11/20::昇進しました");
        WishEdit activity = Robolectric.buildActivity(WishEdit.class).setup().get();
        // The past dates without a history line, newest first; the one already listed and the
        // future one are left out.
        assertEquals(Arrays.asList("2025/12/20", "2025/10/22"), offered(activity));
        ((EditText) activity.findViewById(R.id.editText2)).setText("旅行に行きました\n健康です");
        click(activity, activity.getString(R.string.ok));
        assertTrue(activity.isFinishing());
        // The new line is appended, with the typed line break stored as <br />.
        assertEquals(Arrays.asList("2025/11/20::昇進しました", "2025/12/20::旅行に行きました<br />健康です"),
                Files.readAllLines(history.toPath()));

        activity = Robolectric.buildActivity(WishEdit.class).setup().get();
        // The date just saved is no longer offered.
        assertEquals(Arrays.asList("2025/10/22"), offered(activity));
    }

    @Test
    public void editorCopiesPickedImage() throws Exception {
        history.delete();
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "picked.png"))) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The authority must match the content URI given as the picker's result.
        Robolectric.setupContentProvider(ImageProvider.class, "jp.co.sollavan.moonwish.images");
        WishEdit activity = Robolectric.buildActivity(WishEdit.class).setup().get();
        click(activity, activity.getString(R.string.gallery));
        // The gallery button opens the document picker for a result, answered here with a URI that
        // ImageProvider serves.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://jp.co.sollavan.moonwish.images/1")));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView3)).getDrawable());

        click(activity, activity.getString(R.string.ok));
        // A limit of -1 keeps the empty text field; split without it would drop it and leave two
        // elements.
        String[] line = Files.readAllLines(history.toPath()).get(0).split(":", -1);
        assertEquals("2025/12/20", line[0]);
        // Fourteen digits then .png, like the file name used in the first test.
        assertTrue(line[1].matches("\\d{14}\\.png"));
        assertEquals("", line[2]);
        // Robolectric's MediaStore gives a bitmap of its own for a small image: only the PNG copy is checked.
        assertNotNull(BitmapFactory.decodeFile(app.getFileStreamPath(line[1]).getPath()));
    }

    @Test
    public void editorStoresNothingWithoutContentOrOnCancel() throws Exception {
        writeHistory("2025/11/20::昇進しました");
        WishEdit activity = Robolectric.buildActivity(WishEdit.class).setup().get();
        // OK with neither text nor picture closes without writing.
        click(activity, activity.getString(R.string.ok));
        assertTrue(activity.isFinishing());
        activity = Robolectric.buildActivity(WishEdit.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText2)).setText("書いたけれどやめる");
        click(activity, activity.getString(R.string.cancel));
        assertTrue(activity.isFinishing());
        // Without the new-moon data the editor closes instead of offering a save.
        MainActivity.textObject = null;
        // Cleared only after the earlier editors, so only this last one lacks the data.
        assertTrue(Robolectric.buildActivity(WishEdit.class).setup().get().isFinishing());
        // None of the three editors changed the file.
        assertEquals(Arrays.asList("2025/11/20::昇進しました"), Files.readAllLines(history.toPath()));
    }
}
