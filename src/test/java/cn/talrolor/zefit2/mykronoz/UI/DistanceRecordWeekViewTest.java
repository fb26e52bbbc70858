package cn.talrolor.zefit2.mykronoz.UI;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import apps.utils.ConfigHelper;
import cn.talrolor.zefit2.mykronoz.model.AllRecordData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistanceRecordWeekViewTest {

	/** In French, in km, the selected Monday's 0.5 km is drawn as the distance week page sets the chart up. */
	@Test
	public void aSelectedDayIsDrawnWhereTheDecimalSeparatorIsAComma() {
		Application app = RuntimeEnvironment.getApplication();
		ConfigHelper.setSharePref(app, "setting", "heightunit", "1");
		List<AllRecordData> week = new ArrayList<AllRecordData>();
		for (int i = 0; i < 7; i++) {
			week.add(new AllRecordData(0, "d" + i, i == 0 ? 500 : 0));
		}
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.FRANCE);
		try {
			DistanceRecordWeekView view = new DistanceRecordWeekView(app);
			view.setContentSize(720, 400);
			view.setMarginTop(340);
			view.setSpace(36);
			view.setData(week);
			view.setStandard(5);
			view.draw(new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
