/*
 * Robolectric tests for the main activity's first screen, date picker and settings menu, plus
 * helpers that PictureTest and UploadTest import. launch starts the activity through the
 * manifest's launcher intent, pickFromGallery answers the gallery chooser with a generated image,
 * and state reads the comdata_state file kept in the activity's private files. The assertions show
 * that file as the picture's visibility, a newline, the picture URI and a newline.
 */
package com.evratix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.provider.MediaStore.Images;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class COMDATAMainTest {

	/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
	static ActivityController<COMDATAMain> launch() {
		// Resolving through the package manager also checks the manifest: a different launcher
		// activity fails the next assertion, and none at all throws NullPointerException.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evratix.mobile");
		assertEquals(COMDATAMain.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(COMDATAMain.class, intent).setup();
	}

	/** Plays the gallery app: answers the chooser with a content URI of a new media store image. */
	static Uri pickFromGallery(COMDATAMain activity, int width, int height) {
		// The click must start one activity for result; if none was started, started is null and
		// receiveResult throws.
		activity.findViewById(R.id.getgal).performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// insertImage stores the bitmap in the media store and returns its content URI as text; a
		// null return would make Uri.parse throw.
		Uri uri = Uri.parse(Images.Media.insertImage(activity.getContentResolver(), picture, "receipt", null));
		// receiveResult finds the request code saved for this intent and calls onActivityResult
		// with it, as a real gallery pick would.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return uri;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String state(Activity activity) throws Exception {
		// View.INVISIBLE is 4, so right after launch the file reads 4, newline, newline: hidden,
		// with no URI.
		return new String(Files.readAllBytes(activity.getFileStreamPath("comdata_state").toPath()));
	}

	@Test
	public void startShowsTodayAndHidesPictureAndSubmit() throws Exception {
		COMDATAMain activity = launch().get();
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so the display is month plus one, day and year, unpadded,
		// with a trailing space: January 5, 2024 shows as 1-5-2024 and a space.
		assertEquals((c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.YEAR) + " ",
				text(activity, R.id.dateDisplay));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageMain).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.submit).getVisibility());
		assertEquals(View.INVISIBLE + "\n\n", state(activity));
	}

	@Test
	public void pickDateOpensOnShownDateAndShowsChosenDate() {
		COMDATAMain activity = launch().get();
		activity.findViewById(R.id.pickDate).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Calendar c = Calendar.getInstance();
		assertEquals(c.get(Calendar.YEAR), dialog.getDatePicker().getYear());
		assertEquals(c.get(Calendar.MONTH), dialog.getDatePicker().getMonth());
		assertEquals(c.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
		// Month 1 is February; 2024 is a leap year, so day 29 is valid and the display must read
		// 2-29-2024.
		dialog.updateDate(2024, 1, 29);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains queued main-thread messages so the work the positive button starts, including the
		// date callback, runs before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2-29-2024 ", text(activity, R.id.dateDisplay));
	}

	@Test
	public void settingsMenuOpensPreferencesWithTheThreeSettings() {
		COMDATAMain activity = launch().get();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.Settings)));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
		Preferences preferences = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
		assertNotNull(preferences.findPreference("prefUsername"));
		assertNotNull(preferences.findPreference("prefCompany"));
		EditTextPreference password = (EditTextPreference) preferences.findPreference("prefPassword");
		// The password entry must mask its text: the plain text class plus the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				password.getEditText().getInputType());
	}
}
