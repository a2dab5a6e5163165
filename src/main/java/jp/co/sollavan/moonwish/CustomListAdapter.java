/*
 * Binds string items to list rows, showing the text before the first ':' of each item on
 * alternating pink backgrounds and playing an entry animation on each row as it is bound. Rows are
 * recycled: a view is inflated only when none is passed in, and its TextView is cached in a
 * ViewHolder kept as the view's tag, so later binds skip findViewById.
 */
package jp.co.sollavan.moonwish;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// アダプターを拡張したクラスを作成する
public class CustomListAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private Animation anim;

    public CustomListAdapter(Context context, int resource, ArrayList<String> objects) {
        // 親クラスのコンストラクタ呼び出し
        super(context, resource, objects);
    }

    // リスト項目のビューを作り、背景色を交互に変更する
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // 1. リストアイテムのレイアウトxmlからViewを生成
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_layout, null);

            // 2. 構造体にする
            holder = new ViewHolder();
            holder.labelText = convertView.findViewById(R.id.tv);
            convertView.setTag(holder);
         } else {
            // 構造体を取り出す
            holder = (ViewHolder) convertView.getTag();
         }

        String item = getItem(position);
        if(!TextUtils.isEmpty(item)) {
            // Only the part before the first ':' is shown, so "Wish:note" displays "Wish", and an
            // item with no ':' is shown whole.
            String[] array = item.split(":");
            holder.labelText.setText(array[0]);
         } else {
            // A recycled row would otherwise keep the previous item's text.
            holder.labelText.setText("");
         }

        // Colour follows the position, not the recycled view, so rows keep alternating strong and
        // light pink however views are reused.
        if (position % 2 == 0){
            holder.labelText.setBackgroundColor(Color.parseColor("#ff69b4"));
        }else{
            holder.labelText.setBackgroundColor(Color.parseColor("#ffc0cb"));
        }

// アニメーションをリソースファイルより読み込み
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.item_motion);
// アニメーションを開始
        convertView.post(new Runnable() {
            public void run() {
                anim.start();
            }
        });
// ビューにアニメーションをセット
        convertView.startAnimation(anim);

        // Each call loads a new animation into the shared anim field and starts it on this row, so
        // a row animates again every time it is rebound while scrolling.
        return convertView;
     }
    static class ViewHolder{
        TextView labelText, fileText, expText;
    }
}
