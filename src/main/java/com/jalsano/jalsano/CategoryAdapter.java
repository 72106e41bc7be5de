/*
 * Shows a list of JSON blocks, each with a title and an image, in a ListView, and opens the screen
 * that matches a tapped block. The constructor stores the array and installs the item click
 * listener on the given ListView, so the adapter must be built with the view it serves. getView
 * reads "title" and "img" from each block and loads the image through the shared image loader.
 * getMissingData finds "video" blocks, pulls an id out of each link and sends one request per
 * provider match. Each reply writes a title and thumbnail back into the same block objects and
 * calls notifyDataSetChanged, so rows redraw with the new values.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends BaseAdapter implements ListAdapter {

    private Context context;
    /**
     * Shared with the click handler and the video callbacks; the callbacks change its objects in
     * place, so getView shows those edits on the next redraw.
     */
    private JSONArray blocks;
    /**
     * Only compared with "Signalement", to send taps on blocks that have no dedicated screen to
     * the reporting screen.
     */
    private String mCatTitle;

    /**
     * Held only to attach the click listener; a second adapter built on the same ListView replaces
     * this one's listener.
     */
    private ListView listView;

    public CategoryAdapter(String catTitle, JSONArray blocks, Context context, ListView listView) {
        this.mCatTitle = catTitle;
        this.blocks = blocks;
        this.context = context;
        this.listView = listView;

        // Runs after the fields are set, because the listener reads blocks and mCatTitle when a
        // row is tapped.
        setOnClickListener();
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows, so the list shows empty.
        return blocks != null ? blocks.length() : 0;
    }

    @Override
    public Object getItem(int pos) {
        try {
            // The position maps straight to the array index; an entry that is not a JSON object,
            // or an index out of range, gives null.
            return blocks.getJSONObject(pos);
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
        // Only a freshly inflated row gets the custom color on its icon background; a recycled row
        // already carries it.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.home_or_category_list_item, parent, false);
            convertView.findViewById(R.id.categoryFontImg).setBackgroundColor(Jalsano.customColor);
        }

        TextView categoryTitle = (TextView) convertView.findViewById(R.id.categoryTitle);
        FadeInNetworkImageView categoryImg = (FadeInNetworkImageView) convertView.findViewById(R.id.categoryImg);

        String imgName = null;

        JSONObject block = (JSONObject) getItem(position);
        // If "title" is missing, the exception skips both reads, so the row keeps the text of the
        // block it showed before and imgName stays null, which clears the image.
        try {
            categoryTitle.setText(block.getString("title"));
            imgName = block.getString("img");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getString turns a JSON null into the text "null", so both that text and a missing value
        // count as no image.
        if (imgName != null && !imgName.equals("null")) {
            categoryImg.setImageUrl(imgName, Jalsano.imageLoader);
        } else {
            // A recycled row drops the image of the block it showed before.
            categoryImg.setImageUrl(null, Jalsano.imageLoader);
        }

        return convertView;
    }

    private void setOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject block = (JSONObject) getItem(position);

                // A block that cannot be read as an object ends the tap without opening anything.
                if (block == null) {
                    return;
                }

                String title = null;
                String blockType = null;
                // A missing "type" leaves blockType null while the title is still read; a missing
                // "title" fails on the first read, leaving both null, so the tap does nothing.
                try {
                    title = block.getString("title");
                    blockType = block.getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (title != null) {
                    // Some titles open a dedicated screen instead of the generic block handling.
                    // A matching title wins over both the category name and the block type.
                    switch (title) {
                        case "Qualité de l'air" :
                            context.startActivity(new Intent(context, AirQualityActivity.class));
                            break;

                        case "Stationnement" :
                            context.startActivity(new Intent(context, ParkingActivity.class));
                            break;

                        case "L'équipe municipale" :
                            context.startActivity(new Intent(context, CouncilActivity.class));
                            break;

                        case "Numéros utiles" :
                            context.startActivity(new Intent(context, PhoneBookActivity.class));
                            break;

                        case "Actualités" :
                            Intent news = new Intent(context, RSSActivity.class);
                            // The news screen gets a fixed feed address rather than one taken from
                            // the block.
                            news.putExtra("url", "http://www.town-news.example/feed/");
                            news.putExtra("title", title);
                            context.startActivity(news);
                            break;

                        case "Agenda" :
                            context.startActivity(new Intent(context, CalendarActivity.class));
                            break;

                        // Without a dedicated title, the category name is checked before the type:
                        // in "Signalement" every block opens the reporting screen whatever its
                        // type.
                        default:
                            if (mCatTitle.equals("Signalement")) {
                                Intent intent = new Intent(context, ReportingActivity.class);
                                // The row position goes over as a string, with the title as the
                                // report category.
                                intent.putExtra("index", Integer.toString(position));
                                intent.putExtra("reportCat", title);
                                context.startActivity(intent);

                            } else if (blockType != null && blockType.equals("pdf")) {
                                Intent intent = new Intent(context, PDFActivity.class);
                                try {
                                    // If "link" is missing, the PDF screen starts with no url
                                    // extra.
                                    intent.putExtra("url", block.getString("link"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("title", title);
                                context.startActivity(intent);
                            } else if ("category".equals(blockType)) {
                                Intent intent = new Intent(context, CategoryActivity.class);
                                try {
                                    intent.putExtra("title", block.getString("title"));
                                    // The nested array travels as JSON text because an Intent
                                    // extra cannot hold a JSONArray; if it is missing, only the
                                    // title extra is set.
                                    intent.putExtra("blocks", block.getJSONArray("blocks").toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                context.startActivity(intent);
                            } else if ("rss".equals(blockType)) {
                                Intent intent = new Intent(context, RSSActivity.class);
                                intent.putExtra("title", title);

                                try {
                                    intent.putExtra("url", block.getString("link"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                context.startActivity(intent);
                            } else if ("map".equals(blockType)) {
                                Intent intent = new Intent(context, InteractiveMapActivity.class);
                                // The map screen gets only the title, under the key "map_title".
                                intent.putExtra("map_title", title);
                                context.startActivity(intent);
                            } else {
                                // Any other type, including a missing one, hands the whole block
                                // over as JSON text.
                                Intent intent = new Intent(context, BlockViewActivity.class);
                                intent.putExtra("title", title);
                                intent.putExtra("block", block.toString());
                                context.startActivity(intent);
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Only starts requests, so the blocks change later as replies arrive. A block without a "type"
     * is logged and skipped and the loop goes on; blocks of any type other than "video" are left
     * untouched.
     */
    void getMissingData() {
        for (int i = 0; i < blocks.length(); i++) {
            try {
                JSONObject block = (JSONObject) blocks.get(i);
                String blockType = block.getString("type");

                if (blockType.equals("video")) {
                    fillVideoData(block);
                }
            } catch (JSONException e) {
                Log.e("error", e.getLocalizedMessage());

                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one request to url on the shared queue and, on success, writes a title and thumbnail
     * into block. Vimeo answers with an array whose first element holds the data; the other
     * providers answer with an object read by provider name. Errors are only logged and the block
     * keeps its old values.
     */
    private void fillVideoDataFromProvider(String url, final JSONObject block, final String provider) {
        JsonObjectRequest request;

        if (provider.equals("vimeo")) {
            JsonArrayRequest vreq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // The block is edited in place inside the adapter's array.
                        block.put("img", response.getJSONObject(0).getString("thumbnail_medium"));
                        block.put("title", response.getJSONObject(0).getString("title"));
                    } catch (JSONException e) {
                        Log.e("error", e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    // Runs even when parsing failed, so the list redraws whether or not the block
                    // changed.
                    notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("e", String.valueOf(error.getLocalizedMessage()));
                }
            });

            Jalsano.requestQueue.add(vreq);
        } else {
            request = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (provider.equals("youtube")) {
                                    // The request asks only for snippet fields, so the title and
                                    // the high thumbnail sit under the first element of items.
                                    JSONObject snippet = response.getJSONArray("items").getJSONObject(0).getJSONObject("snippet");

                                    block.put("img", snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url"));
                                    block.put("title", snippet.getString("title"));
                                }

                                // A provider name matching neither branch only triggers a redraw.
                                if (provider.equals("dailymotion")) {
                                    block.put("title", response.getString("title"));
                                    block.put("img", response.getString("thumbnail_240_url"));
                                }
                            } catch (JSONException e) {
                                Log.e("error", e.getLocalizedMessage());
                                e.printStackTrace();
                            }

                            notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("error", String.valueOf(error.getLocalizedMessage()));
                }
            });

            Jalsano.requestQueue.add(request);
        }
    }

    /**
     * Checks the block's "link" against each provider in turn; the checks are independent, so a
     * link naming several providers sends a request for each. A missing link leaves the empty
     * string, which matches none.
     */
    private void fillVideoData(final JSONObject block) {
        String link = "";

        try {
            link = block.getString("link");
        } catch (JSONException e) {
            Log.e("error", e.getLocalizedMessage());
            e.printStackTrace();
        }

        if (link.contains("youtu")) {
            // The first alternative takes the id after "v=" or "v/", the second the id after
            // "youtu.be/"; a link ending in "watch?v=abc_12" gives "abc_12" as group 0.
            String regex = "(?<=v(=|/))([-a-zA-Z0-9_]+)|(?<=youtu.be/)([-a-zA-Z0-9_]+)";
            Pattern compiledPattern = Pattern.compile(regex);
            Matcher matcher = compiledPattern.matcher(link);

            // Each match starts its own request, and all of them write into the same block.
            while (matcher.find()) {
                String videoId = matcher.group(0);
                Log.e("match", videoId);

                String url = String.format("https://www.googleapis.com/youtube/v3/videos?id=%s&key=YOUR_YOUTUBE_API_KEY&fields=items(snippet(title,thumbnails(high)))&part=snippet", videoId);
                fillVideoDataFromProvider(url, block, "youtube");
            }
        }

        if (link.contains("vimeo")) {
            // The greedy ".*" makes group 2 the characters after the last slash, so
            // "vimeo.com/12345" gives "12345"; the "^" anchor lets find succeed at most once.
            String regex = "^.*(player\\.vimeo\\.com\\/video|vimeo\\.com).*\\/([A-Za-z0-9]*)";
            Pattern compiledPattern = Pattern.compile(regex);
            Matcher matcher = compiledPattern.matcher(link);

            while (matcher.find()) {
                String videoId = matcher.group(2);
                Log.e("match", videoId);

                String url = String.format("http://vimeo.com/api/v2/video/%s.json", videoId);
                fillVideoDataFromProvider(url, block, "vimeo");
            }
        }

        if (link.contains("dailymotion")) {
            // Group 2 is the run of letters and digits after the last "video/" or "video=", so
            // "dailymotion.com/video/x7abc" gives "x7abc"; like the Vimeo pattern it is anchored
            // and matches at most once.
            String regex = "^.*video(\\/|=)([a-zA-Z0-9]*)";
            Pattern compiledPattern = Pattern.compile(regex);
            Matcher matcher = compiledPattern.matcher(link);

            while (matcher.find()) {
                String videoId = matcher.group(2);
                Log.e("match", videoId);

                String url = String.format("https://api.dailymotion.com/video/%s?thumbnail_ratio=square&fields=title,thumbnail_240_url", videoId);
                fillVideoDataFromProvider(url, block, "dailymotion");
            }
        }
    }
}
