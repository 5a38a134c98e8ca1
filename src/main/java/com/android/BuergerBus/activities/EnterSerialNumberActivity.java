/*
 * Activation screen: shows the device id, the stored company name and the stored serial, and on
 * the accept button checks the entered pair against four serial rules in SerialNumberUtil (trial,
 * standard, passenger count, zone matrix). A pair accepted by any rule is stored through
 * SerialNumberUtil and the screen closes through onBackPressed; a rejected pair leaves the screen
 * open with its fields as they are.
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

public class EnterSerialNumberActivity extends Activity {

    private static final String TAG = "EnterSerialNumberActivity";
    private TextView activationCode;
    private TextView companyName;
    private TextView serial;
    private SerialNumberUtil serialNumberUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_serial_number);

        serialNumberUtil = new SerialNumberUtil(this);
        // The title carries the company name stored when the screen opens.
        setTitle(getTitle() + " " + serialNumberUtil.getCompanyName());

        Button acceptButton = (Button) findViewById(R.id.accept_serial);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkSerial();
            }
        });

        activationCode = (TextView) findViewById(R.id.activation_code);
        // The device id from SerialNumberUtil is shown as the activation code.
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

    /**
     * Reads what is currently in the company and serial fields, not the stored values. The ||
     * chain stops at the first rule that accepts the pair.
     */
    protected void checkSerial(){
        String companyName = this.companyName.getText().toString();
        String serial = this.serial.getText().toString();

        boolean ok =  serialNumberUtil.checkTrialSerial(companyName, serial)
                ||serialNumberUtil.checkStandardSerial(companyName, serial)
                ||serialNumberUtil.checkCountPassengersSerial(companyName, serial)
                ||serialNumberUtil.checkZoneMatrixSerial(companyName, serial);

        Log.d(TAG, ok?"serial good":"serial bad");

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Seriennummer");
        alert.setMessage(ok?"Seriennummer akzeptiert":"Seriennummer falsch");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Serial and company name are stored only when a rule accepted them.
        if (ok){
            serialNumberUtil.setSerial(serial);
            serialNumberUtil.setCompanyName(companyName);
            onBackPressed();
        }
    }
}
