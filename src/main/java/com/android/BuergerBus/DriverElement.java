/*
 * Holds one driver's name, first name, sex code and scrypt-hashed PIN, and renders them as one
 * semicolon-separated line in the column order of the index constants.
 */
package com.android.BuergerBus;

import com.android.BuergerBus.dbAdapter.DataElement;
import com.lambdaworks.crypto.SCryptUtil;

public class DriverElement implements DataElement{
	
	private String name;
	private String firstname;
	private String pin;
	private int sex;

	public static final int NAME_INDEX = 0;
	public static final int FIRSTNAME_INDEX = 1;
	public static final int SEX_INDEX = 2;
	public static final int PIN_INDEX = 3;
	public static final int ELEMENT_COUNT = 4;
	
	public DriverElement(String name, String firstname, String sex, String pin){
		this.name = escapeInput(name);
		this.firstname = escapeInput(firstname);
		this.sex = determineSex(sex);
		setPin(pin);
	}
	
	public DriverElement(String name, String firstname, int sex, String pin){
		this.name = escapeInput(name);
		this.firstname = escapeInput(firstname);
		this.sex = sex;
		setPin(pin);
	}

	private int determineSex(String sex_string) {
		// Case-insensitive: "frau" gives 0, any other text gives 1.
		return (sex_string.toLowerCase().equals("frau")) ? 0 : 1; 
	}
	
	public String getWriteString(){
		return name + ";" + firstname + ";" + sex + ";" + pin + "\n";              
	}

	private String escapeInput(String input){
		// Removes line breaks and semicolons so a field can neither split a record nor add a
		// column.
		return input.replace("\n", "").replace("\r", "").replace(";", "");
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public String getPin() {
		return pin;
	}
	
	/**
	 * An empty PIN becomes "0000" before hashing. Values already starting with the scrypt prefix
	 * "$s0$" are stored unchanged, so a hash read back is not hashed again; anything else is
	 * hashed with N=1024, r=1, p=1.
	 */
	public void setPin(String pin) {
		if (pin.equals("")){
		    pin = "0000";
		}
		if(!pin.startsWith("$s0$")){
			pin = SCryptUtil.scrypt(pin, 1024, 1, 1);
		}
		this.pin = pin;
	}

}
