package com.jalsano.jalsano;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter to handle Categories in the list
 * Check the number of blocks, defines the best intent
 */

public class HomeAdapter extends BaseAdapter implements ListAdapter {
    private JSONArray categories;
    private Context context;
    private ListView listView;

    /**
     * Installs this adapter's click handler on the list, replacing any earlier one, so clicks
     * always go through the newest categories array.
     */
    public HomeAdapter(JSONArray categories, Context context, ListView listView) {
        this.categories = categories;
        this.context = context;
        this.listView = listView;
        setOnClickListener();
    }
    @Override
    public int getCount() {
        // A null array shows as an empty list.
        if (categories != null) {
            return categories.length();
        } else return 0;
    }

    @Override
    public Object getItem(int pos) {
        try {
            // Returns null when pos is out of range or the entry is not an object.
            return categories.getJSONObject(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.home_or_category_list_item, parent, false);
            View categoryFontImg = view.findViewById(R.id.categoryFontImg);
            // The color is applied only when the row is inflated, so recycled rows keep the color
            // they were created with.
            categoryFontImg.setBackgroundColor(Jalsano.customColor);
        }
        
        TextView categoryTitle = (TextView) view.findViewById(R.id.categoryTitle);
        FadeInNetworkImageView categoryImg = (FadeInNetworkImageView) view.findViewById(R.id.categoryImg);
        String categoryImgLink = null;
        JSONObject currentCategory = (JSONObject) getItem(pos);
        
        try {
            categoryTitle.setText(currentCategory.getString("title"));
            categoryImgLink = currentCategory.getString("img");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // getString turns a JSON null into the text "null", so that text is treated as "no image".
        if (categoryImgLink != null && !categoryImgLink.equals("null")) {
            categoryImg.setImageUrl(categoryImgLink, Jalsano.imageLoader);
        } else {
            // A recycled row drops the image of the category it showed before.
            categoryImg.setImageUrl(null, Jalsano.imageLoader);
        }
        
        return view;
    }
    
    /**
     * Method for handling clicks on the items in the ListView
     * Get the right item blocks and send it to make an intent
     */
    
    
    private void setOnClickListener(){
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setupFlowWithCategory((JSONObject) getItem(position));
            }

        });
    }

    /**
     * Case 0 block, go to "CalendarActivity" for Agenda or show a dialog for News
     * Case 1 block, check block's type and start the right activity by its type
     * Case 2 or more blocks, go to "CategoryActivity" with the blocks
     * Otherwise show the first block in "BlockViewActivity"
     */
    private void setupFlowWithCategory(JSONObject category) {
        Intent showCategoryIntent = null;
        if (category != null) {
            try {
                JSONArray blocksArray = category.getJSONArray("blocks");

                if (blocksArray.length() == 0) { // Case 0 block, we go Activities that manage items from API (News, Agenda)

                    String categoryTitle = category.getString("title");

                    // Titles are compared exactly and case-sensitively.
                    if (categoryTitle.contentEquals("Agenda")) {
                        showCategoryIntent = new Intent(this.context, CalendarActivity.class);
                        showCategoryIntent.putExtra("title", category.getString("title"));
                    }
                    else if (categoryTitle.contentEquals("News")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder
                                .setMessage("Aucun contenu n'est disponible pour le moment")
                                .setPositiveButton("Ok",null);
                        alertDialogBuilder.create().show();
                        return;
                    }
                } else if (blocksArray.length() == 1) { // Case 1 block, we go to map activity or RSS if type was right

                    JSONObject blockJSONObject = blocksArray.getJSONObject(0);
                    String type = blockJSONObject.getString("type");

                    if (type.contentEquals("map")) {
                        showCategoryIntent = new Intent(this.context, InteractiveMapActivity.class);
                        showCategoryIntent.putExtra("map_title", blockJSONObject.getString("title"));
                    }
                    else if (type.contentEquals("rss")) {
                        showCategoryIntent = new Intent(this.context, RSSActivity.class);
                        showCategoryIntent.putExtra("title", blockJSONObject.getString("title"));
                        try {
                            // If "link" is missing, RSSActivity still opens, just without a "url"
                            // extra.
                            showCategoryIntent.putExtra("url", blockJSONObject.getString("link"));
                        } catch (JSONException e) {
                            // Handle case the link is missing from JSON
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Case 2 or more blocks
                    showCategoryIntent = new Intent(this.context, CategoryActivity.class);
                    showCategoryIntent.putExtra("title", category.getString("title"));
                    showCategoryIntent.putExtra("blocks", category.getJSONArray("blocks").toString());
                    // The flag is passed as the string "false", not a boolean.
                    showCategoryIntent.putExtra("reporting", "false");
                }
                // Reached for a single block whose type is neither map nor rss, which then opens
                // in BlockViewActivity. A zero-block category titled something other than Agenda
                // or News also lands here, where getJSONObject(0) throws and the click opens
                // nothing.
                if (showCategoryIntent == null) {
                    JSONObject blockJSONObject = blocksArray.getJSONObject(0);
                    showCategoryIntent = new Intent(this.context, BlockViewActivity.class);
                    showCategoryIntent.putExtra("title", blockJSONObject.getString("title"));
                    showCategoryIntent.putExtra("block", blockJSONObject.toString());
                }
                this.context.startActivity(showCategoryIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
