package cn.obrovel.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obrovel.android.R;
import cn.obrovel.android.constant.async.ImageAsyncTask;
import cn.obrovel.android.constant.callback.ImageAsyncTaskCallback;
import cn.obrovel.android.entity.Ask;

import java.util.UUID;

public class ListCdsl1 extends LinearLayout {

	private TextView textq;
	private TextView texta;
	private ImageView pic;

	public ListCdsl1(Context context) {
		super(context);
		init();
	}

	public ListCdsl1(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		setBackgroundResource(R.drawable.list_item_bg);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.list_cdsl, null);
		textq = (TextView) view.findViewById(R.id.lc_q);
		texta = (TextView) view.findViewById(R.id.lc_a);
		pic = (ImageView)view.findViewById(R.id.pic);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);


		addView(view);
	}
	
	/**
	 * 设置
	 * @param ask
	 */
	public void setText(final Ask ask){
		ImageAsyncTask.getInstance().execute(new ImageAsyncTaskCallback(){
			@Override
			public void imageAsyncTaskFinish(String key, Bitmap bitmap) {
				if(bitmap != null){
					pic.setImageBitmap(bitmap);
				}
			}
			
		}, ask.getPic(), UUID.randomUUID().toString());
		textq.setText(ask.getUsername() + " : " + ask.getContent());

		// A reused row drops the link of the ask it showed before.
		setOnClickListener(null);
		if(ask.getReply() == null || ask.getReply().equals("")){
			texta.setVisibility(View.GONE);
		}else{
			texta.setVisibility(View.VISIBLE);
			String replay = "A: " + ask.getReply();//这里是文本内容

			int urlStartIndex = replay.indexOf("http://") ;//截取出来有url存在就返回url开始下标，没有就返回—1
			int urlEndIndex = -1;

			if(urlStartIndex >= 0){//如果上面判断出有url
				urlEndIndex = replay.indexOf(".html", urlStartIndex);//在文本中找出url结束的位置

				if(urlEndIndex >= 0){
					final String url = replay.substring(urlStartIndex, urlEndIndex + 5);

					setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent();        
							intent.setAction("android.intent.action.VIEW");    
							Uri content_url = Uri.parse(url);   
							intent.setData(content_url);  
							getContext().startActivity(intent); 

						}
					});
				}
			}

			SpannableStringBuilder ss = new SpannableStringBuilder(replay);//创建文本对象，你的网址
			if(urlStartIndex >= 0 &&  urlEndIndex >= 0){// 要找的子串的开始和结束位置
				ss.setSpan(new UnderlineSpan() , urlStartIndex, urlEndIndex + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//下划线
			}

			texta.setText(ss);
		}
	}

}
