/*
 * Lets the user attach a receipt image from the camera or the gallery, pick a date, enter an
 * amount and notes, and upload them all as one SOAP request. The chosen image URI and the
 * visibility of the image and submit button are kept in a two-line private file. writeSettings
 * saves that state and UpdateVisibility reads it back, decodes the bitmap into mpicture and
 * applies it to the views. UploadReceipt runs on a worker thread and sends mpicture. Its result
 * comes back to the UI thread through mHandler, and the login values are reloaded from default
 * shared preferences when the settings screen returns.
 */
package com.evratix.mobile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class COMDATAMain extends Activity {

	private Intent mIntent; 
	private TextView mDateDisplay, mamount, mnotes;
	private Button mPickDate, mgetpic, mgetgal, msubmit;
	private ImageView imagemain;
	/**
	 * Date fields follow Calendar conventions, so mMonth is 0-based.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted here from
	 * the upload thread run on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Set by the upload thread and read by updateResultsInUi: 1 means success and 0 means failure.
	 */
	private int mResults = 0;
	/**
	 * Cleared at the start of each upload and appended to by every failure path.
	 */
	private String errorMessage = "";
	/**
	 * Bitmap last decoded by UpdateVisibility; this is the image that gets uploaded.
	 */
	private Bitmap mpicture;
	private SharedPreferences preferences;
	private String Username = "", Password = "", Company = "";
	
	/**
	 * Mirrors the first line of the state file; View.VISIBLE shows both the image and the submit
	 * button.
	 */
	private int vis = View.INVISIBLE;
	private String uristring = "";
	/**
	 * Private app file holding the visibility integer and the image URI, one per line.
	 */
	private String FILENAME = "comdata_state";

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Request codes let onActivityResult tell the three started activities apart.
	 */
	private static final int PREFERENCES = 3000;
	private static final int SELECT_PHOTO = 2000;
	private static final int CAMERA_ACTIVITY = 1000;
	private static final int DATE_DIALOG_ID = 0;

	/**
	 * Returns 1 when the service answers with an empty response and 0 otherwise. Any exception,
	 * such as a null mpicture or a bad amount, is caught and its message is appended to
	 * errorMessage.
	 */
	private int UploadReceipt() {

		int result;
		try {
			errorMessage = "";

			final String COM_NAMESPACE = "http://comdata.tacinsight.com";
			// The endpoint can be overridden with the system property comdata.url.
			final String COM_URL = System.getProperty("comdata.url", "https://expensemanagement.evratix.com/CEMSSync/ComdataMobile.asmx");
			final String COM_METHOD_NAME = "UploadReceipt";
			final String COM_SOAP_ACTION = COM_NAMESPACE + "/"
					+ COM_METHOD_NAME;

			SoapObject request = new SoapObject(COM_NAMESPACE, COM_METHOD_NAME);

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// JPEG quality 50 keeps the base64 payload smaller.
			mpicture.compress(Bitmap.CompressFormat.JPEG, 50, bao);
			final byte[] ba = bao.toByteArray();

			PropertyInfo pi = new PropertyInfo();
			pi.setType(String.class);
			pi.setName("tenantID");
			pi.setValue(Company);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setType(String.class);
			pi.setName("username");
			pi.setValue(Username);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setType(String.class);
			pi.setName("password");
			pi.setValue(Password);
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setType(String.class);
			pi.setName("receiptDate");
			pi.setValue(mDateDisplay.getText().toString());
			request.addProperty(pi);

			pi = new PropertyInfo();
			// Must match the type that MarshalDouble registers on the envelope below, or the double
			// cannot be serialized.
			pi.setType(Double.class);
			pi.setName("amount");
			// parseDouble throws NumberFormatException on an empty or non-numeric amount; the
			// outer catch turns that into result 0.
			pi.setValue(Double
					.parseDouble(mamount.getText().toString()));
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setType(String.class);
			pi.setName("notes");
			pi.setValue(mnotes.getText().toString());
			request.addProperty(pi);

			pi = new PropertyInfo();
			pi.setType(MarshalBase64.BYTE_ARRAY_CLASS);
			pi.setName("picture");
			pi.setValue(ba);
			request.addProperty(pi);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// Both marshals must be registered, or the byte[] and Double properties cannot be
			// serialized.
			new MarshalBase64().register(envelope);
			new MarshalDouble().register(envelope);

			// The timeout is in milliseconds, so 150000 gives 150 seconds.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					COM_URL, 150000);

			androidHttpTransport.call(COM_SOAP_ACTION, envelope);

			// Any empty rendering of the response counts as success; other text is taken as the
			// server's error message.
			if (isEmptyString(envelope.getResponse().toString())) {
				result = 1;
			} else {
				// If the response is not a SoapPrimitive, the cast throws and is reported as an
				// Android error.
				SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
						.getResponse();
				errorMessage += "Web Service Error: \n"
						+ resultsRequestSOAP.toString();
				result = 0;
			}
		} catch (Exception e) {
			errorMessage += "Android Error: \n" + e.getMessage();
			result = 0;
		}
		return result;
	}

	/**
	 * Treats null, "", and the empty-element renderings "string{}" and "anyType{}" as empty,
	 * ignoring case. For example, "anyType{}" lowercases to "anytype{}" and matches.
	 */
	private static boolean isEmptyString(String string) {
		return (  (string == null) 
				  || string.equals("") 
				  || (string.toLowerCase().equals("string{}"))
				  || (string.toLowerCase().equals("anytype{}"))	
		);
	}

	/**
	 * On success it clears the saved state and reloads the views, which shows the placeholder icon
	 * and hides the image and submit button. On failure the state is kept.
	 */
	private void updateResultsInUi() {

		if (mResults > 0) {
			showToast(this,"Upload Completed Successfully.");
			writeSettings(View.INVISIBLE, "");
			UpdateVisibility();
		}
			else {
				showToast(this,"Upload Failed." + "\n" + errorMessage);
				Log.v("Upload Failed", errorMessage);
			}
	}

	/**
	 * Returns the same path on each call, so the file the camera writes to is the one
	 * onActivityResult later reads. It falls back to a relative "tmp.jpg" when the folder cannot
	 * be written or any step throws.
	 */
	private File GetTempFile() {
		File tmpfi = null;
		try {
			File fDir = null;			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))			
				fDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);				
			else
				fDir = new File(MediaStore.Images.Media.INTERNAL_CONTENT_URI.getPath());

			File comdataFolder = new File(fDir.getAbsolutePath()+"/COMDATA/");
			// The mkdirs result is not checked; canWrite decides which path is used.
			comdataFolder.mkdirs();
			if (comdataFolder.canWrite())
				tmpfi = new File(comdataFolder, "tmp.jpg");
			else
				tmpfi = new File("tmp.jpg");
		} catch (Exception e) {
			tmpfi = new File("tmp.jpg");
		}
		
		return tmpfi;		
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);

		try {
		// Views must be looked up before UpdateVisibility, which writes to imagemain and msubmit.
		mamount = (TextView) findViewById(R.id.amount);
		mnotes = (TextView) findViewById(R.id.notes);
		mDateDisplay = (TextView) findViewById(R.id.dateDisplay);
		mgetpic = (Button) findViewById(R.id.getpic);
		mgetgal = (Button) findViewById(R.id.getgal);
		mPickDate = (Button) findViewById(R.id.pickDate);
		msubmit = (Button) findViewById(R.id.submit);
		imagemain = (ImageView) findViewById(R.id.imageMain);	
		
		UpdatePreferenceVars();
		UpdateVisibility();

		// add a click listener to the button
		mPickDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		msubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is indeterminate and cannot be cancelled by the user.
				final ProgressDialog dialog = ProgressDialog.show(
						COMDATAMain.this, "Sending Data...", "Please wait...",
						true, false);

				// The network call runs off the UI thread, and the outcome is handed back through
				// mHandler on both the normal and the exception path.
				new Thread() {
					public void run() {
						try {
							mResults = UploadReceipt();
							dialog.dismiss();
							mHandler.post(mUpdateResults);
						} catch (Exception e) {
							mResults = 0;
							dialog.dismiss();
							mHandler.post(mUpdateResults);
						}
					}
				}.start();

			}
		});

		// add a click listener to the button
		mgetpic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image to the temp file.
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(GetTempFile()));
				startActivityForResult(mIntent,	CAMERA_ACTIVITY);
			}
		});

		// add a click listener to the button
		mgetgal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent();
				photoPickerIntent.setType("image/*");
				photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

				COMDATAMain.this.startActivityForResult(Intent.createChooser(
						photoPickerIntent, "Select Picture"), SELECT_PHOTO);
			}
		});

		// get the current date
		final Calendar c = Calendar.getInstance();
		// The date fields start at today before updateDisplay shows them.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// display the current date (this method is below)
		updateDisplay();
		}
		catch(Exception e) {
			showToast(this,"onCreate error: " + e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.Settings:
			Intent intent = new Intent(this, Preferences.class);
			// The PREFERENCES request code makes onActivityResult reload the login values when
			// settings close.
			startActivityForResult(intent, PREFERENCES);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// updates the date in the TextView
	private void updateDisplay() {
		// No zero padding and a trailing space: month index 2 and day 5 give "3-5-" followed by
		// the year and a space. This text is sent verbatim as receiptDate.
		mDateDisplay.setText(new StringBuilder()
		// Month is 0 based so add 1
				.append(mMonth + 1).append("-").append(mDay).append("-").append(
						mYear).append(" "));
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Stores the picked date and refreshes the text, which is what the upload reads.
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// Returns null for any id other than DATE_DIALOG_ID. The picker opens on the current
			// field values.
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {

		super.onStop();
		
	}

	protected void onPause() {
		super.onPause();
		
		// The state is cleared only when the activity is finishing, so pauses such as opening the
		// camera keep the selected image.
		if(isFinishing()) {
			writeSettings(View.INVISIBLE,"");
		}	
	}

	@Override
	public void finish() {		
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Each branch saves a URI first, and UpdateVisibility then rebuilds the views from the
		// saved file.
		Uri uri = Uri.EMPTY;
		File fi = null;

		switch (requestCode) {

		case SELECT_PHOTO:
			// Any result except cancel stores the returned data URI. A null intent throws and is
			// shown as a toast.
			if (resultCode == RESULT_OK) {
				try {
					writeSettings(View.VISIBLE,intent.getData().toString());
					UpdateVisibility();
				} catch (Exception e) {
					showToast(this,"SELECT_PHOTO RESULT_OK error: "
									+ e.getMessage());
				}

			} 
			else if (resultCode != RESULT_CANCELED){
				try {
					writeSettings(View.VISIBLE,intent.getData().toString());
					UpdateVisibility();
				} catch (Exception e) {
					showToast(this,"SELECT_PHOTO RESULT_Unknown error: "
									+ e.getMessage());
				}				
			}
			break;

		////////////////////////////////////////
		/////*****CAMERA_ACTIVITY*****/////
		////////////////////////////////////////
		case CAMERA_ACTIVITY:
			// Any result other than RESULT_CANCELED is accepted.
			if (resultCode != RESULT_CANCELED) {
				try {
					fi = GetTempFile();
					// insertImage copies the temp file into the media store and returns a content
					// URI string, so the temp file can be deleted afterward. A null return makes
					// Uri.parse throw, which the catch reports.
					uri = Uri.parse(MediaStore.Images.Media.insertImage(this.getContentResolver(), fi.getAbsolutePath(), null , null));
					
					if (!fi.delete()) {
						showToast(this, "Failed to delete " + fi.getName());
					}

					writeSettings(View.VISIBLE, uri.toString());
					UpdateVisibility();
					} catch (Exception e) {
					showToast(this,"CAMERA_ACTIVITY RESULT: " + e.getMessage());
				}
			}
			break;

		case PREFERENCES:
			 UpdatePreferenceVars();
			 break;
		}
	}

	/**
	 * Missing keys read as empty strings.
	 */
	private void UpdatePreferenceVars() {
		try {
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());

			Username = preferences.getString("prefUsername", "");
			Password = preferences.getString("prefPassword", "");
			Company = preferences.getString("prefCompany", "");
		} catch (Exception e) {
			showToast(this,"Error updating preference variables.");
		}
	}

	/**
	 * Overwrites the state file with the visibility and the URI on separate lines. An empty URI is
	 * written as an empty line.
	 */
	private void writeSettings(int vis, String uri) {
		try {
			FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.write(vis + "\n");
			bw.write(uri + "\n");
			bw.close();
			fos.close();
		}
		catch (FileNotFoundException fx) {
			showToast(this, "writeSettings:FileNotFoundException. "+fx.getMessage());
		}
		catch (IOException iex) {
			showToast(this, "writeSettings:IOException. "+iex.getMessage());
		}
		catch (Exception ex) {
			showToast(this, "writeSettings:Exception. "+ex.getMessage());
		}
	}
	
	/**
	 * Reads the state file, loads the stored image or falls back to the placeholder icon, and
	 * applies the visibility to the image and submit button. It then writes the state back so the
	 * file matches what is shown.
	 */
	private void UpdateVisibility(){
		try {
			 FileInputStream fis = this.openFileInput(FILENAME);
			 InputStreamReader isr = new InputStreamReader(fis);
			 BufferedReader br = new BufferedReader(isr);
			 
			 String first = br.readLine();
			 // An empty file, or one whose first line is blank, resets to the invisible default.
			 if (isEmptyString(first)) {
				 vis = View.INVISIBLE;
				 uristring = "";
			 } else {
				 // A non-numeric first line throws NumberFormatException, which the generic catch
				 // handles by deleting the file and resetting.
				 vis = Integer.parseInt(first);
				 // Returns null if the file has only one line; the isEmptyString check below
				 // treats that as no image.
				 uristring = br.readLine();
			 }
			 
			 fis.close();
		 
			 Bitmap b;
			 if (isEmptyString(uristring)) { 
		        b = BitmapFactory.decodeResource(getResources(), R.drawable.com_icon);
		        uristring = "";
		     } else {
		    	try {		    		 
		    		 Uri uri = Uri.parse(uristring);
					 InputStream imageStream = this.getContentResolver().openInputStream(uri);
					 b = BitmapFactory.decodeStream(imageStream);
					 imageStream.close();
		    	} catch (FileNotFoundException fileEx) {
		    			b = BitmapFactory.decodeResource(getResources(), R.drawable.com_icon);
		    			uristring = "";		    			
		    			showToast(this, "UpdateVisibility:FileNotFoundException(Inner). "+fileEx.getMessage());
		    	} catch (Exception innerEx) {
		    			b = BitmapFactory.decodeResource(getResources(), R.drawable.com_icon);
		    			uristring = "";		    			
		    			showToast(this, "UpdateVisibility:Exception(Inner). "+innerEx.getMessage());
		    	}
		     }
			 
			 mpicture = b;
			 imagemain.setImageBitmap(mpicture);
			 imagemain.setVisibility(vis);
			 msubmit.setVisibility(vis);
			 writeSettings(vis,uristring);
			 br = null;
			 isr = null;
			 fis = null;	 
		 }
		 catch (FileNotFoundException fx) {
			 // The first run has no state file yet, so defaults are applied and writeSettings
			 // creates the file.
			 vis = View.INVISIBLE;
			 uristring = "";
			 mpicture = BitmapFactory.decodeResource(getResources(), R.drawable.com_icon);
			 imagemain.setImageBitmap(mpicture);
			 imagemain.setVisibility(vis);
			 msubmit.setVisibility(vis);
			 writeSettings(vis,uristring);	  
		 }
		 catch (IOException iex) {
					showToast(this, "UpdateVisibility:IOException. "+iex.getMessage());
					// The unreadable file is deleted first, then writeSettings writes it again
					// with defaults.
					deleteFile(FILENAME);
					vis = View.INVISIBLE;
					uristring = "";
					mpicture = BitmapFactory.decodeResource(getResources(), R.drawable.com_icon);
					imagemain.setImageBitmap(mpicture);
					imagemain.setVisibility(vis);
					msubmit.setVisibility(vis);
					writeSettings(vis,uristring);
		 }
		 catch (Exception ex) {
			 showToast(this, "UpdateVisibility:Exception. "+ex.getMessage());
			 deleteFile(FILENAME);
			 vis = View.INVISIBLE;
			 uristring = "";
			 mpicture = BitmapFactory.decodeResource(getResources(), R.drawable.com_icon);
			 imagemain.setImageBitmap(mpicture);
			 imagemain.setVisibility(vis);
			 msubmit.setVisibility(vis);
			 writeSettings(vis,uristring);
		 }
	}
	
	private void showToast(Context mContext, String text) {
		// Shown with LENGTH_SHORT, so longer error messages may be hard to read before the toast
		// fades.
		Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		toast.show();
		toast = null;
	}

}
