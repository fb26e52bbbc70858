/*
 * Every change follows one path: the UI builds a change, request() posts it from a worker thread,
 * mHandler receives the reply on the main thread, writes tb_remind_notes and redraws every row
 * with showReminds. The list loaded in onResume goes through the same path and replaces the table
 * wholesale. The form fields, the hours and minutes set by the time picker, and the seven week
 * boxes are read only when a reminder is added. Between a request and its reply the table is not
 * touched, so the rows always show the last state the server accepted.
 */
package cn.talrolor.zefit2.mykronoz.activity;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.HttpUtil;
import apps.utils.PublicData;
import apps.utils.StringUtil;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.service.DBOpenHelper;
import cn.talrolor.zefit2.mykronoz.service.HttpResDataService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reminders tab. Reminders are rows of tb_remind_notes: a type (index into tabs_remind_types), a
 * text of up to 20 characters, a time, the week days as seven '0'/'1' characters from Monday, and
 * remind_set_ok holding the switch (1 on, 0 off). The server keeps the account's reminders and
 * gives each its id (remindId, the row's key here): the page shows the table, replaces it with
 * the server's list of the bound band's reminders when that comes, and makes each change in the
 * table once the server has taken it. Reminders belong to the bound band, so without one the
 * user is sent to bind one before adding.
 */
public class TabRemindsActivity extends Fragment {
	private static final String TAG = "TabRemindsActivity";

	/**
	 * These serve both as the what argument of request() and as the Handler message codes.
	 */
	private static final int SERVER_FAIL = 1;
	private static final int LIST_LOADED = 2;
	private static final int ADDED = 3;
	private static final int DELETED = 4;
	private static final int SWITCHED = 5;

	private View rootView;
	private LinearLayout remind_list;
	private TextView remind_empty;
	private Spinner remind_type;
	private EditText remind_text;
	private Button remind_time;
	/**
	 * Index 0 is Monday, the same order as the week string's characters and weekDayNames().
	 */
	private CheckBox[] weekBoxes = new CheckBox[7];
	private int hours = 8, minutes = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across onCreateView so the form and list survive a tab switch; a reused
		// view is first detached, because a view may have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.tab_reminds_view, container, false);
			remind_list = (LinearLayout) rootView.findViewById(R.id.remind_list);
			remind_empty = (TextView) rootView.findViewById(R.id.remind_empty);
			remind_type = (Spinner) rootView.findViewById(R.id.remind_type);
			remind_text = (EditText) rootView.findViewById(R.id.remind_text);
			remind_time = (Button) rootView.findViewById(R.id.remind_time);

			ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getActivity(),
					R.array.tabs_remind_types, android.R.layout.simple_spinner_item);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			remind_type.setAdapter(typeAdapter);

			LinearLayout weeks = (LinearLayout) rootView.findViewById(R.id.remind_weeks);
			String[] days = weekDayNames();
			for (int i = 0; i < 7; i++) {
				// The first seven children of remind_weeks are taken as check boxes, Monday first.
				weekBoxes[i] = (CheckBox) weeks.getChildAt(i);
				weekBoxes[i].setText(days[i]);
			}

			showTime();
			remind_time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker opens at the current hours and minutes, in 24-hour mode (the last
					// argument).
					new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							hours = hourOfDay;
							minutes = minute;
							showTime();
						}
					}, hours, minutes, true).show();
				}
			});
			rootView.findViewById(R.id.remind_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addRemind();
				}
			});
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The table is drawn at once; the server's list, if it comes, triggers a second draw.
		showReminds();
		// The server's list is the account's; it replaces the table once it comes.
		if (!"".equals(boundWatchId())) {
			request(StringUtil.getRemindStr(getActivity()), "", LIST_LOADED, null);
		}
	}

	private String[] weekDayNames() {
		return new String[] { getString(R.string.reminder_mon), getString(R.string.reminder_tues),
				getString(R.string.reminder_wed), getString(R.string.reminder_thu), getString(R.string.reminder_fri),
				getString(R.string.reminder_sat), getString(R.string.reminder_sun) };
	}

	private void showTime() {
		// Locale.US keeps ASCII digits whatever the device locale; 8 and 5 give "08:05".
		remind_time.setText(String.format(Locale.US, "%02d:%02d", hours, minutes));
	}

	private String boundWatchId() {
		String watchId = ConfigHelper.GetBind_DN(getActivity());
		// A missing binding becomes "", which every caller compares against.
		return watchId == null ? "" : watchId;
	}

	/**
	 * Sends the user to bind a band; SelectDeviceActivity returns to this tab (index 3).
	 */
	private boolean ensureBound() {
		if (!"".equals(boundWatchId())) {
			return true;
		}
		PublicData.ActivityIndex = 3;
		getActivity().startActivity(new Intent(getActivity(), SelectDeviceActivity.class));
		getActivity().finish();
		return false;
	}

	private void addRemind() {
		if (!ensureBound()) {
			return;
		}
		// Mon and Fri checked give "1000100".
		StringBuilder week = new StringBuilder();
		for (CheckBox box : weekBoxes) {
			week.append(box.isChecked() ? '1' : '0');
		}
		if (week.indexOf("1") < 0) {
			Toast.makeText(getActivity(), R.string.tabs_reminds_no_day, Toast.LENGTH_SHORT).show();
			return;
		}
		int type = remind_type.getSelectedItemPosition();
		String text = remind_text.getText().toString().trim();
		// A trimmed text of 25 characters keeps its first 20.
		if (text.length() > 20) {
			text = text.substring(0, 20);
		}
		// These values are held until the reply; applyChange inserts them with the server's
		// remindId added.
		ContentValues values = new ContentValues();
		values.put("remind_type", type);
		values.put("remind_text", text);
		values.put("remind_time_hours", hours);
		values.put("remind_time_minutes", minutes);
		values.put("remind_week", week.toString());
		values.put("remind_set_ok", 1);
		// Only the text needs URL encoding; type, time and week are digits, and status=1 matches
		// remind_set_ok 1.
		request(StringUtil.getAddRemindStr(getActivity()), "&remindType=" + type + "&remindText=" + encode(text)
				+ "&hours=" + hours + "&minutes=" + minutes + "&week=" + week + "&status=1", ADDED, values);
	}

	private void deleteRemind(long id) {
		// The change is the boxed id, which applyChange turns into the delete's where argument.
		request(StringUtil.getDelRemindStr(getActivity()), "&remindId=" + id, DELETED, id);
	}

	private void switchRemind(long id, boolean on) {
		ContentValues values = new ContentValues();
		values.put("remind_set_ok", on ? 1 : 0);
		// The id travels inside the values so applyChange can find the row; it is removed there
		// before the update, so the key column is not rewritten.
		values.put("remind_key_pk_id", id);
		request(StringUtil.getModRemindStr(getActivity()), "&remindId=" + id + "&status=" + (on ? 1 : 0), SWITCHED,
				values);
	}

	/**
	 * Puts the server's reminders of the bound band in place of the table's rows.
	 */
	private void replaceReminds(JSONArray list) {
		String watchId = boundWatchId();
		SQLiteDatabase db = new DBOpenHelper(getActivity()).getWritableDatabase();
		try {
			db.beginTransaction();
			// The delete and the inserts share one transaction, so if anything throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back to the old rows.
			db.delete("tb_remind_notes", null, null);
			for (int i = 0; i < list.length(); i++) {
				JSONObject r = list.optJSONObject(i);
				// An entry with no watchId counts as the bound band's, since the default passed to
				// optString is that same id.
				if (r == null || !watchId.equals(r.optString("watchId", watchId))) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("remind_key_pk_id", r.optLong("remindId"));
				values.put("remind_type", r.optInt("remindType"));
				values.put("remind_text", r.optString("remindText"));
				values.put("remind_time_hours", r.optInt("hours"));
				values.put("remind_time_minutes", r.optInt("minutes"));
				values.put("remind_week", r.optString("week"));
				// An entry without status is stored as switched on.
				values.put("remind_set_ok", r.optInt("status", 1));
				db.insert("tb_remind_notes", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Applies a change the server has taken to the table.
	 */
	private void applyChange(int what, Object change, JSONObject reply) {
		SQLiteDatabase db = new DBOpenHelper(getActivity()).getWritableDatabase();
		try {
			// After an add, the text and day boxes are cleared, while type and time stay for the
			// next entry.
			if (what == ADDED) {
				ContentValues values = (ContentValues) change;
				// request() passes ADDED only when the reply carries a remindId, so reply is not
				// null here.
				values.put("remind_key_pk_id", reply.optLong("remindId"));
				db.insert("tb_remind_notes", null, values);
				remind_text.setText("");
				for (CheckBox box : weekBoxes) {
					box.setChecked(false);
				}
			} else if (what == DELETED) {
				db.delete("tb_remind_notes", "remind_key_pk_id = ?", new String[] { String.valueOf(change) });
			} else if (what == SWITCHED) {
				ContentValues values = (ContentValues) change;
				String id = String.valueOf(values.getAsLong("remind_key_pk_id"));
				values.remove("remind_key_pk_id");
				db.update("tb_remind_notes", values, "remind_key_pk_id = ?", new String[] { id });
			}
		} finally {
			db.close();
		}
	}

	private void showReminds() {
		remind_list.removeAllViews();
		String[] types = getResources().getStringArray(R.array.tabs_remind_types);
		String[] days = weekDayNames();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		SQLiteDatabase db = new DBOpenHelper(getActivity()).getReadableDatabase();
		Cursor c = null;
		try {
			// Rows are listed by time of day, hours first.
			c = db.rawQuery("select remind_key_pk_id, remind_type, remind_text, remind_time_hours, remind_time_minutes,"
					+ " remind_week, remind_set_ok from tb_remind_notes order by remind_time_hours, remind_time_minutes",
					null);
			while (c.moveToNext()) {
				final long id = c.getLong(0);
				int type = c.getInt(1);
				String text = c.getString(2);
				String week = c.getString(5);

				View item = inflater.inflate(R.layout.tab_reminds_item, remind_list, false);
				// A type outside the names array shows the time alone, e.g. "07:30  ".
				String title = String.format(Locale.US, "%02d:%02d  ", c.getInt(3), c.getInt(4))
						+ (type >= 0 && type < types.length ? types[type] : "");
				if (text != null && text.length() > 0) {
					title += " - " + text;
				}
				((TextView) item.findViewById(R.id.remind_item_title)).setText(title);
				StringBuilder weekText = new StringBuilder();
				// At most seven characters are read; any character other than '1' marks no day.
				for (int i = 0; week != null && i < week.length() && i < 7; i++) {
					if (week.charAt(i) == '1') {
						weekText.append(weekText.length() > 0 ? " " : "").append(days[i]);
					}
				}
				((TextView) item.findViewById(R.id.remind_item_week)).setText(weekText);
				CheckBox sw = (CheckBox) item.findViewById(R.id.remind_item_switch);
				// The state is set before the listener is attached, so drawing a row does not send
				// a switch request.
				sw.setChecked(c.getInt(6) == 1);
				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The checkbox shows the new state at once, but the table changes only
						// after the server accepts it.
						switchRemind(id, isChecked);
					}
				});
				item.findViewById(R.id.remind_item_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteRemind(id);
					}
				});
				remind_list.addView(item);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		// The empty text shows only when the table yielded no rows.
		remind_empty.setVisibility(remind_list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private static String encode(String s) {
		try {
			// Every Java platform must support UTF-8, so the fallback is not reached in practice.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Posts userId and watchId plus the given parameters. The reply's data comes back to the
	 * handler as message what, with the change to make; a refusal comes back as SERVER_FAIL.
	 */
	private void request(final String url, final String moreParams, final int what, final Object change) {
		// The application context is taken so the worker keeps no reference to the activity.
		final Context context = getActivity().getApplicationContext();
		// userId and watchId are read now, on the calling thread, not when the thread runs.
		final String params = "userId=" + ConfigHelper.getCommonSharePref(context, "setting", "CURRENT_USERID_ITEM", 1)
				+ "&watchId=" + boundWatchId() + moreParams;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "url:" + url + " params:" + params);
				HttpUtil httpUtil = new HttpUtil(context);
				int status = httpUtil.httpReq("POST", url, params);
				Object data = null;
				try {
					// data is read only when commonParse returns 0; a parse error leaves it null.
					if (new HttpResDataService(context).commonParse(status, httpUtil.httpResponseResult, "200") == 0) {
						data = new JSONObject(httpUtil.httpResponseResult).opt("data");
					}
				} catch (Exception e) {
					Log.w(TAG, "remind reply: " + e);
				}
				// What counts as success depends on the request: the list needs an array, an add
				// needs an object with remindId, delete and switch need any data. A delete
				// answered with data {} succeeds; one without data fails.
				boolean ok = what == LIST_LOADED ? data instanceof JSONArray
						: what == ADDED ? data instanceof JSONObject && ((JSONObject) data).has("remindId") : data != null;
				// The change and the server data travel together, so the handler needs no state of
				// its own.
				Object[] result = { change, data };
				if (ok) {
					mHandler.obtainMessage(what, result).sendToTarget();
				} else if (what != LIST_LOADED) {
					// Without the server's list the table is shown as it is.
					mHandler.obtainMessage(SERVER_FAIL, result).sendToTarget();
				}
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply arriving after the fragment has left its activity is dropped.
			if (getActivity() == null) {
				return;
			}
			Object[] result = (Object[]) msg.obj;
			switch (msg.what) {
			case LIST_LOADED:
				replaceReminds((JSONArray) result[1]);
				break;
			case ADDED:
			case DELETED:
			case SWITCHED:
				// Only an add reads the reply; delete and switch use the change alone.
				applyChange(msg.what, result[0], result[1] instanceof JSONObject ? (JSONObject) result[1] : null);
				break;
			default:
				// SERVER_FAIL lands here; the table is left as it was.
				Toast.makeText(getActivity(), R.string.tabs_server_fail, Toast.LENGTH_SHORT).show();
				break;
			}
			// Also puts a switch the server refused back as it was.
			showReminds();
		}
	};
}
