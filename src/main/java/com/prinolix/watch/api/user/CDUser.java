package com.prinolix.watch.api.user;

import java.util.Calendar;

/**
 * Plain user profile. The constructors store a string only when it is non-null and non-empty, so
 * an empty argument leaves that field null.
 */
public class CDUser {
	
	/**
	 * The user's email address. 
	 */
	private String email = null;

	/**
	 * The user's first name.
	 */
	private String first = null;

	/**
	 * The user's last name.
	 */
	private String last = null;

	/**
	 * The user's date of birth. 
	 */
	private Calendar dob = null;

	/**
	 * The user's phone number. 
	 */
	private String phoneNumber = null;
	
	/**
	 * The user's gender. 
	 */
	private String gender = null;

	/**
	 * The user's height in centimeters. 
	 */
	private int heightInCentimeter = 0;

	/**
	 * The user's weight in grams. 
	 */
	private int weightInGrams = 0;
	
	/**
	 * The user's lifestyle (see CDLifestyle for enum possibilities)
	 */
	private CDLifestyle lifestyle = CDLifestyle.ACTIVE;
	
	/**
	 * The user's Lifestyle
	 */
	public enum CDLifestyle{
		SPORTY,
		/**
		 * ACTIVE is the value kept when a constructor without a lifestyle argument is used.
		 */
		ACTIVE,
		RELAXED
	}

	/**
	 * This constructor doesn't set dob.
	 * 
	 * @param email
	 * @param phoneNumber
	 * @param first
	 * @param last
	 */
	public CDUser(String email, String phoneNumber, String first, String last) {
		// An empty string is treated like null, so the field stays null rather than "".
		if (email != null && !email.equals("")) {
			this.email = email;
		}
		if (phoneNumber != null && !phoneNumber.equals("")) {
			this.phoneNumber = phoneNumber;
		}
		if (first != null && !first.equals("")) {
			this.first = first;
		}
		if (last != null && !last.equals("")) {
			this.last = last;
		}
	}

	/**
	 * This constructor sets dob and gender.
	 * 
	 * @param email
	 * @param phoneNumber
	 * @param first
	 * @param last
	 * @param dob
	 * @param gender
	 */
	public CDUser(String email, String phoneNumber, String first, String last,
			Calendar dob, String gender) {
		if (email != null && !email.equals("")) {
			this.email = email;
		}
		if (phoneNumber != null && !phoneNumber.equals("")) {
			this.phoneNumber = phoneNumber;
		}
		if (first != null && !first.equals("")) {
			this.first = first;
		}
		if (last != null && !last.equals("")) {
			this.last = last;
		}
		// dob has only a null check here. Any non-null Calendar is stored as given.
		if (dob != null) {
			this.dob = dob;
		}
		if (gender != null && !gender.equals("")) {
			this.gender = gender;
		}
	}

	/**
	 * This constructor also sets height, weight and lifestyle.
	 * 
	 * @param email
	 * @param phoneNumber
	 * @param first
	 * @param last
	 * @param dob
	 * @param gender
	 * @param heightInCentimeter
	 * @param weightInGrams
	 * @param lifestyle
	 */
	public CDUser(String email, String phoneNumber, String first, String last,
			Calendar dob, String gender, int heightInCentimeter,
			int weightInGrams, CDLifestyle lifestyle) {
		if (email != null && !email.equals("")) {
			this.email = email;
		}
		if (phoneNumber != null && !phoneNumber.equals("")) {
			this.phoneNumber = phoneNumber;
		}
		if (first != null && !first.equals("")) {
			this.first = first;
		}
		if (last != null && !last.equals("")) {
			this.last = last;
		}
		if (dob != null && !dob.equals("")) {
			this.dob = dob;
		}
		if (gender != null && !gender.equals("")) {
			this.gender = gender;
		}
		// Height, weight and lifestyle are stored unchecked. A null lifestyle replaces the ACTIVE
		// default with null.
		this.heightInCentimeter = heightInCentimeter;
		this.weightInGrams = weightInGrams;
		this.lifestyle = lifestyle;
	}

	/**
	 * Get the user's email address that is used to login.
	 * 
	 * @return
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Get the user's email address that is used to login.
	 * 
	 * @return
	 */
	public String getUserName() {
		// This returns the same field as getEmail. No separate user name is kept.
		return this.email;
	}

	/**
	 * Set the user's email address that is used to login.
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		// This overwrites the email field. Unlike the constructors, the setters do not filter
		// empty strings, so "" can be stored.
		this.email = userName;
	}

	/**
	 * Return user's first name.
	 * 
	 * @return
	 */
	public String getFirst() {
		return first;
	}

	/**
	 * Set user's first name.
	 * 
	 * @param first
	 */
	public void setFirst(String first) {
		this.first = first;
	}

	/**
	 * Return user's last name.
	 * 
	 * @return
	 */
	public String getLast() {
		return last;
	}

	/**
	 * Set user's last name.
	 * 
	 * @param last
	 */
	public void setLast(String last) {
		this.last = last;
	}

	/**
	 * Return user's date of birth.
	 * 
	 * @return
	 */
	public Calendar getDob() {
		return dob;
	}

	/**
	 * Set's the user's date of birth.
	 * 
	 * @param dob
	 */
	public void setDob(Calendar dob) {
		this.dob = dob;
	}

	/**
	 * Get the user's phone number.
	 * 
	 * @return
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Set the user's phone number.
	 * 
	 * @param phoneNumber
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Get the user's gender.
	 * 
	 * @return
	 */
	public String getGender() {
		return gender;
	}

	/**
	 * Set the user's gender.
	 * 
	 * @param gender
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Get the user's height in centimeter
	 * 
	 * @return height in cm
	 */
	public int getHeight() {
		return heightInCentimeter;
	}

	/**
	 * Set the user's height in centimeter.
	 * 
	 * @param heightInCentimeter
	 */
	public void setLength(int heightInCentimeter) {
		// setLength writes the same field that getHeight reads.
		this.heightInCentimeter = heightInCentimeter;
	}

	/**
	 * Get the user's weight in grams
	 * 
	 * @return weight in grams
	 */
	public int getWeight() {
		return weightInGrams;
	}

	/**
	 * Set the user's weight in grams.
	 * 
	 * @param weightInGrams
	 */
	public void setWeigth(int weightInGrams) {
		// The value is in grams, e.g. 72.5 kg is passed as 72500.
		this.weightInGrams = weightInGrams;
	}

	/**
	 * Get the user's lifestyle
	 * 
	 * @return
	 */
	public CDLifestyle getLifestyle() {
		return lifestyle;
	}

	/**
	 * Set the user's lifestyle.
	 * 
	 * @param lifestyle
	 */
	public void setLifestyle(CDLifestyle lifestyle) {
		this.lifestyle = lifestyle;
	}

	@Override
	public String toString() {
		// The output includes email and phone number.
		return "CDUser [email=" + email + ", phoneNumber=" + phoneNumber
				+ ", first=" + first
				+ ", last=" + last + ", dob=" + dob + ", gender="
				+ gender + ", heightInCentimeter=" + heightInCentimeter
				+ ", weightInGrams=" + weightInGrams + ", lifestyle="
				+ lifestyle + "]";
	}



}
