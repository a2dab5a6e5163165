/*
 * Keeps the history file's lines in one list that the adapter displays, and turns a clicked line
 * into the detail picture and text. The lines are only trimmed on the way in. onStart refills that
 * same list object and notifies the adapter, so returning from WishEdit shows any line added
 * there. The click handler reads the list by position, so rows and lines keep the same order.
 */
package jp.co.sollavan.moonwish;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Lists the wishes that WishEdit keeps in history.kwi, one row per "date:imagefile:text" line,
 * shows a chosen wish, and opens WishEdit to add one.
 */
public class WishList extends AppCompatActivity {
    /**
     * Refilled in place by onStart, because this object is the one handed to the adapter.
     */
    private ArrayList<String> wishArray = new ArrayList<String>();
    private CustomListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishlist);

        adapter = new CustomListAdapter(this, R.layout.item_layout, wishArray);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showWish(wishArray.get(position));
            }
        });
    }

    // WishEditから戻った時も読み直す
    @Override
    public void onStart() {
        super.onStart();
        // Cleared first so that each start shows the file once instead of appending it again.
        wishArray.clear();
        try {
            if (this.getFileStreamPath(CommonUtility.HISTORYFILE_NAME).exists()) {
                FileInputStream fis = openFileInput(CommonUtility.HISTORYFILE_NAME);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    wishArray.add(line.trim());
                }
                fis.close();
            }
        } catch (Exception e) {
            // On a read failure the list keeps the lines read so far.
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    // 選んだ願い事を表示する。本文は<br />入りのHTML
    private void showWish(String line) {
        // The limit of 3 keeps any colon in the text inside values[2]. For example, "d::a" gives
        // "d", "" and "a", and the empty middle field means no picture.
        String[] values = line.split(":", 3);
        ImageView imageView = findViewById(R.id.wishImage);
        if (!values[1].isEmpty()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(getFileStreamPath(values[1]).getPath()));
        } else {
            // Cleared so a picture from the previously shown wish does not stay.
            imageView.setImageDrawable(null);
        }
        TextView textView = findViewById(R.id.wishText);
        // The date is joined to the text with a line break, so "d::a" shows d and then a on the
        // next line.
        textView.setText(Html.fromHtml(values[0] + "<br />" + values[2]));
    }

    public void onClickAdd(View view) {
        startActivity(new Intent(getApplicationContext(), WishEdit.class));
    }
}
