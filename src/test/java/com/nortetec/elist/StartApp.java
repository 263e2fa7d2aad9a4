/*
 * Runs as a single Robolectric test with native graphics, so drawing the views onto a Bitmap gives
 * real pixels. start installs the optional directory, builds the home screen and idles, and
 * accepts the disclosure when it is shown. It then calls print for each screen and save once at
 * the end. print and save both check ShadowDialog's latest dialog, so a dialog that is still
 * showing is listed and drawn over the activity.
 */
package com.nortetec.elist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs ActivityHome, the launcher activity, in Robolectric as the
 * device would start it, prints the texts the screen shows and saves a PNG of it. The first
 * start shows the disclosure; it is accepted as a person would, and the screen that follows is
 * the one shown and saved. -Dstart.directory=FILE.list installs that directory first;
 * -Dstart.png=FILE names the picture (default target/home.png).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String directory = System.getProperty("start.directory", "");
		// An empty property installs nothing. Otherwise the file is copied into filesDir/data
		// under its own name, replacing any file of that name.
		if (directory.length() > 0)
		{
			File source = new File(directory);
			File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
			data.mkdirs();
			Files.copy(source.toPath(), new File(data, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		Activity home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// Idled so that a dialog posted during start-up is showing before the texts are read.
		ShadowLooper.idleMainLooper();
		// Any value other than 1 means the disclosure was not yet agreed, so the dialog is up.
		if (smartlist.getDisclosureAgreed() != 1)
		{
			System.out.println("== first start ==");
			print(home);
			System.out.println("== accepting the disclosure ==");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(home).getNextStartedActivity();
			// Accepting starts a new ActivityHome, which is built from that intent instead of
			// reusing the first one.
			home = Robolectric.buildActivity(ActivityHome.class, next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		System.out.println("== home screen ==");
		print(home);
		save(home, new File(System.getProperty("start.png", "target/home.png")));
	}

	private static void print(Activity activity)
	{
		System.out.println("[" + activity.getTitle() + "]");
		texts(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("-- dialog --");
			texts(dialog.getWindow().getDecorView());
		}
	}

	private static void texts(View view)
	{
		// Views that are GONE or INVISIBLE are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}

	private static void save(Activity activity, File png) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a width or height of zero, so a view that has not been laid
		// out still gets a 1 by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			View top = dialog.getWindow().getDecorView();
			// Dims the screen with translucent black, then centres the dialog. For example, a
			// 480-wide bitmap and a 400-wide dialog shift it 40 pixels to the right.
			canvas.drawColor(0x99000000);
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		// getAbsoluteFile gives a bare name such as home.png a parent directory to create.
		png.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + png);
	}
}
