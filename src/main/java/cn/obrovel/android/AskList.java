/*
 * Builds the ask list from one GET request made when the screen is created, with Main.phoneKey
 * appended to the query. An adapter reads straight from the asks field. The callback appends each
 * entry of the answer's "list" array as an Ask, then tells the adapter to redraw. If parsing
 * fails, a toast is shown instead.
 */
package cn.obrovel.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.obrovel.android.constant.async.JsonDataAsyncTask;
import cn.obrovel.android.constant.callback.JsonDataAsyncTaskCallback;
import cn.obrovel.android.entity.Ask;
import cn.obrovel.android.view.AskItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的提问: the asks this phone sent (ReleaseAsk), newest first, each with the editors' reply once
 * there is one.
 */
public class AskList extends BaseActivity {

	/**
	 * The phone key is appended to this string as it is, with no encoding.
	 */
	private static final String ASKS_URL = "http://www.app-portal.example/mobile/myasks.php?device=";

	/**
	 * Only the request callback adds to this list, and the adapter reads it directly, so each
	 * change needs notifyDataSetChanged before the list shows it.
	 */
	private List<Ask> asks = new ArrayList<Ask>();
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_list);
		findViewById(R.id.al_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return asks.size();
			}

			@Override
			public Object getItem(int position) {
				return asks.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is never reused, so every row that is drawn gets a new AskItem.
				AskItem item = new AskItem(AskList.this);
				item.setText(asks.get(position));
				return item;
			}
		};
		((ListView) findViewById(R.id.al_list)).setAdapter(adapter);

		JsonDataAsyncTask.getInstance().get(new JsonDataAsyncTaskCallback() {
			@Override
			public void jsonDataAsyncTaskFinish(String json, String key) {
				try {
					// A body that is not a JSON object, or has no "list" key, throws into the
					// catch below and the list stays unchanged.
					JSONArray list = new JSONObject(json).getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						asks.add(new Ask(list.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Toast.makeText(AskList.this, "啊偶~网络出问题了~", Toast.LENGTH_SHORT).show();
				}
			}
		}, ASKS_URL + Main.phoneKey, null, UUID.randomUUID().toString());
	}
}
