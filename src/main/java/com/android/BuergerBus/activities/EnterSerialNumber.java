/*
 * Lets the user enter a company name and serial number, and shows the device's unique id as the
 * activation code. onCreate fills the three text views from SerialNumberUtil, and the accept
 * button calls checkSerial. checkSerial tests the entered pair against both the full and the trial
 * check. On success it stores both values through SerialNumberUtil and closes the screen.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.BuergerBus.R;
import com.android.BuergerBus.util.SerialNumberUtil;

public class EnterSerialNumber extends Activity {
	private static final String TAG = "EnterSerialNumber";
	private TextView companyName;
	private TextView serial;
	private TextView activationCode;
	private SerialNumberUtil serialNumberUtil;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_serial_number);
		// The util is created before the title and the text views are filled, since each of them
		// reads from it.
		serialNumberUtil = new SerialNumberUtil(this);

		setTitle(getTitle() + " " + serialNumberUtil.getCompanyName());

		Button acceptButton = (Button) findViewById(R.id.accept_serial);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkSerial();
			}

		});

		activationCode = (TextView) findViewById(R.id.activation_code);
		// The activation code view shows the unique device id, not a value the user typed or
		// stored.
		activationCode.setText(serialNumberUtil.getUniqueDeviceId());

		companyName = (TextView) findViewById(R.id.company_name);
		companyName.setText(serialNumberUtil.getCompanyName());

		serial = (TextView) findViewById(R.id.serial);
		serial.setText(serialNumberUtil.getSerial());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.enter_serial_number, menu);
		return true;
	}

	protected void checkSerial() {
		boolean b;
		// Either check passing is enough, so a trial serial is accepted the same way as a full
		// one.
		if (serialNumberUtil.checkSerial(companyName.getText().toString(), serial.getText().toString())
				|| serialNumberUtil.checkTrialSerial(companyName.getText().toString(), serial.getText().toString())) {
			b = true;
		} else {
			b = false;
		}
		Log.d(TAG, (b ? "serial good" : "serial bad"));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Seriennummer");
		alert.setMessage(b ? "Seriennummer akzeptiert" : "Seriennummer falsch");

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		// Only an accepted pair is stored: the serial is saved before the company name, then
		// onBackPressed leaves the activity.
		if (b) {
			serialNumberUtil.setSerial(serial.getText().toString());
			serialNumberUtil.setCompanyName(companyName.getText().toString());
			onBackPressed();
		}
	}

}
