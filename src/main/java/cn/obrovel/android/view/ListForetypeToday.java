/*
 * Lays out two posts as a row of equal, tall images sized from the screen width, each with a title
 * cut to 18 characters and a description. Tapping either a post's image or its text area starts
 * the PostDetail activity. The constructors inflate the layout, look up the child views and
 * compute the image and row sizes once. setContent1 and setContent2 then bind the first and second
 * post and may be called again to rebind.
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
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.entity.Post;
import cn.obrovel.android.listener.OnListClickListener;

import java.util.UUID;

public class ListForetypeToday extends LinearLayout {

    private ImageView image1;
    private TextView text1, desc1;
    private ImageView image2;
    private TextView text2, desc2;
    private LinearLayout layout1, layout2;
    private OnListClickListener onListClickListener;
    LinearLayout today_lay;


    public ListForetypeToday(Context context) {
        super(context);
        init();
    }

    public ListForetypeToday(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, so the sizes are computed once from the screen width at
     * construction and are not recomputed later.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_foretype_today, null);
        image1 = (ImageView) view.findViewById(R.id.lft_om);
        text1 = (TextView) view.findViewById(R.id.lpb_title1);
        desc1 = (TextView) view.findViewById(R.id.lpb_desc1);
        image2 = (ImageView) view.findViewById(R.id.lft_yz);
        text2 = (TextView) view.findViewById(R.id.lpb_title2);
        desc2 = (TextView) view.findViewById(R.id.lpb_desc2);
        layout1 = (LinearLayout) view.findViewById(R.id.lft_layout1);
        layout2 = (LinearLayout) view.findViewById(R.id.lft_layout2);
        today_lay = (LinearLayout) view.findViewById(R.id.today_lay);
        // Set each item size
        int gap10dp = UnitUtil.dpToPx(getContext(), 10);
        int gap5dp = UnitUtil.dpToPx(getContext(), 5);
        // Each image takes half of the screen width left after three 10dp gaps. For example, if
        // dpToPx gives 30 px for 10 dp on a 1080 px screen, the width is (1080 - 90) / 2 = 495 px.
        int itemWidthBig = (UnitUtil.getScreenWidth(getContext()) - gap10dp * 3) / 2;
        // Height keeps a 150:315 width-to-height ratio, multiplying before dividing so integer
        // division truncates only once: 495 * 315 / 150 = 155925 / 150, which truncates to 1039
        // px.
        int itemHeightBig = itemWidthBig * 315 / 150;
        // Both images share this one params object, so they get the same size, a 5dp margin on
        // each side and 10dp below.
        LayoutParams todayimageParams = new LayoutParams(itemWidthBig, itemHeightBig);
        todayimageParams.leftMargin = gap5dp;
        todayimageParams.rightMargin = gap5dp;
        todayimageParams.bottomMargin = gap10dp;
        image1.setLayoutParams(todayimageParams);
        image2.setLayoutParams(todayimageParams);
        // The row matches its parent's width (MATCH_PARENT) and is one 10dp gap taller than the images,
        // which leaves room for their 10dp bottom margin.
        LayoutParams todayimage = new LayoutParams(LayoutParams.MATCH_PARENT, itemHeightBig + gap10dp);

        todayimage.leftMargin = gap10dp;
        todayimage.rightMargin = gap10dp;
        today_lay.setLayoutParams(todayimage);
        addView(view);
    }


    public void setContent1(final Post post) {
        // Same 18-character cut as setContent2: a 30-character title shows its first 18
        // characters, and a null title throws NullPointerException.
        if (post.getTitle().length() >= 18) {
            text1.setText(post.getTitle().substring(0, 18));
        } else {
            text1.setText(post.getTitle());
        }
        desc1.setText(post.getDescription());
        // Loads from getImg under a fresh random key on each call. The callback sets image1 only
        // for a non-null bitmap, so a failed load keeps the previous picture.
        ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
            @Override
            public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
                if (bitmap != null) {
                    image1.setImageBitmap(bitmap);
                }
            }
        }, post.getImg(), UUID.randomUUID().toString());
        // The image and the text area both start the detail activity with identical extras,
        // including the time even though this row shows none. Rebinding replaces both listeners.
        image1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PostDetail.class);
                intent.putExtra("content_id", post.getContentid());
                intent.putExtra("content_title", post.getTitle());
                intent.putExtra("content_time", post.getTime());
                intent.putExtra("content_image", post.getImg_url());
                // content_image comes from getImg_url, not from the getImg value used to load the
                // picture above.
                intent.putExtra("content_url", post.getUrl());
                getContext().startActivity(intent);
            }
        });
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
     * Mirrors setContent1 for the second slot, binding image2, text2, desc2 and layout2.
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
        image2.setOnClickListener(new OnClickListener() {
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
