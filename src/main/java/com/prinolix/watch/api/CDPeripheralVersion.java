package com.prinolix.watch.api;

/**
 * The CDPeripheralVersion class is a container that shows information about the hardware and firmware of a connected peripheral.
 */
public class CDPeripheralVersion {
	// -------------------------------------------------------------------------------------------------------------
	//  |	Member Variables					|
	// -------------------------------------------------------------------------------------------------------------
	private String manufacturer;
	private String SWRevision;
	private String FWRevision;
	private String HWRevision;
	private String PNPID;
	/**
	 * The numeric parts are set only by setSWRevision and setHWRevision. They stay 0 after the
	 * empty constructor and when a revision string cannot be split.
	 */
	private int SWRevisionMajor;
	private int SWRevisionMinor;
	private int SWRevisionSubminor;
	private int HWRevisionMajor;
	private int HWRevisionMinor;
	private int HWRevisionSubminor;
	
    // -------------------------------------------------------------------------------------------------------------
	//  |	Constructors						|
	// -------------------------------------------------------------------------------------------------------------
	
	/**
	 * Creates a new, empty CDPeripheralVersion object.
	 * 
	 */
	public CDPeripheralVersion() {
	}
	
	/**
	 * Instantiates a new peripheral version object with information grabbed directly from the peripheral.
	 * 
	 * @param manufacturer Manufacturer of the peripheral.
	 * @param SWRevision Software Revision version number on the peripheral.
	 * @param FWRevision Firmware Revision version number on the peripheral.
	 * @param HWRevision Hardware Revision version number on the peripheral.
	 * @param PNPID Plug and Play ID that is unique to each version.
	 */
	public CDPeripheralVersion(String manufacturer, String SWRevision, String FWRevision, String HWRevision, String PNPID) {
		this.manufacturer = manufacturer;
		// The setters are used so that the numeric parts are filled in. SWRevision and HWRevision
		// must therefore be non-null.
		setSWRevision(SWRevision);
		this.FWRevision = FWRevision;
		setHWRevision(HWRevision);
		this.PNPID = PNPID;
	}

    /**
     * Returns the manufacturer of the connected peripheral.
     * 
     * @return Manufacturer name.
     */
	public String getManufacturer() {
		return manufacturer;
	}

    /**
     * Sets the manufacturer of the peripheral.
     * 
     * @param manufacturer Manufacturer name.
     */
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

    /**
     * Returns the SW Revision of the connected peripheral.
     * 
     * @return SW Revision version number of the peripheral.
     */
	public String getSWRevision() {
		return SWRevision;
	}
	
    /**
     * Returns the SW Revision Major version of the connected peripheral.
     * 
     * @return SW Revision Major version number of the peripheral.
     */
	public int getSWRevisionMajor() {
		return SWRevisionMajor;
	}
	
    /**
     * Returns the SW Revision Minor version of the connected peripheral.
     * 
     * @return SW Revision Minor version number of the peripheral.
     */
	public int getSWRevisionMinor() {
		return SWRevisionMinor;
	}
	
    /**
     * Returns the SW Revision Subminor version of the connected peripheral.
     * 
     * @return SW Revision Subminor version number of the peripheral.
     */
	public int getSWRevisionSubminor() {
		return SWRevisionSubminor;
	}

    /**
     * Sets the SW Revision of the peripheral.
     * 
     * @param SWRevision SW Revision version number.
     */
	public void setSWRevision(String SWRevision) {
		// The string is stored before the length check, so a null argument throws
		// NullPointerException only after the field has been set.
		this.SWRevision = SWRevision;
		// - Expected string format is 00.00.0000 where the numbers represent Major Version, Minor Version, Subminor Version
		if (SWRevision.length() == 10) {
			// Only the length is checked; the separators at indexes 2 and 5 are not. "01.02.0003"
			// gives 1, 2 and 3. A non-numeric part throws NumberFormatException.
			SWRevisionMajor = Integer.parseInt(SWRevision.substring(0, 2));
			SWRevisionMinor = Integer.parseInt(SWRevision.substring(3, 5));
			SWRevisionSubminor = Integer.parseInt(SWRevision.substring(6));
		} else {
			// Any other length gives 0.0.0, which cannot be told apart from a real revision
			// 00.00.0000.
			SWRevisionMajor = 0;
			SWRevisionMinor = 0;
			SWRevisionSubminor = 0;
		}
	}

    /**
     * Returns the FW Revision of the connected peripheral.
     * 
     * @return FW Revision version number of the peripheral.
     */
	public String getFWRevision() {
		return FWRevision;
	}

    /**
     * Sets the FW Revision of the peripheral.
     * 
     * @param FWRevision FW Revision version number.
     */
	public void setFWRevision(String FWRevision) {
		this.FWRevision = FWRevision;
	}

    /**
     * Returns the HW Revision of the connected peripheral.
     * 
     * @return HW Revision version number of the peripheral.
     */
	public String getHWRevision() {
		return HWRevision;
	}
	
    /**
     * Returns the HW Revision Major version of the connected peripheral.
     * 
     * @return HW Revision Major version number of the peripheral.
     */
	public int getHWRevisionMajor() {
		return HWRevisionMajor;
	}
	
    /**
     * Returns the HW Revision Minor version of the connected peripheral.
     * 
     * @return HW Revision Minor version number of the peripheral.
     */
	public int getHWRevisionMinor() {
		return HWRevisionMinor;
	}

    /**
     * Returns the HW Revision Subminor version of the connected peripheral.
     * 
     * @return HW Revision Subminor version number of the peripheral.
     */
	public int getHWRevisionSubminor() {
		return HWRevisionSubminor;
	}
	
    /**
     * Sets the HW Revision of the peripheral.
     * 
     * @param HWRevision HW Revision version number.
     */
	public void setHWRevision(String HWRevision) {
		this.HWRevision = HWRevision;
		// - Expected string format is 00.00.0000 where the numbers represent Major Version, Minor Version, Subminor Version
		if (HWRevision.length() == 10) {
			// The parsing matches SW revisions: "03.10.0042" gives 3, 10 and 42. Bad digits throw
			// NumberFormatException.
			HWRevisionMajor = Integer.parseInt(HWRevision.substring(0, 2));
			HWRevisionMinor = Integer.parseInt(HWRevision.substring(3, 5));
			HWRevisionSubminor = Integer.parseInt(HWRevision.substring(6));
		} else {
			HWRevisionMajor = 0;
			HWRevisionMinor = 0;
			HWRevisionSubminor = 0;
		}
	}

    /**
     * Returns the Plug and Play ID of the connected peripheral.
     * 
     * @return Plug and Play ID of the peripheral.
     */
	public String getPNPID() {
		return PNPID;
	}

    /**
     * Sets the Plug and Play ID of the peripheral.
     * 
     * @param PNPID Plug and Play ID.
     */
	public void setPNPID(String PNPID) {
		this.PNPID = PNPID;
	}

	@Override
	public String toString() {
		// The manufacturer and the parsed numeric parts are left out of the output.
		return "CDPeripheralVersion [SW=" + SWRevision + ", FW=" + FWRevision + ", HW=" + HWRevision + ", PNP ID=" + PNPID + "]";
	}
	
}
