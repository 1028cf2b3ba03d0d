/*
 * Builds and submits an order from the shopping-cart rows stored in the local database. onCreate
 * picks the order endpoint, wires the address pickers and calls getData. getData loads the default
 * address and every cart row whose indentid is "1", fills the list through MyAdapter, sums the
 * dish total and, when any row exists, arms the order button. The button builds a JSON body and,
 * after the user confirms, runs postData on the shared thread pool; postData posts it, records the
 * order locally, re-tags the cart rows and reports back to the UI thread through mHandler. The
 * bCheckIndent flag spans these steps so only one submission runs at a time.
 */
package com.qualeno.peoplecomm;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.threadpool.AsyncImageLoader;
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.MyDialog;
import com.qualeno.util.PreferencesUtil;
import com.qualeno.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下单界面
 */
public class CheckIndentActivity extends BaseActivity {

	/**
	 * Log tag, taken from the runtime class name.
	 */
	private String TAG = getClass().getSimpleName(); // 类身份标识

	private Button btnIndent; // “下订单”按钮
	private EditText edt; // 备注输入框
	private ImageView mBackImage; // 标题栏“返回”按钮
	private ListView mListview; // 订单菜肴列表
	private MyAdapter mMyAdapter; // 菜肴集合数据管理
	private TextView mTvPrice; // 菜肴总费用
	private TextView mTVtotal; // 添加运费后的总费用

	/** 传入ListView的数据集 */
	private List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();
	/**
	 * Shared by every row of mMyAdapter; each getView call asks it for that row's dish picture.
	 */
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	private ExecutorService mExeSer = null; // 线程池

	private LinearLayout mLinearAddr; // 获取地址界面线性布局
	private LinearLayout mLinearAgain; // 再次获取地址界面线性布局

	/**
	 * Kept as a decimal string; getData grows it row by row with BottomButton's add and mul, and
	 * it is both shown and posted as "total".
	 */
	private String mTotalPrice = "0"; // 菜肴总价
	/**
	 * Stays "0" in the shown code, yet it is still added into the displayed grand total, posted as
	 * "fee" and stored with the local order.
	 */
	private String mFee = "0"; // 配送费用

	private List<Integer> mListSid = new ArrayList<Integer>(); // 菜肴集合对应的餐馆id

	// post httpclient
	private String strUrl = ""; // 下订单接口
	/**
	 * Set by the order button just before the confirmation dialog; postData reads it on the pool
	 * thread, so it must be filled before execute is called.
	 */
	private String mPostData = null; // jsonobject转为字符串，用于http post请求
	/**
	 * Filled from the default address in getData or from UserAddrActivity's result; the order
	 * button refuses to submit while any of the three consignee fields is empty.
	 */
	private String strName = null; // 收货人
	private String strPhone = null; // 收货人电话
	private String strAddr = null; // 收货人地址
	private String strBeizu = null; // 备注
	/**
	 * One entry per cart row, appended in getData and sent as the order's "data" array; it is not
	 * cleared here, so each getData call appends to it.
	 */
	private JSONArray jsonarray = new JSONArray();
	/**
	 * Submission guard: the button clears it and returns early while it is false; a missing
	 * address, the cancel button, dismissing the dialog, or any network or server failure set it
	 * back to true, while on success the activity finishes instead.
	 */
	private boolean bCheckIndent = true; // 是否可以下单
	// 自定义handler
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages come from postData on the pool thread, so UI work happens here on the main
			// thread: 0 means the order was saved, 1 means it failed.
			switch (msg.what) {
			case 0:
				Intent firstIntent = new Intent();
				Bundle bundle = new Bundle();
				// MainActivity receives JSON_ID "1" in its extras, and this activity then
				// finishes, leaving the cart screen.
				bundle.putSerializable(JsonCommon.JSON_ID, "1");
				firstIntent.putExtras(bundle);
				firstIntent.setComponent(new ComponentName(
						CheckIndentActivity.this, MainActivity.class));
				startActivity(firstIntent);
				finish();
				break;
			case 1:
				Toast.makeText(CheckIndentActivity.this, "订单提交失败,请检查网络后重试",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/** 填写或选择地址响应事件 */
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			// UserAddrActivity gets the "visibility" extra as true; request code 1 is the one
			// onActivityResult checks.
			bundle.putSerializable("visibility", true);
			mIntent.putExtras(bundle);
			mIntent.setComponent(new ComponentName(CheckIndentActivity.this,
					UserAddrActivity.class));
			startActivityForResult(mIntent, 1);
		}
	};

	// Http Post请求提交数据
	Runnable postData = new Runnable() {
		@Override
		public void run() {
			// Runs on the executor thread, so it only sets fields and sends messages to mHandler
			// for anything visible.
			Log.i(TAG, "strUrl=" + strUrl);
			/** 检测网络 */
			if (HttpRequestUtil.isOpenNetwork(CheckIndentActivity.this)) {
				List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				// The whole order travels as one form field named "data" holding the JSON string
				// built by the order button.
				params.add(new BasicNameValuePair("data", mPostData));
				String strReturn = HttpRequestUtil.postRequest(strUrl, params);
				Log.i(TAG, "strReturn=" + strReturn);

				// 获取json返回值
				String strCode = JsonUtil.getString(strReturn,
						JsonCommon.JSON_CODE, null);
				// Only this response code counts as success; any other code, or a null one from an
				// unparsable reply, resets bCheckIndent and shows the failure toast.
				if (strCode != null && strCode.equals("R000000")) {
					String strDataOrder = JsonUtil.getString(strReturn,
							"data_order", null);

					/** 把订单数据存入指定数据库中 */
					ContentValues values = new ContentValues();
					values.put("indent_no", strDataOrder);
					values.put("complete", 0);
					values.put("fee", mFee);
					values.put("consignee_name", strName);
					values.put("consignee_phone", strPhone);
					values.put("consignee_addr", strAddr);
					values.put("courier", "----");
					values.put("phone", "-------");
					values.put("date_time",
							JsonUtil.getString(strReturn, "enter_time", null));
					values.put("comm_total", mTotalPrice);
					values.put("tatus", "订单已提交");

					// After the insert, cart rows still tagged indentid "1" get the server's order
					// number, so they drop out of getData's next cart query; three cart rows with
					// data_order X, for example, all become indentid X.
					ContentValues trolleyValues = new ContentValues();
					trolleyValues.put("indentid", strDataOrder);
					try {
						((KwaeApplication) getApplication()).getDBInstance()
								.insert("indent", null, values);
						boolean bReturn = ((KwaeApplication) getApplication())
								.getDBInstance().update("trolleydata",
										new String[] { "indentid" },
										new String[] { "1" }, trolleyValues);
						Log.i(TAG, "bReturn= " + bReturn);

						// Sent only after both database calls return without throwing; an
						// exception is printed and no message is sent.
						mHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					bCheckIndent = true;
					mHandler.sendEmptyMessage(1);
				}
			} else {
				bCheckIndent = true;
				mHandler.sendEmptyMessage(1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_indent);

		// Default endpoint on g_strIP; a saved nonzero city_id switches to the g_strXMIP host
		// below with the same path.
		strUrl = "http://"
				+ BottomButton.getInstance().g_strIP
				+ "/rmgs/controller/order.php?uuid=2323-1-sf-sdf&platform=1&action=order_app_add";
		int city_id = PreferencesUtil.getInt(this, "city_id", 0);
		if (city_id != 0) {
			strUrl = "http://"
					+ BottomButton.getInstance().g_strXMIP
					+ "/rmgs/controller/order.php?uuid=2323-1-sf-sdf&platform=1&action=order_app_add";
		}

		mListview = (ListView) findViewById(R.id.indent_commodity);
		// The adapter reads mListData directly, so getData only has to fill the list and call
		// notifyDataSetChanged.
		mMyAdapter = new MyAdapter(getApplicationContext());
		mListview.setAdapter(mMyAdapter);
		mExeSer = ((KwaeApplication) getApplication()).getExePoolInstance();

		mLinearAddr = (LinearLayout) findViewById(R.id.layout_choose_addr);
		// Both the empty choose-address panel and the filled address panel open the same picker.
		mLinearAddr.setOnClickListener(onClick);

		mLinearAgain = (LinearLayout) findViewById(R.id.layout_addr);
		mLinearAgain.setOnClickListener(onClick);

		// Must run after the adapter and address panels are set up, since it notifies the adapter;
		// showUserInfo follows only when it found a consignee name.
		getData();

		if (!StringUtil.isEmpty(strName)) {
			showUserInfo();
		}

		mBackImage = (ImageView) findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 显示本地用户信息
	private void showUserInfo() {
		// Swaps the empty address panel for the filled one and prints the consignee lines;
		// onActivityResult repeats the same steps for a picked address.
		LinearLayout linear = (LinearLayout) findViewById(R.id.layout_addr);
		linear.setVisibility(View.VISIBLE);
		mLinearAddr.setVisibility(View.INVISIBLE);
		TextView tvName = (TextView) findViewById(R.id.name_phone_text);
		tvName.setText("收货人:" + strName + "    " + strPhone);

		TextView tvAddr = (TextView) findViewById(R.id.addr_text);
		tvAddr.setText("收货地址:" + strAddr);
	}

	// 从数据库中获取备选地址，和订单菜肴集合数据
	public void getData() {
		try {
			// 获取默认地址（_defaut为1）
			Cursor addrCursor = ((KwaeApplication) getApplication())
					.getDBInstance().find("addrdata",
							new String[] { "_defaut" }, new String[] { "1" },
							null, null, null);
			if (addrCursor.moveToFirst()) {
				addrCursor.moveToFirst();
				while (!addrCursor.isAfterLast()) {
					strName = addrCursor.getString(addrCursor.getColumnIndex("name"));
					strPhone = addrCursor.getString(addrCursor
							.getColumnIndex("phone"));
					strAddr = addrCursor.getString(addrCursor.getColumnIndex("addr"));
					addrCursor.moveToNext();
				}
			}
			addrCursor.close();

			// Rows tagged indentid "1" are the cart contents not yet attached to an order;
			// postData re-tags them after a successful submission.
			Cursor cursor = ((KwaeApplication) getApplication()).getDBInstance()
					.find("trolleydata", new String[] { "indentid" },
							new String[] { "1" }, null, null, null);
			int ncount = cursor.getColumnCount();
			int n = cursor.getCount();
			Log.i(TAG, "ncount = " + ncount);
			Log.i(TAG, "n = " + n);
			// With an empty cart the method returns early, so the list, price labels and order
			// button are never set up.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}

			mListData.clear();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				JSONObject postItem = new JSONObject();
				int nameColumn = cursor.getColumnIndex("count");
				Map<String, String> item = new HashMap<String, String>();
				Log.i(TAG, "nameColumn = " + nameColumn);
				int tId = cursor.getInt(cursor.getColumnIndex("tid"));
				Log.i(TAG, "tId = " + tId);

				// 将菜肴的餐馆id存到一个集合中，去除重复
				int nId = cursor.getInt(cursor.getColumnIndex("sid"));
				if (!mListSid.contains(nId)) {
					mListSid.add(nId);
				}
				item.put("sid", String.valueOf(nId));
				Log.i(TAG, "strName = " + String.valueOf(nId));

				// This local strName shadows the consignee field, so the row's sname value never
				// overwrites the address data.
				String strName = cursor.getString(cursor.getColumnIndex("sname"));
				Log.i(TAG, "strName = " + strName);
				item.put("sname", strName);

				int ncId = cursor.getInt(cursor.getColumnIndex("cid"));
				item.put("cid", String.valueOf(ncId));

				// Builds the posted item type from tid and cid: tid 2 with cid 7 gives "C7", any
				// other tid with cid 7 gives "O7".
				if (tId != 2) {
					postItem.put("type", "O" + String.valueOf(ncId));
				} else {
					postItem.put("type", "C" + String.valueOf(ncId));
				}
				postItem.put("type_id", String.valueOf(tId));
				postItem.put("store_id", String.valueOf(nId));

				// 菜名
				String strCName = cursor.getString(cursor.getColumnIndex("cname"));
				Log.i(TAG, "strCName = " + strCName);
				item.put("cname", strCName);

				// 图片
				String strUrl = cursor.getString(cursor.getColumnIndex("url"));
				Log.i(TAG, "strUrl = " + strUrl);
				item.put("url", strUrl);

				// 价格
				String nPrice = cursor.getString(cursor.getColumnIndex("price"));
				item.put("price", String.valueOf(nPrice));

				// 总数
				int nCount = cursor.getInt(cursor.getColumnIndex("count"));
				item.put("count", String.valueOf(nCount));
				postItem.put("count", String.valueOf(nCount));
				jsonarray.put(postItem);

				// Running total kept as strings, starting from "0": each row adds its price times
				// its count to mTotalPrice.
				mTotalPrice = BottomButton.getInstance().add(
						mTotalPrice,
						BottomButton.getInstance()
								.mul(nPrice, nCount));
				Log.i(TAG, "mTotalPrice=" + mTotalPrice);

				mListData.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The price labels and order button are only wired when at least one cart row was read.
		if (mListData.size() > 0) {
			mMyAdapter.notifyDataSetChanged();
			mTvPrice = (TextView) findViewById(R.id.comm_price);
			mTVtotal = (TextView) findViewById(R.id.total_tv);
			mTvPrice.setText("￥ " + mTotalPrice);
			mTVtotal.setText("￥ "
					+ BottomButton.getInstance().add(mFee, mTotalPrice));

			edt = (EditText) findViewById(R.id.edt_beizu);
			btnIndent = (Button) findViewById(R.id.indent_btn);
			btnIndent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					JSONObject object = new JSONObject();
					// Double-tap guard: a second tap while a submission or dialog is pending
					// returns at once.
					if (bCheckIndent) {
						bCheckIndent = false;
					} else {
						return;
					}
					try {
						if (StringUtil.isEmpty(strName)
								|| StringUtil.isEmpty(strPhone)
								|| StringUtil.isEmpty(strAddr)) {
							Toast.makeText(CheckIndentActivity.this, "请选择收货地址",
									Toast.LENGTH_SHORT).show();
							bCheckIndent = true;
							return;
						}

						// An empty remark is sent as "" rather than left out.
						strBeizu = edt.getText().toString();

						object.put("consignee", strName);
						object.put("phone", strPhone);
						object.put("addr", strAddr);
						if (StringUtil.isEmpty(strBeizu)) {
							object.put("remark", "");
						} else {
							object.put("remark", strBeizu);
						}
						object.put("total", String.valueOf(mTotalPrice));
						object.put("fee", String.valueOf(mFee));
						object.put("data", jsonarray);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// If a JSONException stopped the building above, the partly filled object is
					// still serialized here.
					mPostData = object.toString();
					AlertDialog.Builder bd = new MyDialog.Builder(
							CheckIndentActivity.this);
					bd.setTitle("订单提示");
					bd.setMessage("是否提交订单");
					bd.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// postData runs on the application's shared pool, off the UI
									// thread.
									mExeSer.execute(postData);
								}
							});
					bd.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									bCheckIndent = true;
								}
							});
					bd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							bCheckIndent = true;
						}
					});
					bd.show();

					Log.i(TAG, "mPostData=" + mPostData);
				}
			});
		}
	}

	// 获取到返回值的响应事件
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes are ignored; a null intent or an empty name, phone or address stops
		// before the panel is updated.
		if (requestCode == 1) {
			Log.i(TAG, "requestCode");
			if (data == null) {
				return;
			}
			// "name","phone","addr"
			strName = (String) data.getSerializableExtra("name");
			if (StringUtil.isEmpty(strName)) {
				return;
			}
			Log.i(TAG, "strName=" + strName);

			strPhone = (String) data.getSerializableExtra("phone");
			if (StringUtil.isEmpty(strPhone)) {
				return;
			}
			Log.i(TAG, "strPhone=" + strPhone);

			strAddr = (String) data.getSerializableExtra("addr");
			if (StringUtil.isEmpty(strAddr)) {
				return;
			}
			Log.i(TAG, "strAddr=" + strAddr);

			LinearLayout linear = (LinearLayout) findViewById(R.id.layout_addr);
			linear.setVisibility(View.VISIBLE);
			mLinearAddr.setVisibility(View.INVISIBLE);
			TextView tvName = (TextView) findViewById(R.id.name_phone_text);
			tvName.setText("收货人:" + strName + "    " + strPhone);

			TextView tvAddr = (TextView) findViewById(R.id.addr_text);
			tvAddr.setText("收货地址:" + strAddr);
		}
	}

	/**
	 * ListView的item视图
	 */
	public final class ViewHolder {
		/**
		 * Caches a row's views in the convertView tag so recycled rows skip findViewById.
		 */
		public ImageView imageview; // 图片
		public TextView strName; // 菜名
		public TextView strPrice; // 价格
	}

	/**
	 * ListView的数据管理
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		// 构造器
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when ListView has none to recycle; otherwise the cached
			// holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.check_indent_item, null);
				holder.strName = (TextView) convertView
						.findViewById(R.id.indent_item_name_text);
				holder.strPrice = (TextView) convertView
						.findViewById(R.id.indent_item_price_text);

				holder.imageview = (ImageView) convertView
						.findViewById(R.id.indent_listview_item_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.strName.setText(mListData.get(position).get("cname"));
			holder.strPrice.setText("￥"
					+ mListData.get(position).get(JsonCommon.JSON_PRICE) + "   x "
					+ mListData.get(position).get("count") + "份");

			String strUrl = mListData.get(position).get("url");
			// A non-null return is shown at once; otherwise the default picture stays until the
			// callback delivers one.
			Drawable imgDraw = mLoader.loadDrawable(mExeSer,
					strUrl, holder.imageview, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(ImageView imageView,String strUrl,
								Drawable imageDrawable) {
							// The callback sets the picture only when the view the list finds by
							// this URL tag is this very ImageView, so a row recycled for another
							// dish keeps its own picture; the tag is then cleared.
							ImageView imageViewByTag = (ImageView) mListview
									.findViewWithTag(strUrl);
							if (imageViewByTag != null && imageViewByTag == imageView) {
								imageView.setImageDrawable(imageDrawable);
								imageView.setTag("");
							}
						}
					});

			if (imgDraw != null) {
				holder.imageview.setImageDrawable(imgDraw);
			} else {
				holder.imageview.setImageResource(R.drawable.list_default_pic);
			}
			return convertView;
		}
	}
}
