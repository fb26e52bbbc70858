package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.talrolor.zefit2.mykronoz.model.SleepTime;
import cn.talrolor.zefit2.mykronoz.model.SleepTypeData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One night's sleep from going to bed to getting up: each piece of the map (DataService's keys
 * "deep", "light", "awake" and "sleep" for falling asleep) is a span over the night, as tall and
 * as dark as the sleep is deep, with the hours under it. Times are wall-clock times kept as GMT,
 * as the sleep pages read them.
 */
public class SleepRecordView extends View {

	// a block's type is its key's place here, which is also the band's sleep status code
	private static final String[] KEYS = { "deep", "light", "awake", "sleep" };
	private static final String[] mColor = { "#3E2F7F", "#7661AA", "#F2A33A", "#B4A7D6" };
	// share of the chart's height that each type's span fills
	private static final float[] HEIGHT = { 1f, 0.7f, 0.4f, 0.55f };

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float scale;
	private int mContentWidth;
	private int mContentHeight;
	private int textOffsetY;
	private long mStartTime;
	private long mEndTime;
	private List<SleepTypeData> mBlocks = new ArrayList<SleepTypeData>();

	public SleepRecordView(Context context) {
		super(context);
		scale = context.getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.FILL);
		textOffsetY = (int) (16 * scale);
	}

	public void setContentSize(int width, int height) {
		mContentWidth = width;
		mContentHeight = height;
	}

	/**
	 * Needs setContentSize first. The night runs from the earliest start to the latest end of its
	 * "datetime" pieces (of all pieces when it has none), spread over the width.
	 */
	public void setData(Map<String, List<SleepTime>> data) {
		mBlocks.clear();
		mStartTime = Long.MAX_VALUE;
		mEndTime = Long.MIN_VALUE;
		if (data == null) {
			return;
		}
		List<SleepTime> night = data.get("datetime");
		for (int type = 0; type < KEYS.length; type++) {
			if (night == null && data.get(KEYS[type]) != null) {
				stretch(data.get(KEYS[type]));
			}
		}
		if (night != null) {
			stretch(night);
		}
		if (mEndTime <= mStartTime) {
			return;
		}
		for (int type = 0; type < KEYS.length; type++) {
			List<SleepTime> pieces = data.get(KEYS[type]);
			if (pieces == null) {
				continue;
			}
			for (SleepTime piece : pieces) {
				SleepTypeData block = new SleepTypeData();
				block.type = type;
				block.startTimePx = toPx(piece.startTime);
				block.endTimePx = toPx(piece.endTime);
				mBlocks.add(block);
			}
		}
	}

	private void stretch(List<SleepTime> pieces) {
		for (SleepTime piece : pieces) {
			mStartTime = Math.min(mStartTime, piece.startTime);
			mEndTime = Math.max(mEndTime, piece.endTime);
		}
	}

	private int toPx(long time) {
		time = Math.max(mStartTime, Math.min(mEndTime, time));
		return (int) ((time - mStartTime) * mContentWidth / (mEndTime - mStartTime));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int bottom = mContentHeight - textOffsetY * 2;
		for (SleepTypeData block : mBlocks) {
			mPaint.setColor(Color.parseColor(mColor[block.type]));
			int top = bottom - (int) (bottom * HEIGHT[block.type]);
			canvas.drawRect(block.startTimePx, top, Math.max(block.endTimePx, block.startTimePx + 1), bottom, mPaint);
		}
		mPaint.setColor(Color.parseColor("#B9BABB"));
		canvas.drawRect(0, bottom, mContentWidth, bottom + (int) (1 * scale), mPaint);
		if (mBlocks.isEmpty()) {
			return;
		}

		// bed and wake-up times at the ends, and the whole hours between where there is room
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setTextSize(10 * scale);
		int textY = bottom + textOffsetY;
		mPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(timeText(mStartTime), 0, textY, mPaint);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(timeText(mEndTime), mContentWidth, textY, mPaint);
		float room = mPaint.measureText("00:00") * 1.5f;
		mPaint.setTextAlign(Paint.Align.CENTER);
		float lastX = room / 1.5f;
		long hour = 60 * 60 * 1000L;
		for (long t = (mStartTime / hour + 1) * hour; t < mEndTime; t += hour) {
			int x = toPx(t);
			if (x - lastX >= room && mContentWidth - x >= room) {
				canvas.drawText(timeText(t), x, textY, mPaint);
				lastX = x;
			}
		}
	}

	private static String timeText(long time) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTimeInMillis(time);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		return (h < 10 ? "0" + h : "" + h) + ":" + (m < 10 ? "0" + m : "" + m);
	}
}
