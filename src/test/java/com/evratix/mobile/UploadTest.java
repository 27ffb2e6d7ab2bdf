/*
 * Robolectric tests of receipt upload against a ReceiptService run on loopback for each test,
 * whose URL goes into the comdata.url system property and is removed again afterwards.
 * signInAndPick fills the three settings and picks a 40x30 picture; submit fills the form, clicks
 * Submit and waits for the toast, whose text each test checks along with what the service stored.
 */
package com.evratix.mobile;

import static com.evratix.mobile.COMDATAMainTest.launch;
import static com.evratix.mobile.COMDATAMainTest.pickFromGallery;
import static com.evratix.mobile.COMDATAMainTest.state;
import static com.evratix.mobile.COMDATAMainTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import receiptservice.ReceiptService;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File receipts;
	private HttpServer service;

	@Before
	public void startService() throws Exception {
		receipts = folder.newFolder();
		// Port 0 lets the system pick a free port, read back below; the service accepts only ACME,
		// jdoe and s3cret.
		service = ReceiptService.start(0, "ACME", "jdoe", "s3cret", receipts);
		System.setProperty("comdata.url",
				"http://127.0.0.1:" + service.getAddress().getPort() + "/CEMSSync/ComdataMobile.asmx");
	}

	@After
	public void stopService() {
		// Cleared so the property does not reach later tests; stop(0) closes the server without
		// waiting.
		System.clearProperty("comdata.url");
		service.stop(0);
	}

	/** Types the account on the settings screen, goes back, and picks a 40x30 picture. */
	private COMDATAMain signInAndPick(String password) {
		COMDATAMain activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.Settings);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Preferences settings = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
		((EditTextPreference) settings.findPreference("prefCompany")).setText("ACME");
		((EditTextPreference) settings.findPreference("prefUsername")).setText("jdoe");
		((EditTextPreference) settings.findPreference("prefPassword")).setText(password);
		// setText has already saved the three values; the activity is then told the settings
		// screen closed, here as a cancel, like pressing back.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		pickFromGallery(activity, 40, 30);
		return activity;
	}

	/** Types amount and notes, clicks Submit and waits (30 s at most) for the toast. */
	private String submit(COMDATAMain activity, String amount) throws Exception {
		((TextView) activity.findViewById(R.id.amount)).setText(amount);
		((TextView) activity.findViewById(R.id.notes)).setText("Lunch with client");
		activity.findViewById(R.id.submit).performClick();
		// The upload completes outside the test thread, so this polls: up to 300 rounds of a 100
		// ms sleep, each draining the main looper so a posted toast can appear.
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(ShadowToast.getLatestToast());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void submitStoresTheReceiptAndClearsThePicture() throws Exception {
		COMDATAMain activity = signInAndPick("s3cret");
		assertEquals("Upload Completed Successfully.", submit(activity, "12.5"));
		// One tab-separated line: the displayed date, amount and notes as typed, then company and
		// username; the password is not stored.
		assertEquals(text(activity, R.id.dateDisplay) + "\t12.5\tLunch with client\tACME\tjdoe\n",
				new String(Files.readAllBytes(new File(receipts, "receipts.txt").toPath())));
		// The first stored receipt is receipt-1.jpg, and its 40-pixel width matches the picked
		// picture.
		Bitmap stored = BitmapFactory.decodeFile(new File(receipts, "receipt-1.jpg").getPath());
		assertEquals(40, stored.getWidth());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageMain).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.submit).getVisibility());
		// Success resets the views and the state as at launch.
		assertEquals(View.INVISIBLE + "\n\n", state(activity));
	}

	@Test
	public void wrongPasswordShowsTheServiceError() throws Exception {
		COMDATAMain activity = signInAndPick("guess");
		// The service's refusal text follows the Web Service Error line; Submit stays visible and
		// nothing is stored.
		assertEquals("Upload Failed.\nWeb Service Error: \nInvalid company, username or password.",
				submit(activity, "12.5"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.submit).getVisibility());
		assertFalse(new File(receipts, "receipts.txt").exists());
	}

	@Test
	public void amountThatIsNotANumberFailsOnTheDevice() throws Exception {
		COMDATAMain activity = signInAndPick("s3cret");
		// An empty amount fails on the device with an Android Error toast, and the service stores
		// nothing.
		assertTrue(submit(activity, "").startsWith("Upload Failed.\nAndroid Error:"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.submit).getVisibility());
		assertFalse(new File(receipts, "receipts.txt").exists());
	}
}
