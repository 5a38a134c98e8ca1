/*
 * Shows the device's activation code together with the stored company name and serial, and checks
 * them when the accept button is pressed. A pair counts as valid if any one of six serial checks,
 * covering standard, passenger-counting and zone-matrix serials each in trial and full form,
 * accepts it. A result dialog appears either way. Only on success are the serial and company name
 * saved back through SerialNumberUtil, after which the screen is left.
 */
package com.android.BuergerBus.activities.settings;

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

public class EnterSerialNumberActivity extends Activity {
  private static final String TAG = "EnterSerialNumber";
  private SerialNumberUtil serialNumberUtil;
  private TextView activationCode;
  private TextView serial;
  private TextView companyName;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.enter_serial_number);

    serialNumberUtil = new SerialNumberUtil(this);
    // The company name in the title is the one stored before this screen opened.
    setTitle(getTitle() + " " + serialNumberUtil.getCompanyName());
    final Button acceptButton = (Button) findViewById(R.id.accept_serial);
    acceptButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        checkSerial();
      }
    });

    activationCode = (TextView) findViewById(R.id.activation_code);
    // Shown next to the serial fields so the device id is visible on this screen.
    activationCode.setText(serialNumberUtil.getUniqueDeviceId());

    companyName = (TextView) findViewById(R.id.company_name);
    companyName.setText(serialNumberUtil.getCompanyName());
    serial = (TextView) findViewById(R.id.serial);
    serial.setText(serialNumberUtil.getSerial());
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.enter_serial_number, menu);
    return true;
  }

  protected void checkSerial() {

    boolean serialCorrect = false;
    // Both values are read from the text views at the time of the check, not from the stored
    // settings.
    final String company = companyName.getText().toString();
    final String serialText = serial.getText().toString();
    // The checks are combined with ||, so evaluation stops at the first one that accepts the pair.
    if (serialNumberUtil.checkStandardTrialSerial(company, serialText)
        || serialNumberUtil.checkStandardSerial(company, serialText)
        || serialNumberUtil.checkCountPassengersTrialSerial(company, serialText)
        || serialNumberUtil.checkCountPassengersSerial(company, serialText)
        || serialNumberUtil.checkZoneMatrixTrialSerial(company, serialText)
        || serialNumberUtil.checkZoneMatrixSerial(company, serialText)) {
      serialCorrect = true;
    }
    Log.d(TAG, serialCorrect ? "serial good" : "serial bad");

    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    alert.setTitle("Seriennummer");
    alert.setMessage(serialCorrect ? "Seriennummer akzeptiert" : "Seriennummer falsch");
    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

      public void onClick(final DialogInterface dialog, final int whichButton) {

      }
    });
    alert.show();
    // After a failed check the screen stays open for another try and nothing is stored.
    if (serialCorrect) {
      serialNumberUtil.setSerial(serialText);
      serialNumberUtil.setCompanyName(company);
      // The serial and company are stored before leaving the screen through the normal back
      // handling.
      onBackPressed();
    }
  }
}
