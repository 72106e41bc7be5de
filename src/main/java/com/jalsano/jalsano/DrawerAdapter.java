/*
 * Fills the drawer list with a single settings row and opens the push-category settings screen
 * when a row is tapped. The categories array only decides whether that row appears; its contents
 * are never shown. The constructor installs the click listener on the given ListView.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class DrawerAdapter extends BaseAdapter implements ListAdapter {

    private Context context;
    private JSONArray categories;

    private ListView listView;

    public DrawerAdapter(JSONArray categories, Context context, ListView listView) {
        this.categories = categories;
        this.context = context;
        this.listView = listView;

        setOnClickListener();
    }

    @Override
    public int getCount() {
        // One row whenever an array is given, whatever its length; none when it is null.
        return categories != null ? 1 : 0;
    }

    @Override
    public Object getItem(int pos) {
        try {
            // getView does not call this, and shows the same row for every position.
            return categories.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            // The whole row takes the custom color, set once when the row is inflated.
            convertView.setBackgroundColor(Jalsano.customColor);
        }

        TextView categoryTitle = (TextView) convertView.findViewById(R.id.categoryTitle);
        NetworkImageView categoryImg = (NetworkImageView) convertView.findViewById(R.id.categoryImg);

        // No url is given, so nothing is fetched for this row's icon.
        categoryImg.setImageUrl(null, null);

        categoryTitle.setText("Réglages");

        categoryImg.setDefaultImageResId(R.drawable.reglages_ico);

        return convertView;
    }

    private void setOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position and id are ignored, so every tap opens the same screen.
                Intent intent = new Intent(context, UserPushCategoriesActivity.class);
                context.startActivity(intent);
            }
        });
    }
}
