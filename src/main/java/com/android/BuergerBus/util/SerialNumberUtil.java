package com.android.BuergerBus.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.android.BuergerBus.db.adapter.OptionsDbAdapter;

/**
 * Generates a serial number for activation of FullFeatureSet
 *
 */
public class SerialNumberUtil {
    public static final String TAG = "SerialNumberUtil";

    private Context context;
    OptionsDbAdapter mOptionsHelper;

    /** Constructor **/
    public SerialNumberUtil(Context context) {
        this.context = context;
        mOptionsHelper = new OptionsDbAdapter(context);
        mOptionsHelper.open();
    }

    public void close() {
        mOptionsHelper.close();
    }

    public String getCompanyName() {
        return mOptionsHelper.getStringOption("option_company_name");
    }

    public void setCompanyName(String name) {
        mOptionsHelper.updateOption("option_company_name",name);
    }

    public String getSerial() {
        return mOptionsHelper.getStringOption("option_serial");
    }

    public void setSerial(String serial) {
        mOptionsHelper.updateOption("option_serial",serial);
    }

    /**
     * Check if the current stored serial number is a trial version serial number
     */
    public boolean isTrialSerial() {
        String serial = mOptionsHelper.getStringOption("option_serial");
        String company = mOptionsHelper.getStringOption("option_company_name");

        return checkStandardTrialSerial(company,serial) ||
                checkZoneMatrixTrialSerial(company,serial) ||
                checkCountPassengersTrialSerial(company,serial);
    }

    /**
     * Check if the current stored serial number is a full version serial number
     */
    public boolean isStandardSerial() {
        String serial = mOptionsHelper.getStringOption("option_serial");
        String company = mOptionsHelper.getStringOption("option_company_name");

        return checkStandardSerial(company, serial);
    }

    /**
     * Check if the current stored serial number is a standard trial serial number
     */
    public boolean isStandardTrialSerial() {
        String serial = mOptionsHelper.getStringOption("option_serial");
        String company = mOptionsHelper.getStringOption("option_company_name");

        return checkStandardTrialSerial(company, serial);
    }

    /**
     * Check if the current stored serial number is a full version serial number including PassengerCounting
     */
    public boolean isCountPassengersSerial() {
        String serial = mOptionsHelper.getStringOption("option_serial");
        String company = mOptionsHelper.getStringOption("option_company_name");

        return checkCountPassengersSerial(company,serial);
    }

    /**
     * Check if the current stored serial is a trial serial for passenger counting
     */
    public boolean isCountPassengersTrialSerial() {
        String serial = mOptionsHelper.getStringOption("option_serial");
        String company = mOptionsHelper.getStringOption("option_company_name");

        return checkCountPassengersTrialSerial(company,serial);
    }

    /**
     * Check if the current stored serial is a full version serial for matrix
     */
    public boolean isZoneMatrixSerial() {
        String serial = mOptionsHelper.getStringOption("option_serial");
        String company = mOptionsHelper.getStringOption("option_company_name");

        return checkZoneMatrixSerial(company, serial);
    }

    /**
     * Check if the current stored serial is a trial serial for matrix
     */
    public boolean isZoneMatrixTrialSerial() {
        String serial = mOptionsHelper.getStringOption("option_serial");
        String company = mOptionsHelper.getStringOption("option_company_name");

        return checkZoneMatrixTrialSerial(company, serial);
    }

    /**
     * Check if the current stored serial number is any valid serial number
     */
    public boolean isSerialOk() {
        return isTrialSerial() || isStandardSerial() || isCountPassengersSerial() || isZoneMatrixSerial();
    }

    public boolean checkStandardSerial(String companyName, String serial) {
        if(companyName.length()<3) {
            return false;
        }
        else {
            return serial.equals(generateStandardSerial(companyName));
        }
    }

    public boolean checkCountPassengersSerial(String companyName, String serial) {
        if(companyName.length()<3) {
            return false;
        }
        else {
            return serial.equals(generatePassengerCountSerial(companyName));
        }
    }

    public boolean checkCountPassengersTrialSerial(String companyName, String serial) {
        if(companyName.length()<3) {
            return false;
        }
        else {
            return serial.equals(generatePassengerCountTrialSerial(companyName));
        }
    }

    public boolean checkStandardTrialSerial(String companyName, String serial) {
        if(companyName.length()<3) {
            return false;
        }
        else {
            return serial.equals(generateTrialSerial(companyName));
        }
    }

    public boolean checkZoneMatrixSerial(String companyName, String serial) {
        if(companyName.length()<3) {
            return false;
        }
        else {
            return serial.equals(generateZoneMatrixSerial(companyName));
        }
    }

    public boolean checkZoneMatrixTrialSerial(String companyName, String serial) {
        if(companyName.length()<3) {
            return false;
        }
        else {
            return serial.equals(generateZoneMatrixTrialSerial(companyName));
        }
    }

    /**
     * Generate a fullversion serial number based on device UUID and company name
     */
    protected String generateStandardSerial(String companyName) {
        byte alpha[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".getBytes(); // 36 different values
        byte dUUID[] = getUniqueDeviceId().getBytes();
        byte cNAME[] = companyName.getBytes();
        byte key[] = new byte[16];

        // perform xor
        int maxLen = 0;
        if(dUUID.length>cNAME.length) maxLen = dUUID.length;
        else maxLen = cNAME.length;
        for(int c=0; c<maxLen; c++){
            key[c%16] = (byte) Math.abs(dUUID[c%dUUID.length] ^ cNAME[c%cNAME.length]);
        }
        // convert to characters with dashes
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<16; i++){
            sb.append((char) alpha[key[i]%alpha.length]);
            if((i+1)%4 == 0) sb.append("-");
        }
        sb.deleteCharAt(sb.length()-1); // remove last '-' character
        return sb.toString();
    }

    /**
     * Genanerate a count passengers serial number based on device uuid and company name
     */
    protected String generatePassengerCountSerial(String companyName) {
        byte alpha[] = "UTSR04321ZYXWVQPONMLKJIHG98765FEDCBA".getBytes(); // 36 different values
        byte dUUID[] = getUniqueDeviceId().getBytes();
        byte cNAME[] = companyName.getBytes();
        byte key[] = new byte[16];

        // perform xor
        int maxLen = 0;
        if(dUUID.length>cNAME.length) maxLen = dUUID.length;
        else maxLen = cNAME.length;
        for(int c=0; c<maxLen; c++){
            key[c%16] = (byte) Math.abs(dUUID[c%dUUID.length] ^ cNAME[c%cNAME.length]);
        }
        // convert to characters with dashes
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<16; i++){
            sb.append((char) alpha[key[i]%alpha.length]);
            if((i+1)%4 == 0) sb.append("-");
        }
        sb.deleteCharAt(sb.length()-1); // remove last '-' character
        return sb.toString();
    }

    /**
     * Genanerate a count passengers trial serial number based on device uuid and company name
     */
    protected String generatePassengerCountTrialSerial(String companyName) {
        byte alpha[] = "DWTXCBIUEPBRGBIHDTDHGHFHIU5916324870".getBytes(); // 36 values
        byte dUUID[] = getUniqueDeviceId().getBytes();
        byte cNAME[] = companyName.getBytes();
        byte key[] = new byte[16];

        // perform xor
        int maxLen = 0;
        if(dUUID.length>cNAME.length) maxLen = dUUID.length;
        else maxLen = cNAME.length;
        for(int c=0; c<maxLen; c++){
            key[c%16] = (byte) Math.abs(dUUID[c%dUUID.length] ^ cNAME[c%cNAME.length]);
        }
        // convert to characters with dashes
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<16; i++){
            sb.append((char) alpha[key[i]%alpha.length]);
            if((i+1)%4 == 0) sb.append("-");
        }
        sb.deleteCharAt(sb.length()-1); // remove last '-' character
        return sb.toString();
    }

    /**
     *
     * Generate trial serial
     **/
    protected String generateTrialSerial(String companyName) {
        byte alpha[] = "SGT5DEFAWIPKLMNZ1QR68UVJXYC0234B7O9H".getBytes(); // 36 different values
        byte dUUID[] = getUniqueDeviceId().getBytes();
        byte cNAME[] = companyName.getBytes();
        byte key[] = new byte[16];

        // perform xor
        int maxLen = 256;                               // 256 fixed

        for(int c=0; c<maxLen; c++){
            key[c%16] += (byte) (dUUID[c%dUUID.length] ^ cNAME[c%cNAME.length]);
            cNAME[c%cNAME.length] = (byte) (alpha[c%alpha.length] ^ cNAME[c%cNAME.length]);
        }

        // convert to characters with dashes
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<16; i++){
            sb.append((char) alpha[Math.abs(key[i])%alpha.length]);
            if((i+1)%4 == 0) sb.append("-");
        }
        sb.deleteCharAt(sb.length()-1); // remove last '-' character
        return sb.toString();
    }

    /**
     * Genanerate a zone matrix serial number based on device uuid and company name
     */
    protected String generateZoneMatrixSerial(String companyName) {
        byte alpha[] = "PKLMNZGEAWI1QR68UVJX5YC02F34BS7O9HTD".getBytes(); // 36 different values
        byte dUUID[] = getUniqueDeviceId().getBytes();
        byte cNAME[] = companyName.getBytes();
        byte key[] = new byte[16];

        // perform xor
        int maxLen = 256;                               // 256 fixed

        for(int c=0; c<maxLen; c++){
            key[c%16] += (byte) (dUUID[c%dUUID.length] ^ cNAME[c%cNAME.length]);
            cNAME[c%cNAME.length] = (byte) (alpha[c%alpha.length] ^ cNAME[c%cNAME.length]);
        }

        // convert to characters with dashes
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<16; i++){
            sb.append((char) alpha[Math.abs(key[i])%alpha.length]);
            if((i+1)%4 == 0) sb.append("-");
        }
        sb.deleteCharAt(sb.length()-1); // remove last '-' character
        return sb.toString();
    }

    /**
     * Genanerate a zone matrix trial serial number based on device uuid and company name
     */
    protected String generateZoneMatrixTrialSerial(String companyName) {
        byte alpha[] = "1593574568520YFGCRNTHDIXBMKUJEITHIDTHGF".getBytes(); // 39 values
        byte dUUID[] = getUniqueDeviceId().getBytes();
        byte cNAME[] = companyName.getBytes();
        byte key[] = new byte[16];

        // perform xor
        int maxLen = 256;                               // 256 fixed

        for(int c=0; c<maxLen; c++){
            key[c%16] += (byte) (dUUID[c%dUUID.length] ^ cNAME[c%cNAME.length]);
            cNAME[c%cNAME.length] = (byte) (alpha[c%alpha.length] ^ cNAME[c%cNAME.length]);
        }

        // convert to characters with dashes
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<16; i++){
            sb.append((char) alpha[Math.abs(key[i])%alpha.length]);
            if((i+1)%4 == 0) sb.append("-");
        }
        sb.deleteCharAt(sb.length()-1); // remove last '-' character
        return sb.toString();
    }

    @SuppressLint("HardwareIds")
    public String getUniqueDeviceId () {
        String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (devId == null) {
            devId = "***DUMMY-DEVICE-ID***";
        }

        return devId;
    }
}
