package com.velriza.my5;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.velriza.db.CommentDBDataSource;
import com.velriza.db.PrayDBDataSource;
import com.velriza.db.UserDBDataSource;
import com.velriza.obj.Pray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -q -Pstart test): runs My5 as Android would, in Robolectric,
 * against the backend stand-in, prints what the screen shows and writes it to
 * target/my5-start.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMy5 extends AppRun {

	@Test
	public void start() throws Exception {
		final My5Activity activity = Robolectric.buildActivity(My5Activity.class).setup().get();
		final ViewPager[] pager = new ViewPager[1];
		boolean arrived = runUntil(new Callable<Boolean>() {
			public Boolean call() {
				pager[0] = (ViewPager) activity.findViewById(R.id.pager);
				return pager[0] != null && pager[0].getAdapter() != null && pager[0].getAdapter().getCount() >= 5;
			}
		});
		advance(1000);
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		});
		System.out.println("== My5 started; signed in as " + EMAIL + ", token stored: "
				+ (BaseActivity.getPrefs(activity).getString("Token", null) != null));
		if (!arrived) {
			System.out.println("Today's five did not arrive.");
			return;
		}
		UserDBDataSource users = new UserDBDataSource(activity);
		CommentDBDataSource comments = new CommentDBDataSource(activity);
		PrayDBDataSource prays = new PrayDBDataSource(activity);
		users.open();
		comments.open();
		prays.open();
		int tab = 1;
		for (Pray pray : prays.getAllPrays(users, comments, "my_five", null))
			System.out.println("tab " + tab++ + ": " + pray.getUser().getName());
		prays.close();
		comments.close();
		users.close();
		View page = null;
		for (int i = 0; i < pager[0].getChildCount(); i++)
			if (pager[0].getChildAt(i).getLeft() == pager[0].getScrollX())
				page = pager[0].getChildAt(i);
		System.out.println("shown pray: " + text(page, R.id.textName) + " (" + text(page, R.id.textCity) + ")");
		System.out.println("  " + text(page, R.id.Pray));
		System.out.println("  prays: " + text(page, R.id.txtCountPrays) + ", " + text(page, R.id.buttonComment));
		System.out.println("countdown: " + text(activity.getWindow().getDecorView(), R.id.textCountdownTitle) + " "
				+ text(activity.getWindow().getDecorView(), R.id.textCountdown));
		AlarmManager am = (AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE);
		System.out.println("reminder armed for: " + new Date(shadowOf(am).getNextScheduledAlarm().triggerAtTime));

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/my5-start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to " + png.getPath());
	}

	private static String text(View root, int id) {
		View view = root != null ? root.findViewById(id) : null;
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}
}
