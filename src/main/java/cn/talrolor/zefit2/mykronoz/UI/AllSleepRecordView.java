package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.AllSleepRecordData;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A week of sleep: seven bars of hours slept (dsleeps), Monday to Sunday, labelled by each
 * record's date, against the sleep goal in hours.
 */
public class AllSleepRecordView extends RecordBarView
{
	public AllSleepRecordView(Context context)
	{
		super(context, 7, 7, 8, 4);
	}

	public void setData(List<AllSleepRecordData> list)
	{
		setValues(sleepHours(list), sleepDates(list));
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

	static float[] sleepHours(List<AllSleepRecordData> list)
	{
		float[] hours = new float[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			hours[i] = (float) list.get(i).dsleeps;
		}
		return hours;
	}

	static String[] sleepDates(List<AllSleepRecordData> list)
	{
		String[] dates = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			dates[i] = list.get(i).date;
		}
		return dates;
	}

	public interface LoadCallBack
	{
		public void load();
	}
}
