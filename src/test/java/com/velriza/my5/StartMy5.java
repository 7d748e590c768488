/*
 * Starts the app once and prints its state: the sign-in result, the authors of the cached five in
 * tab order, the fields of the page currently shown, the countdown, and the time of the next
 * scheduled alarm. It then draws the whole window into a bitmap and saves it as a PNG.
 */
package com.velriza.my5;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velriza.obj.Pray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		My5Activity activity = startApp();
		// 1000 ms are let pass so delayed work queued during start runs before anything is read.
		advance(1000);
		System.out.println("== My5 started; signed in as " + EMAIL + ", token stored: " + (token() != null));
		int tab = 1;
		// Tabs are numbered from 1 in the order of the cached list.
		for (Pray pray : cached("my_five"))
			System.out.println("tab " + tab++ + ": " + pray.getUser().getName());
		// The page read is the pager's current item, which need not be page 0.
		View page = page(pager(activity), pager(activity).getCurrentItem());
		System.out.println("shown pray: " + text(page, R.id.textName) + " (" + text(page, R.id.textCity) + ")");
		System.out.println("  " + text(page, R.id.Pray));
		System.out.println("  prays: " + text(page, R.id.txtCountPrays));
		View root = activity.getWindow().getDecorView();
		System.out.println("countdown: " + text(root, R.id.textCountdownTitle) + " " + text(root, R.id.textCountdown));
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// triggerAtTime is in milliseconds since the epoch, which is what Date takes.
		System.out.println("reminder armed for: " + new Date(shadowOf(am).getNextScheduledAlarm().triggerAtTime));

		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws.
		File png = new File("target/my5-start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so Android ignores the quality argument of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen written to " + png.getPath());
	}
}
