/*
 * Shows two posts in one row, each with a title cut to 18 characters, a description and an image
 * loaded in the background, and starts the PostDetail activity when a post's area is tapped. The
 * constructors inflate the layout and look up the child views once. setContent1 and setContent2
 * then fill the first and second slot and may be called again to rebind. Only setContent1 writes
 * the single time label.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrovel.android.PostDetail;
import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.listener.OnListClickListener;

import java.util.UUID;

public class ListForetypeHistory extends LinearLayout {

    private ImageView image1;
    private TextView text1, desc1;
    private ImageView image2;
    private TextView text2, desc2, time;
    private LinearLayout layout1, layout2;
    private OnListClickListener onListClickListener;

    public ListForetypeHistory(Context context) {
        super(context);
        init();
    }

    public ListForetypeHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates with no parent and adds the result as this layout's child. The setters use the
     * looked-up fields, so both constructors must call this first.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_foretype_history, null);
        image1 = (ImageView) view.findViewById(R.id.lfh_image1);
        text1 = (TextView) view.findViewById(R.id.lfh_title1);
        desc1 = (TextView) view.findViewById(R.id.lfh_desc1);
        image2 = (ImageView) view.findViewById(R.id.lfh_image2);
        text2 = (TextView) view.findViewById(R.id.lfh_title2);
        desc2 = (TextView) view.findViewById(R.id.lfh_desc2);
        time = (TextView) view.findViewById(R.id.lfh_time);
        layout1 = (LinearLayout) view.findViewById(R.id.lfh_layout1);
        layout2 = (LinearLayout) view.findViewById(R.id.lfh_layout2);
        addView(view);
    }

    public void setContent1(final Post post) {
        // Titles of 18 or more characters are cut to their first 18: a 25-character title shows
        // characters 0 to 17, and an 18-character title shows whole. A null title throws
        // NullPointerException here.
        if (post.getTitle().length() >= 18) {
            text1.setText(post.getTitle().substring(0, 18));
        } else {
            text1.setText(post.getTitle());
        }
        desc1.setText(post.getDescription());
        // The time label shows the first post's time with two leading spaces, and setContent2
        // leaves it unchanged.
        time.setText("  " + post.getTime());
        // Fetches from getImg under a fresh random key on each call, and the callback ignores that
        // key. A null bitmap leaves whatever image1 showed before.
        ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
            @Override
            public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
                if (bitmap != null) {
                    image1.setImageBitmap(bitmap);
                }
            }
        }, post.getImg(), UUID.randomUUID().toString());
        // Each call replaces the earlier listener, so a tap opens the post bound last. The extras
        // carry the id, title, time, getImg_url and page URL under the content_ keys.
        layout1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PostDetail.class);
                intent.putExtra("content_id", post.getContentid());
                intent.putExtra("content_title", post.getTitle());
                intent.putExtra("content_time", post.getTime());
                intent.putExtra("content_image", post.getImg_url());
                intent.putExtra("content_url", post.getUrl());
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Fills the second slot with the same 18-character title cut as setContent1, but leaves the
     * time label alone.
     */
    public void setContent2(final Post post) {
        if (post.getTitle().length() >= 18) {
            text2.setText(post.getTitle().substring(0, 18));
        } else {
            text2.setText(post.getTitle());
        }
        desc2.setText(post.getDescription());
        ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
            @Override
            public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
                if (bitmap != null) {
                    image2.setImageBitmap(bitmap);
                }
            }
        }, post.getImg(), UUID.randomUUID().toString());
        layout2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PostDetail.class);
                intent.putExtra("content_id", post.getContentid());
                intent.putExtra("content_title", post.getTitle());
                intent.putExtra("content_time", post.getTime());
                intent.putExtra("content_image", post.getImg_url());
                intent.putExtra("content_url", post.getUrl());
                getContext().startActivity(intent);
            }
        });
    }

    public void setOnListClickListener(OnListClickListener onListClickListener) {
        this.onListClickListener = onListClickListener;
    }

}
