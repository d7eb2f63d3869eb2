/*
 * Fills a list of notices from one GET made when the screen opens; the adapter reads the messages
 * field. The callback checks the answer's status first, then appends each entry of "list" as a
 * Message and redraws. Only after that does it reset the three RoundNotice counters. A status
 * other than "0", or an empty list, shows a placeholder text through showNoData.
 */
package cn.obrovel.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.entity.Message;
import cn.obrovel.android.util.RoundNotice;
import cn.obrovel.android.view.MessageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息: the logged-in user's notices. The server marks them read once listed, so the new-notice
 * counts go back to zero.
 */
public class MessageList extends BaseActivity {

	private static final String MESSAGES_URL = "http://www.app-portal.example/mobile/messages.php";

	private List<Message> messages = new ArrayList<Message>();
	private BaseAdapter adapter;
	private View nodataLayout;
	private TextView nodataText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagelist);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		nodataLayout = findViewById(R.id.nodata_layout);
		nodataText = (TextView) findViewById(R.id.nodata_text);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return messages.size();
			}

			@Override
			public Object getItem(int position) {
				return messages.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new MessageItem is built for every row; convertView is not reused.
				MessageItem item = new MessageItem(MessageList.this);
				item.setContent(messages.get(position));
				return item;
			}
		};
		((ListView) findViewById(R.id.list_list)).setAdapter(adapter);

		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String content, String key) {
				try {
					JSONObject json = new JSONObject(content);
					// Any status other than the string "0" is treated as not logged in, including
					// a missing one, where optString gives an empty string. In that case the
					// RoundNotice counters are left as they were.
					if (!"0".equals(json.optString("status"))) {
						showNoData("请先登录");
						return;
					}
					JSONArray list = json.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						messages.add(new Message(list.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					// This check runs after the adapter is notified, so the placeholder appears
					// only when the server sent zero entries.
					if (messages.isEmpty()) {
						showNoData("暂时没有新消息");
					}
					// These resets run only after the list parsed without error, so a failed or
					// not-logged-in request keeps the badge counts. MainActivity's badge reads
					// RoundNotice.total.
					RoundNotice.setTotal(0);
					RoundNotice.setCount(0);
					RoundNotice.setReply(0);
				} catch (Exception e) {
					Toast.makeText(MessageList.this, "啊偶~网络出问题了~", Toast.LENGTH_SHORT).show();
				}
			}
		}, MESSAGES_URL, null, UUID.randomUUID().toString());
	}

	/**
	 * Serves both the login prompt and the empty case. Nothing in this class hides the layout
	 * again once it is shown.
	 */
	private void showNoData(String text) {
		nodataText.setText(text);
		nodataLayout.setVisibility(View.VISIBLE);
	}
}
