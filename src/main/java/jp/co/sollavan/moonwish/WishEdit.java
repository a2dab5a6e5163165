/*
 * Lets the user record a wish for a past new moon, optionally with an image, and saves it to a
 * history file. onCreate offers each new-moon date from MainActivity.textObject up to now, leaves
 * out dates that already start a history line, and lists them newest first; it also keeps every
 * history line in wishArray. Choosing an image shows a downscaled preview and remembers its Uri.
 * onClickOk then decodes the image again through copyImage, saves it as a PNG named by the current
 * time, adds the line "date:imagefile:text", and rewrites the whole history in sorted order.
 */
package jp.co.sollavan.moonwish;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class WishEdit extends AppCompatActivity {
    /**
     * Request codes that tell onActivityResult which picker answered: REQUEST_OLD_GALLERY for
     * ACTION_PICK, REQUEST_GALLERY for the document picker.
     */
    private static final int REQUEST_OLD_GALLERY = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * Name of the PNG that copyImage writes. onClickOk sets it before calling copyImage.
     */
    private String targetFilePath;
    /**
     * Uri of the picked image. It is cleared on every picker result, and onClickOk treats null as
     * "no image".
     */
    private Uri uri;
    /**
     * Grant bits from the document picker, which copyImage reuses when it takes the persistable
     * permission again. They are 0 after the old picker.
     */
    private int takeFlags = 0;
    /**
     * Holds every history line read in onCreate. onClickOk adds one line and writes the full list
     * back, so this list must hold the whole file.
     */
    private ArrayList<String> wishArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishedit);

        Intent intent = getIntent();
        if ( intent.getStringExtra ("page") != null) {
            int pos = Integer.parseInt(intent.getStringExtra("page"));
        }

        // Spinner items are dates formatted as zero-padded yyyy/MM/dd, the same text that begins
        // each history line, so the two can be compared as plain strings.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        Calendar current = Calendar.getInstance();
        try {
            // The loop stops at the first date later than now, so textObject is expected in
            // ascending time order.
            for (int i = 0; i < MainActivity.textObject.length; i++) {
                Calendar cal1 = MainActivity.toCalendar(MainActivity.textObject[i].getString("newm"));
                if (current.compareTo(cal1) < 0 )break; //未来になったら終了

                adapter.add(String.format("%1$04d/%2$02d/%3$02d",
                        cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH) + 1, cal1.get(Calendar.DAY_OF_MONTH)));
            }
            wishArray = new ArrayList<String>();
            if( this.getFileStreamPath(CommonUtility.HISTORYFILE_NAME).exists()){
                FileInputStream fis = openFileInput(CommonUtility.HISTORYFILE_NAME);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    wishArray.add(line);
                    // Only the text before the first colon, the date, is compared. An empty line
                    // gives values[0] = "" and removes nothing.
                    String [] values = line.split(":");
                    //あれば項目を消す。
                    int cnt = adapter.getCount();
                    // cnt is taken before the loop, and the loop breaks right after a removal, so
                    // the adapter is never indexed past its shrunken end.
                    for (int i = 0; i < cnt; i++) {
                        String str = adapter.getItem(i);
                        if (values[0].equals(str)) {
                            adapter.remove(str);
                            break;
                        }
                    }
                }
                fis.close();
            }
        } catch (Exception e) {
            // Without the dates and the whole history a save could lose wishes, so the screen closes.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "データ読み込みエラーのため、願い事を追加できません。", Toast.LENGTH_LONG).show();
            this.finish();
        }
        //毎回ソート
        adapter.sort(new DescComparator());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner mSpinner2 = findViewById(R.id.spinner);
        mSpinner2.setAdapter(adapter);
    }

    public void onClickGallery (View view){
        // ACTION_PICK returns REQUEST_OLD_GALLERY and ACTION_OPEN_DOCUMENT returns REQUEST_GALLERY.
        // Only the document picker allows a persistable permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_OLD_GALLERY);
        } else {
            Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent1.addCategory(Intent.CATEGORY_OPENABLE);
            intent1.setType("image/*");
            startActivityForResult(intent1, REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // uri is cleared even when the picker is cancelled, so backing out also drops any image
        // chosen earlier.
        uri = null;
        if (resultCode != RESULT_OK) {
            return;
        }
        targetFilePath = null;
        uri = resultData.getData();

        // resultCode is already RESULT_OK at this point, so only the request code picks the
        // branch.
        if ((requestCode == REQUEST_OLD_GALLERY) && (resultCode == RESULT_OK)) {
                takeFlags = 0;
                try {
                    //①Inputstreamを生成する。
                    //②BitmapFactory.OptionsのinJustDecodeBounds=trueを指定してサイズだけ取得する。
                    //③inputstreamのクローズ。
                    //④inputstreamの再生成。ただしinJustDecodeBoundsは指定しない。
                    //⑤他は同じ
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream inputStream = getContentResolver().openInputStream(resultData.getData());
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    inputStream = getContentResolver().openInputStream(uri);
                    Bitmap image = null;
                    int resize = 640;
                    // Sizing rule shared by every decode in this class. For a 3000x2000 image the
                    // ratios are 4.6875 and 3.125; the smaller, 3.125, floors to 3 and doubles to
                    // inSampleSize 6. When only one side reaches 640, the smaller ratio floors to
                    // 0 and inSampleSize is 0, so the image decodes at full size.
                    float ratio = (float)options.outWidth / resize;
                    float ratio2 =  (float)options.outHeight / resize;
                    if (ratio >= 1.00 || ratio2 >= 1.00){
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        float smallerRatio = ratio > ratio2 ? ratio2 : ratio;
                        option.inSampleSize = (int)Math.floor(smallerRatio) * 2;
                        image = BitmapFactory.decodeStream(inputStream, null, option);
                    } else {
                        image = BitmapFactory.decodeStream(inputStream);
                    }
                    inputStream.close();
                    ImageView imageView = findViewById(R.id.imageView3);
                    imageView.setImageBitmap(image);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "データ取得エラー:No=102009,サイトよりこの番号をご連絡ください。", Toast.LENGTH_LONG).show();
                }
        }
        else if ((requestCode == REQUEST_GALLERY) && (resultCode == RESULT_OK)) {
                // Only the read and write grant bits from the result are kept. Taking the
                // persistable permission lets copyImage reopen the Uri later with these same bits.
                takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                try {
                    AssetFileDescriptor filedesc = this.getContentResolver().openAssetFileDescriptor(uri, "r");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(filedesc.getFileDescriptor(), null, options);
                    Bitmap image = null;
                    int resize = 640;
                    float ratio = (float)options.outWidth / resize;
                    float ratio2 =  (float)options.outHeight / resize;
                    if (ratio >= 1.00 || ratio2 >= 1.00){
                        BitmapFactory.Options option = new BitmapFactory.Options();
                        float smallerRatio = ratio > ratio2 ? ratio2 : ratio;
                        option.inSampleSize = (int)Math.floor(smallerRatio) * 2;
                        image = BitmapFactory.decodeFileDescriptor(filedesc.getFileDescriptor(), null, option);
                    } else {
                        // Below the threshold, the full image is loaded through MediaStore, as
                        // copyImage also does.
                        image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    }
                    filedesc.close();
                    ImageView imageView = findViewById(R.id.imageView3);
                    imageView.setImageBitmap(image);
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "データ取得エラー:No=102019,サイトよりこの番号をご連絡ください。", Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Decodes the chosen image again with the same sizing rule and writes it as a PNG to the
     * app-private file targetFilePath. Both uri and targetFilePath must already be set, as
     * onClickOk does. PNG is lossless, so the quality value of 100 has no effect. Returns whether
     * the PNG was written.
     */
    protected boolean copyImage() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = null;
            // Uses the same version check as onClickGallery, so the access path matches the picker
            // that produced the Uri.
            if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP) {
                inputStream = getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } else {
                // The persistable permission is taken again with the flags saved from the picker
                // before the Uri is reopened.
                this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                AssetFileDescriptor filedesc = this.getContentResolver().openAssetFileDescriptor(uri, "r");
                BitmapFactory.decodeFileDescriptor(filedesc.getFileDescriptor(), null, options);
                filedesc.close();
            }

            Bitmap image = null;
            int resize = 640;
            float ratio = (float)options.outWidth / resize;
            float ratio2 =  (float)options.outHeight / resize;
            // Applies the same rule and the same per-version decoders as the preview, so the saved
            // PNG has the size that was previewed.
            if (ratio >= 1.00 || ratio2 >= 1.00){
                BitmapFactory.Options option = new BitmapFactory.Options();
                float smallerRatio = ratio > ratio2 ? ratio2 : ratio;
                option.inSampleSize = (int)Math.floor(smallerRatio) * 2;
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    inputStream = getContentResolver().openInputStream(uri);
                    image = BitmapFactory.decodeStream(inputStream, null, option);
                    inputStream.close();
                } else {
                    this.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    AssetFileDescriptor filedesc = this.getContentResolver().openAssetFileDescriptor(uri, "r");
                    image = BitmapFactory.decodeFileDescriptor(filedesc.getFileDescriptor(), null, option);
                    filedesc.close();
                }
            } else {
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    inputStream = getContentResolver().openInputStream(uri);
                    image = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } else {
                    image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                }
            }
            // MODE_PRIVATE replaces any existing file with the same name.
            OutputStream outputStream = openFileOutput(targetFilePath, Context.MODE_PRIVATE);
            boolean written = image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            return written;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "データ取得エラー:No=102010,サイトよりこの番号をご連絡ください。", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public void onClickOk (View view){
        // 「Yes」の処理
        view.setEnabled(false);
        String fname = null;
        //ファイル名作成
        if (uri != null) {
            // The name is the current time as 14 digits in the pattern yyyyMMddkkmmss, followed by
            // ".png".
            fname = DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance()) + ".png";
            this.targetFilePath = fname;
            Toast.makeText(getApplicationContext(), "データ保存中:" + fname, Toast.LENGTH_SHORT).show();
            // A failed copy leaves the wish without an image.
            if( fname != null && !copyImage()) fname = "";
        } else {
            fname = "";
            this.targetFilePath = fname;
        }
        EditText editText = findViewById(R.id.editText2);
        String message = editText.getText().toString();
        // With neither text nor a saved image there is nothing to record, so the screen closes
        // without writing.
        if( message.isEmpty() && fname.isEmpty()) {
            this.finish();
            return;
        }
        // Line breaks become <br /> so the wish stays on one line of the history file. Colons in
        // the text are kept, because onCreate reads only the part before the first colon.
        String msg = message.replaceAll("\n", "<br />");
        Spinner spinner = findViewById(R.id.spinner);
        String wtime = (String)spinner.getSelectedItem();
        // Every past date already has a wish, so there is no date to store it under.
        if (wtime == null) {
            Toast.makeText(getApplicationContext(), "願い事を記録できる新月の日付がありません。", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        // Gives "<date>:<name>.png:<text>". With no image, or after a failed copy, the middle part
        // is empty, as in "<date>::<text>".
        msg = wtime + ":" + fname + ":" + msg;
        try {
            wishArray.add(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Lines sort as plain strings, which orders them by their leading zero-padded date, oldest
        // first.
        Collections.sort(wishArray);
        try {
            // MODE_PRIVATE replaces the old file, so the list written here must already include
            // every earlier line.
            FileOutputStream fos = this.openFileOutput(CommonUtility.HISTORYFILE_NAME, Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            for (int i = 0; i < wishArray.size(); i++) {
                writer.write(wishArray.get(i));
                writer.newLine();
            }
            writer.flush();
            writer.close();
        } catch (IOException e)    {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "データ保存エラーのため、願い事を保存できませんでした。", Toast.LENGTH_LONG).show();
        }
        this.finish();
    }

    /**
     * Leaves without writing anything; a picked image is not copied.
     */
    public void onClickCancel (View view){
        // 「No」の処理
        this.finish();
    }

    /**
     * 文字列の日付を比較する比較機。
     */
    private class DescComparator implements Comparator<String> {
        /**
         * Reverses the natural string order, so the newest yyyy/MM/dd date comes first. An empty
         * string sorts before a non-empty one, whichever side it is on.
         */
        @Override
        public int compare(String lhs, String rhs) {
            if (lhs.length() == 0) return -1;   //空白が来たらすり抜け
            if (rhs.length() == 0) return 1;
            return -1 * lhs.compareTo(rhs);
        }
    }
}
