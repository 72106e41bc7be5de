/*
 * Turns a list of RSS items into list rows and opens a preview screen when a row is tapped. Each
 * row shows the title, a plain-text summary, a date and, when one can be found, an image loaded
 * through a Volley ImageLoader with a small in-memory cache. Rows with an image get white text
 * over a background view; rows without get black text. RSSActivity supplies items through setData,
 * and the click listener is attached to the ListView when the adapter is built.
 */
package com.jalsano.jalsano;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

import zenrera.asyncrssclient.RssItem;

public class RSSAdapter extends BaseAdapter implements ListAdapter {

    private RSSActivity act;
    private ListView lv;
    private List<RssItem> items;
    private LayoutInflater inflater;
    private ImageLoader imgLoader;


    RSSAdapter(RSSActivity act, ListView lv) {
        this.act = act;
        this.lv = lv;
        this.inflater = LayoutInflater.from(act);
        this.imgLoader = new ImageLoader(Jalsano.requestQueue, new ImageLoader.ImageCache() {
            // LruCache sizes entries by count unless sizeOf is overridden, so at most 10 bitmaps
            // are kept, keyed by image URL.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });

        // The adapter attaches the item click listener to its ListView itself, so the activity
        // does not set one.
        this.setOnClickListener();
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the RssItem; the click listener reads items directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused, so every view below has its text, colour and visibility set
        // again for each position.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.rss_item_list, parent, false);
        }

        // Init all View elements
        NetworkImageView imgView = convertView.findViewById(R.id.rss_item_img_tv); // display image
        TextView title = convertView.findViewById(R.id.text_view_title); // display title

        // Display summary
        TextView descriptionOrContent = convertView.findViewById(R.id.text_view_summary);

        // Display date
        TextView pubdateOrstartdate = convertView.findViewById(R.id.text_view_date);

        ImageView backgroundText = convertView.findViewById(R.id.background_text_view);

// Init data for display
        if (this.items != null) {
            try {
                RssItem item = this.items.get(position);
                title.setText(item.getTitle()); //Title

                // The summary prefers the description over the content, the reverse of what the
                // preview screen receives.
                if (this.getDescriptionOrContent(item) != null) {
                    descriptionOrContent.setText(this.getDescriptionOrContent(item));
                } else {
                    descriptionOrContent.setText("");
                }

                // An event start date takes precedence over the publication date; with neither,
                // the date text is cleared.
                if (item.getStartDate() != null) {
                    pubdateOrstartdate.setText(item.getStartDate());
                } else if (item.getPubDate() != null) {
                    pubdateOrstartdate.setText(item.getPubDate());
                } else {
                    pubdateOrstartdate.setText("");
                }

                // setImage both loads the image and reports whether one was found, which decides
                // the white or black text and the background visibility.
                if (this.setImage(item, imgView)) {
                    title.setTextColor(act.getResources().getColor(R.color.colorWhite));
                    descriptionOrContent.setTextColor(act.getResources().getColor(R.color.colorWhite));
                    pubdateOrstartdate.setTextColor(act.getResources().getColor(R.color.colorWhite));
                    backgroundText.setVisibility(View.VISIBLE);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    title.setTextColor(act.getResources().getColor(R.color.colorBlack));
                    descriptionOrContent.setTextColor(act.getResources().getColor(R.color.colorBlack));
                    pubdateOrstartdate.setTextColor(act.getResources().getColor(R.color.colorBlack));
                    backgroundText.setVisibility(View.INVISIBLE);
                    imgView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    public void setData(List<RssItem> nItems) {
        // The given list is copied, so later changes to the caller's list do not affect the rows
        // until setData is called again.
        this.items = new ArrayList<>(nItems);
        notifyDataSetChanged();
    }

    private boolean setImage(RssItem item, NetworkImageView imgView) {

        if (this.getImageURL(item) != null) {
            imgView.setImageUrl(this.getImageURL(item), this.imgLoader);
            return true;
        } else {

            // With no image URL, the default drawable is shown, although the image view is then
            // hidden in getView.
            imgView.setErrorImageResId(R.drawable.default_actus);
            imgView.setDefaultImageResId(R.drawable.default_actus);
            imgView.setImageResource(R.drawable.default_actus);

            return false;
        }
    }

    private void setOnClickListener() {
        this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RssItem item = items.get(position);
                if (item != null) {
                    Intent intent = new Intent(act, RSSItemPreviewActivity.class);

                    if (getImageURL(item) != null) {
                        intent.putExtra("img", getImageURL(item));
                    }
                    intent.putExtra("title", item.getTitle());
                    // The preview gets the content first, falling back to the description, so it
                    // can show the longer text.
                    intent.putExtra("description", getContentOrDescription(item));
                    intent.putExtra("date", item.getPubDate());
                    intent.putExtra("startDate", item.getStartDate());
                    intent.putExtra("link", item.getLink());
                    // Marks the preview as a news item.
                    intent.putExtra("type", "news");
                    act.startActivity(intent);
                }
            }
        });
    }

    //Get description or content of the RssItem
    private String getDescriptionOrContent(RssItem item) {

        if (item.getDescription() != null) {
            // After HTML is turned into text, the object replacement character left where images
            // stood is replaced by a space.
            return Html.fromHtml(item.getDescription()).toString().replace('\uFFFC', ' ');
        }
        if (item.getContent() != null) {
            return Html.fromHtml(item.getContent()).toString().replace('\uFFFC', ' ');
        }
        return null;
    }

    //Get content or description of the RssItem
    private String getContentOrDescription(RssItem item) {

        if (item.getContent() != null) {
            return Html.fromHtml(item.getContent()).toString().replace('\uFFFC', ' ');
        }

        if (item.getDescription() != null) {
            return Html.fromHtml(item.getDescription()).toString().replace('\uFFFC', ' ');
        }

        return null;
    }

    //Get the url of the image in the RSSItem
    private String getImageURL(RssItem item) {

        // Image sources are tried in this order: media enclosure, the first img tag in the
        // content, the first img tag in the description, then media content; each later step runs
        // only if no URL was found yet.
        String imgStrURL = "";

        if (item.getMediaEnclosure() != null) {
            imgStrURL = item.getMediaEnclosure().getUrl().toString();

        }
        if (imgStrURL.equals("") && item.getContent() != null) {
            Element imgContent = org.jsoup.Jsoup.parse(item.getContent()).select("img").first();

            if (imgContent != null) {
                imgStrURL = imgContent.attr("src");
            }
        }
        if (imgStrURL.equals("") && item.getDescription() != null) {
            Element imgDescription = org.jsoup.Jsoup.parse(item.getDescription()).select("img").first();

            if (imgDescription != null) {
                imgStrURL = imgDescription.attr("src");
            }
        }

        if (imgStrURL.equals("") && item.getMediaContent() != null) {
            imgStrURL = item.getMediaContent().getUrl().toString();
        }

        // An empty result becomes null, which callers use to mean there is no image.
        if (imgStrURL.equals("")) {
            imgStrURL = null;
        }
        return imgStrURL;
    }
}
