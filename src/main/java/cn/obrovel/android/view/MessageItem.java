/*
 * Renders one message as "username: content", with the content part in grey, together with its
 * time. For messages of type "1" it also loads an image asynchronously and shows it beside a
 * narrower text block. Each branch resets the text width and the image visibility, so setContent
 * can be called again on a reused item.
 */
package cn.obrovel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.constant.utils.UnitUtil;
import cn.obrovel.android.entity.Message;

import java.util.UUID;

public class MessageItem extends LinearLayout {
	private ImageView image;

	private TextView title;

	private TextView time;

	private LinearLayout img_layout;
	
	private LinearLayout text_content;

	public MessageItem(Context context) {
		super(context);

		init();
	}

	public MessageItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.message_item, null);

		image = (ImageView) view.findViewById(R.id.fi_image);
		title = (TextView) view.findViewById(R.id.fi_title);
		time = (TextView) view.findViewById(R.id.time);
		img_layout = (LinearLayout) view.findViewById(R.id.img_layout);
		text_content = (LinearLayout) view.findViewById(R.id.text_content);
		addView(view);
	}

	/**
	 * The username and type must be non-null, since length() and equals are called on them
	 * directly.
	 */
	public void setContent(Message msg) {
		SpannableStringBuilder ssb	
					= new SpannableStringBuilder(msg.getUsername()+": "+msg.getContent());
		// The span starts at username length + 1, so it covers the space and the content, while
		// the name and colon keep the default colour. For username "abc" and content "hi", the
		// text "abc: hi" is coloured from index 4 to 7.
		ssb.setSpan(new ForegroundColorSpan(0xff5b5b5b), (msg.getUsername()).length()+1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(ssb);
		time.setText(msg.getTime());
		if(msg.getType().equals("1")) {
			// The text width is the screen width less 100 dp, leaving room for the image block.
			int width = UnitUtil.getScreenWidth(getContext());
			int margeValue = UnitUtil.dpToPx(getContext(), 100);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width-margeValue, RelativeLayout.LayoutParams.MATCH_PARENT);
			text_content.setLayoutParams(layoutParams);
			img_layout.setVisibility(View.VISIBLE);
			//图片信息
			ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback() {
				@Override
				public void imageAsyncTaskFinish(String key, Bitmap result) {
					if(result != null) {
						image.setImageBitmap(result);
					}
						
				}
			}, msg.getPic(), UUID.randomUUID().toString());
			
		} else {
			// Other types use the full width and hide the image block, which undoes the type "1"
			// layout on a reused item.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			text_content.setLayoutParams(layoutParams);
			img_layout.setVisibility(View.GONE);
		}
	}
}
