package cn.talrolor.zefit2.mykronoz.UI;

/**
 * Holds the callback the week pages of steps and calories implement to load more records; the
 * charts those pages draw are StepRecordWeekView and CaloriesRecordWeekView.
 */
public class AllRecordView
{
	public interface LoadCallBack
	{
		public void load();
	}
}
