package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.AllSleepRecordData;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A month of sleep: one bar of hours slept (dsleeps) for each day, in the 31 places of a month,
 * labelled by the records' dates (an empty date gets no label), against the sleep goal in hours.
 */
public class AllMonthSleepRecordView extends RecordBarView
{
	public AllMonthSleepRecordView(Context context)
	{
		super(context, 31, 30, 31, 15);
	}

	public void setData(List<AllSleepRecordData> list)
	{
		setValues(AllSleepRecordView.sleepHours(list), AllSleepRecordView.sleepDates(list));
	}

	/** The goal in hours: a night at the goal fills the chart and is green. */
	public void setStandard(int hours)
	{
		standard = hours;
	}

	@Override
	protected String valueText(float value)
	{
		return new DecimalFormat("0.##").format(value) + " " + context.getString(R.string.sleeps_hint_hours);
	}

	public interface LoadCallBack
	{
		public void load();
	}
}
