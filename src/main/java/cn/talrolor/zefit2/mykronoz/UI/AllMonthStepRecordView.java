package cn.talrolor.zefit2.mykronoz.UI;

import android.content.Context;

import cn.talrolor.zefit2.mykronoz.R;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

import java.util.List;

/**
 * A month of steps: one bar for each day, in the 31 places of a month, labelled by the records'
 * dates (an empty date gets no label). As in StepRecordWeekView, small months are drawn against
 * 1000 steps, and colours are judged against 1000 steps up to a best day of 1000 and against 4000
 * up to 4000.
 */
public class AllMonthStepRecordView extends RecordBarView
{
	public AllMonthStepRecordView(Context context)
	{
		super(context, 31, 30, 31, 15);
	}

	public void setData(List<AllRecordData> list)
	{
		float[] steps = new float[list.size()];
		String[] dates = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			steps[i] = list.get(i).steps;
			dates[i] = list.get(i).date;
		}
		setValues(steps, dates);
	}

	@Override
	protected float heightStandard(float max)
	{
		return max <= 1000 ? 1000 : max;
	}

	@Override
	protected float colourStandard(float max)
	{
		if (max <= 1000)
		{
			return 1000;
		}
		return max <= 4000 ? 4000 : max;
	}

	@Override
	protected String valueText(float value)
	{
		return (int) value + " " + context.getString(R.string.bar_title_steps);
	}
}
