/*
 * Robolectric tests of how the main activity takes a picture from the camera or the gallery, shows
 * it and records it. Each test feeds shadowed activity results and then checks the image and
 * Submit visibility, the shown bitmap's width and the comdata_state file together.
 */
package com.evratix.mobile;

import static com.evratix.mobile.COMDATAMainTest.launch;
import static com.evratix.mobile.COMDATAMainTest.pickFromGallery;
import static com.evratix.mobile.COMDATAMainTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/**
	 * Casts to BitmapDrawable, so it throws ClassCastException for any other drawable; before a
	 * picture arrives, the width read here is the placeholder's, saved by the tests as icon.
	 */
	static Bitmap shown(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageMain)).getDrawable()).getBitmap();
	}

	static void assertShown(Activity activity, int visibility, int width) {
		assertEquals(visibility, activity.findViewById(R.id.imageMain).getVisibility());
		assertEquals(visibility, activity.findViewById(R.id.submit).getVisibility());
		assertEquals(width, shown(activity).getWidth());
	}

	@Test
	public void cameraPhotoGoesToMediaStoreAndShows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		COMDATAMain activity = launch().get();
		int icon = shown(activity).getWidth();

		activity.findViewById(R.id.getpic).performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// EXTRA_OUTPUT is a file URI for tmp.jpg; writing a 64x48 JPEG there plays the camera app
		// saving its photo.
		File temp = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals("tmp.jpg", temp.getName());
		try (FileOutputStream out = new FileOutputStream(temp)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A cancelled capture must leave the state file and the views as they were after launch.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.INVISIBLE + "\n\n", state(activity));
		assertShown(activity, View.INVISIBLE, icon);

		// RESULT_OK with no data intent: the photo is taken from tmp.jpg, which is then deleted,
		// and the state holds a content URI instead of the file path.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertFalse(temp.exists());
		assertTrue(state(activity).startsWith(View.VISIBLE + "\ncontent://"));
		assertShown(activity, View.VISIBLE, 64);
	}

	@Test
	public void galleryPictureIsSavedAndShown() throws Exception {
		COMDATAMain activity = launch().get();
		Uri uri = pickFromGallery(activity, 40, 30);
		// View.VISIBLE is 0, so the state reads 0, newline, the picked URI, newline.
		assertEquals(View.VISIBLE + "\n" + uri + "\n", state(activity));
		assertShown(activity, View.VISIBLE, 40);
	}

	@Test
	public void galleryMistakesAreReported() throws Exception {
		COMDATAMain activity = launch().get();
		int icon = shown(activity).getWidth();
		activity.findViewById(R.id.getgal).performClick();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent getContent = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		assertEquals("image/*", getContent.getType());

		// A result with no data intent is reported by toast and leaves the state untouched.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SELECT_PHOTO RESULT_OK error"));
		assertEquals(View.INVISIBLE + "\n\n", state(activity));

		// A content URI with no media store row: loading fails with a toast, yet the state is
		// VISIBLE with an empty URI and the placeholder stays shown.
		Uri missing = Uri.parse("content://media/external/images/media/9999");
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(missing));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("UpdateVisibility:FileNotFoundException(Inner)"));
		assertEquals(View.VISIBLE + "\n\n", state(activity));
		assertEquals(icon, shown(activity).getWidth());
	}

	@Test
	public void pictureIsKeptUntilTheActivityFinishes() throws Exception {
		ActivityController<COMDATAMain> controller = launch();
		Uri uri = pickFromGallery(controller.get(), 40, 30);
		// Pausing, resuming and recreating must all keep the picture: the recreated activity shows
		// the same URI and the 40-pixel bitmap.
		controller.pause().resume();
		controller.recreate();
		COMDATAMain activity = controller.get();
		assertEquals(View.VISIBLE + "\n" + uri + "\n", state(activity));
		assertShown(activity, View.VISIBLE, 40);

		activity.finish();
		// A pause after finish() resets the state to hidden with no URI, unlike the pause above.
		controller.pause();
		assertEquals(View.INVISIBLE + "\n\n", state(activity));
	}
}
