/*
 * Holds one driver record with last name, first name, sex as 0 or 1, and a scrypt-hashed PIN, and
 * serialises it as a four-field semicolon line in index order. Both constructors strip line breaks
 * and semicolons from the names and send the PIN through setPin, so the stored PIN is always a
 * hash.
 */
package com.android.BuergerBus.fileOperations.elements;

import com.android.BuergerBus.db.DataElement;
import com.lambdaworks.crypto.SCryptUtil;

public class DriverElement implements DataElement {
	
	/** Anzahl an Elementen */
	public static final int ELEMENT_COUNT = 4;
	
	/** Index des Nachnamens */
	public static final int NAME_INDEX = 0;
	
	/** Index des Vornamens */
	public static final int FIRSTNAME_INDEX = 1;
	
	/** Index des Geschlechts */
	public static final int SEX_INDEX = 2;
	
	/** Index der Pin */
	public static final int PIN_INDEX = 3;
	
	
	private String name;
	private String firstname;
	private int sex;
	private String pin;
	
	
	public DriverElement(String name, String firstname, int sex, String encodedPin) {
		this.name = escapeInput(name);
		this.firstname = escapeInput(firstname);
		this.sex = sex;
		
		setPin(encodedPin);
	}

	public DriverElement(String name, String firstname, String sex, String encodedPin) {
		this.name = escapeInput(name);
		this.firstname = escapeInput(firstname);
		this.sex = determineSex(sex);
		
		setPin(encodedPin);
	}
	
	/**
	 * Returns 0 for "frau" in any case or for "0", and 1 for anything else, so "Herr", "1" or ""
	 * all become 1.
	 */
	private int determineSex(String sexStr) {
		if(sexStr.toLowerCase().equals("frau") || sexStr.equals("0")) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public String getWriteString() {
		return name + ";" + firstname + ";" + sex + ";" + pin + "\n";
	}
	
	private String escapeInput(String str) {
		return str.replace("\n", "").replace("\r", "").replace(";", "");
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
	 * An empty PIN becomes "0000" before hashing. A value already starting with "$s0$" (the
	 * SCryptUtil output format) is kept as is, so a hash read back from file is not hashed twice.
	 */
	public void setPin(String newPin) {
		if(newPin.equals(""))
			newPin = "0000";
		
		// Bereits gehashte Pins unverändert übernehmen
		if(!newPin.startsWith("$s0$")) {
			newPin = SCryptUtil.scrypt(newPin, 1024, 1, 1);
		}
		
		pin = newPin;
	}
	
}
