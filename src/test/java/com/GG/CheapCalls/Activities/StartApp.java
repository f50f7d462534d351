/*
 * Opens the launcher intent through Robolectric and then opens each activity it starts, one after
 * another. It prints the last screen's visible view tree as text: buttons in brackets with a
 * disabled mark, edit fields with text and hint, non-empty labels, and drawn images.
 */
package com.GG.CheapCalls.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command, not a test: launches the app from its manifest's launcher activity as
 * a phone does, follows the screen it opens first, and prints what that screen shows.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(launch);
		// getNextStartedActivity consumes one intent. Only the first activity each screen starts
		// is followed, until a screen starts none.
		for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity())
			screen = open(next);
		waitFor(() -> true);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		print(screen.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		// The unchecked cast needs the component to name an Activity class on the classpath. A
		// missing class throws ClassNotFoundException.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void print(View view) {
		// A GONE or INVISIBLE view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Button and EditText extend TextView, so they must be tested before the plain TextView
		// branch.
		if (view instanceof Button)
			System.out.println("[ " + ((Button) view).getText() + " ]" + (view.isEnabled() ? "" : " (disabled)"));
		else if (view instanceof EditText)
			System.out.println("[_" + ((EditText) view).getText() + "_] " + ((EditText) view).getHint());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			System.out.println("(image" + (view.isEnabled() ? "" : ", disabled") + ")");
		// Depth-first in child order, so each parent's line comes before its children's.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
