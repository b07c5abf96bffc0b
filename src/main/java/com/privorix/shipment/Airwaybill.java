/*
 * Holds one shipment's airbill data (shipper, recipient, route, pieces, weight, service codes,
 * insurance and a list of packages) and moves it between three formats: fixed-position CSV lines,
 * a JDOM ShipmentInfo element, and a USPS XML fragment. Weight is kept as the text given, together
 * with a unit symbol set through setWeightUnit, and the conversion methods parse that text again
 * on each call. Insurance goes through setInsurance, which enforces MAX_INSURANCE unless
 * setInsuranceOverride was called first, so a value above the cap needs the override granted
 * before loading. getShipper and getRecipient create empty objects on first access, so the
 * serializers can call them on a freshly built bill.
 */
package com.privorix.shipment;

import com.privorix.courier.Customer;
import com.privorix.courier.delivery.entity.IBCCustomer;
import com.privorix.development.utilities.PersistantObject;
import com.privorix.development.utilities.numeric.NumericUtility;
import com.privorix.development.utilities.text.TextUtilities;

import java.util.Locale;
import java.util.Vector;

import org.jdom.Element;

public class Airwaybill extends DBObject implements PersistantObject {

    /**
     * Here is where we declare all the data fields that will hold the appropiate
     * values.
     */
    public IBCCustomer shipper;
    public Customer recipient;
    public String origin;
    public String destination;
    public String airBillNumber;
    public String inboundTrackingNumber;
    public int pieces;
    public String weight;
    /**
     * Stored exactly as given; nothing in this class computes it from weight or symbol.
     */
    private String convertedWeight;
    public String definition, description;
    /**
     * The string "-1" marks "no declared value". toCSVString writes an empty field for it, and
     * toXML writes an empty value element.
     */
    public String declaredValue = "-1";
    public String currency_code;
    public String serviceOption;
    public String billableService;
    public String thirdPartyAccount;
    public String specialServices;
    public String otherSpecialService;
    public String paymentOption;
    /**
     * symbol holds one of POUNDS_FLAG, KGS_FLAG or GRAMS_FLAG when it is set through
     * setWeightUnit, but setWeightSymbol stores any string.
     */
    public String packaging, symbol;
    /**
     * Changed only through setInsurance, which also turns purchasingInsurance on when it accepts
     * the value.
     */
    public double insurance;
    /**
     * Upper limit checked by setInsurance. The comparison is strict, so exactly 2500 is accepted
     * without an override.
     */
    public static final double MAX_INSURANCE = 2500d;    
    /**
     * When true, setInsurance skips the MAX_INSURANCE check. It can only be changed through
     * setInsuranceOverride.
     */
    private boolean insuranceOverride = false;
    private boolean pickup = false;
    private boolean purchasingInsurance = false;
    /**
     * Starts true for every new instance. Only the protected setNew changes it.
     */
    private boolean newFlag = true;
    public String vendor;
    public static final String POUNDS_FLAG = "lbs";
    public static final String KGS_FLAG = "kgs";
    public static final String GRAMS_FLAG = "gms";
    /**
     * Multiplied in convertWeightToPounds to turn a kilogram figure into pounds, and divided in
     * convertWeightToKgs for the reverse.
     */
    private static final double WEIGHT_CONVERTER = 2.2046226d; 
    
    //refers to package holder vector of packages
    public Vector<IBCPackage> packageHolder = new Vector<IBCPackage>();
    /**
     * Stays null until setLocale is called or getLocale fills in a default.
     */
    private Locale myLocale;
    /**
     * getConversionRate treats zero, which is the field's default, as unset and replaces it with
     * 1.
     */
    private double conversionRate;
    /**
     * Exposed only through getOutlying as "X" or null, not as a boolean.
     */
    private boolean outlying;
    
    public Airwaybill() {
       
    }
    
    /**
     * Calls the no-argument constructor first, then records the vendor and passes db to the
     * inherited setDatabaseName.
     */
    public Airwaybill(String vendor, String db) {
      this();  
      this.vendor  = vendor;
      this.setDatabaseName(db);
    }
    /**
     * This method sets the shipper information into the
     * Airway bill.
     */
    public void setShipper(IBCCustomer shipper) {
        this.shipper = shipper;
    }

    public IBCCustomer getShipper() {
        // Created lazily, so callers such as toCSVString always get an object back. The empty
        // IBCCustomer is kept, so later calls return the same instance.
        if (shipper == null) {
            shipper = new IBCCustomer();
        }
        return shipper;
    }

    public void setRecipient(Customer recipient) {
        this.recipient = recipient;
    }

    public Customer getRecipient() {
        // Same lazy creation as getShipper: a missing recipient is replaced by an empty Customer
        // that is stored for later calls.
        if (recipient == null) {
            recipient = new Customer();
        }
        return recipient;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }
    
    public void setOutlying(boolean outlying) {
        this.outlying = outlying;
    }
    public Object getOutlying() {
        // Returns the marker "X" when outlying and null otherwise, so a caller that writes the
        // value gets either a flag or nothing.
        return (outlying) ? "X": null;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getOrigin() {
        return origin;
    }

    public void setAirBillNumber(String airBillNumber) {
        this.airBillNumber = airBillNumber;
    }

    public String getAirBillNumber() {
        return airBillNumber;
    }
    
    public String getInboundTrackingNumber() {
        return inboundTrackingNumber;
    }

    public void setInboundTrackingNumber(String inboundTrackingNumber) {
        this.inboundTrackingNumber = inboundTrackingNumber;
    }

    public void setPieces(int pieces) {
        this.pieces = pieces;
    }

    public int getPieces() {
        return pieces;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeight() {
        return weight;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDeclaredValue(String declaredValue) {
        this.declaredValue = declaredValue;
    }

    public String getDeclaredValue() {
        return declaredValue;
    }

    public String getCurrencyCode() {
        return currency_code;
    }

    public void setCurrencyCode(String currency_code) {
        this.currency_code = currency_code;
    }

    public void loadData() throws Exception {

    }

    public void saveData() throws Exception {
    }

    public void destroyData() throws Exception {
    }

    public boolean isNew() {
        // True until a subclass or package-level code calls setNew(false). Nothing in this class
        // clears it.
        return newFlag;
    }
    protected void setNew(boolean newFlag) {
        this.newFlag = newFlag;
    }

    public void setBillableService(String billableService) {
        this.billableService = billableService;
    }

    public String getBillableService() {
        return billableService;
    }

    public void setServiceOption(String serviceOption) {
        this.serviceOption = serviceOption;
    }

    public String getServiceOption() {
        return serviceOption;
    }

    /**
     * @param specialServices
     *            The specialServices to set.
     */
    public void setSpecialServices(String specialServices) {
        this.specialServices = specialServices;
    }

    public String getSpecialServices() {
        return specialServices;
    }

    /**
     * @param paymentOption
     *            The paymentOption to set.
     */
    public void setPaymentOption(String paymentOption) {
        this.paymentOption = paymentOption;
    }

    public String getPaymentOption() {
        return paymentOption;
    }

    /**
     * @param packaging
     *            The packaging to set.
     */
    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public String getPackaging() {
        return packaging;
    }
    
    public void setPurchasingInsurance(boolean purchasingInsurance) {
    	this.purchasingInsurance = purchasingInsurance;
    }
    
    public boolean getPurchasingInsurance() {
    	return purchasingInsurance;
    }

    public boolean hasInsurance() {
        return purchasingInsurance;
    }

    public boolean setInsurance(double insurance) {
        // Rejects the value and returns false when it is above 2500 and no override is set. In
        // that case both insurance and purchasingInsurance stay as they were. For example, 3000 is
        // refused unless override is true, while 2500 is accepted.
        if ((insurance > MAX_INSURANCE) && (!getInsuranceOverride())) {
            return false;
        }
        setPurchasingInsurance(true);
        this.insurance = insurance;
        return true;
    }

    public double getInsurance() {
        return insurance;
    }

    public void setPickup(boolean pickup) {
        this.pickup = pickup;
    }

    public boolean getPickup() {
        return pickup;
    }

    public void setWeightSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getWeightSymbol() {
        // The singular unit is chosen only when the weight text is exactly "1". So "1.0" or " 1"
        // still return the stored plural symbol, and any symbol other than lbs or kgs gives "gm".
        if (getWeight().equals("1")) {
            if (symbol.equals(POUNDS_FLAG))
                return "lb";
        	else if(symbol.equals(KGS_FLAG)) {
        		return "kg";
        	}
        	else 
        		return "gm";
        }
        return symbol;
    }

	public char getWeightUnit() {
		// Any symbol other than lbs or kgs, including a custom string from setWeightSymbol, maps
		// to 'G'. This letter is what toCSVString and toXML write as the weight unit.
		if (symbol.equals(POUNDS_FLAG))
			return 'P';
		else if (symbol.equals(KGS_FLAG))
			return 'K';
		else
			return 'G';
	}

	public void setWeightUnit(char unit) {
		// Matching is case-sensitive: 'P' gives pounds, 'K' gives kilograms, and every other
		// character, including 'p' or 'k', falls through to grams.
		if (unit == 'P'){ 
			setWeightSymbol(POUNDS_FLAG);
		}
		else if(unit == 'K') {
			setWeightSymbol(KGS_FLAG);
		}
		else {
			setWeightSymbol(GRAMS_FLAG);
		}
	}

    public String getWeightDescription() {
        return symbol;
    }

    public String getPackagingDescription(String descriptionLetter) {
        // Unknown or unlisted letters leave the result as a single space rather than an empty
        // string, so callers always get printable text.
        String desc = " ";

        if (descriptionLetter.equals("L")) {
            desc = "IBC Letter";
        } else if (descriptionLetter.equals("P")) {
            desc = "IBC Pak";
        } else if (descriptionLetter.equals("B")) {
            desc = "IBC Box";
        } else if (descriptionLetter.equals("T")) {
            desc = "IBC Tube";
        } else if (descriptionLetter.equals("C")) {
            desc = "IBC Crate";
        } else if (descriptionLetter.equals("M")) {
            desc = "IBC Metal Film Can";
        } else if (descriptionLetter.equals("O")) {
            desc = "Other";
        }
        return desc;
    }

    public String getPaymentDescription(String descriptionLetter) {
        // Maps the single-letter payment codes to labels; any other code returns a single space.
        String desc = " ";

        if (descriptionLetter.equals("F")) {
            desc = "Free Domicile";
        } else if (descriptionLetter.equals("P")) {
            desc = "Bill Shipper";
        } else if (descriptionLetter.equals("T")) {
            desc = "Bill 3rd Party #";
        } else if (descriptionLetter.equals("C")) {
            desc = "Bill Recipient";
        }
        return desc;
    }

    public String getServiceOptionDescription(String descriptionLetter) {
        // Service codes are two letters and matched exactly. An unmatched code, including
        // lowercase, returns a single space.
        String desc = " ";

        if (descriptionLetter.equals("ST")) {
        	desc = "Standard Courier";
        } else if (descriptionLetter.equals("P1")) {
        	desc = "Priority 1";
        } else if (descriptionLetter.equals("GD")) {
        	desc = "Ground Service";
        } else if (descriptionLetter.equals("MH")) {
        	desc = "Mail Plus";
        } else if (descriptionLetter.equals("DS")) {
            desc = "Deferred Courier";
        }
        else if(descriptionLetter.equals("XF")) {
        	desc = "Express Freight";
        }
        return desc;
    }

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public String getVendor() {
		return vendor;
	}
	//Convenience method for weight converting;
	public double convertWeightToPounds(){
		// Parses the weight text on each call and multiplies it by WEIGHT_CONVERTER, whatever the
		// current unit; picking the right conversion is left to the caller. Non-numeric weight
		// text makes Double.parseDouble throw NumberFormatException.
		return Double.parseDouble(getWeight()) * WEIGHT_CONVERTER;
	}
	public double convertWeightToKgs() {
		// Divides the parsed weight by WEIGHT_CONVERTER, which treats the stored figure as pounds.
		// For example, weight "22.046226" gives 10.0.
		return Double.parseDouble(getWeight()) / WEIGHT_CONVERTER;
	}
	/**
	 * Any unit other than pounds is first converted through convertWeightToPounds, grams after
	 * division by 1000. For example, 2 kg gives 4.4092452 lb and then 70.5479232 oz, 1000 g gives
	 * 35.2739616 oz, while 3 lb gives 48.0 oz directly.
	 */
	public double convertWeightToOunces() {
		// The gram test must come first, because 'G' is also "not pounds" and would otherwise be
		// scaled as kilograms without the division by 1000.
		if (getWeightUnit() == 'G')
			return convertWeightToPounds() / 1000d * 16d;
		if (getWeightUnit() != 'P')
			return convertWeightToPounds() * 16d;
		else
			return Double.parseDouble(getWeight()) * 16d;
	}
	public String getConvertedWeight() {
		return convertedWeight;
	}
	public void setConvertedWeight(String convertedWeight) {
		this.convertedWeight = convertedWeight;
	}
	
	
	
	public void setThirdPartyAccount(String thirdPartyAccount) {
		this.thirdPartyAccount = thirdPartyAccount;
	}
	public String getThirdPartyAccount() {
		return thirdPartyAccount;
	}
	
	public void addPackage(IBCPackage newPackage) {
		packageHolder.addElement(newPackage);
	}
	public int getPackageCount() {
		return packageHolder.size();
	}
	public IBCPackage getFirstPackage(){
		// Vector.elementAt(0) throws on an empty holder. The catch then returns a new IBCPackage
		// that is not added to packageHolder, so changes made to it are lost unless a package is
		// added first.
		IBCPackage temp;
		
		try {
	         temp = packageHolder.elementAt(0);
		} catch(Exception e) { temp = new IBCPackage(); }
		
		return temp;
	}
	/**
	 * Method used to return a package object at the specified index value.
	 * @param index The Index positive integer value of the package index.
	 * @return IBCPackage Object
	 */
	public IBCPackage getPackageAt(int index) {
		// Unlike getFirstPackage, an index outside 0 to getPackageCount()-1 is not caught and
		// surfaces as ArrayIndexOutOfBoundsException.
		return packageHolder.elementAt(index);
	}
	
	public void setOtherSpecialService(String otherSpecialService) {
		this.otherSpecialService = otherSpecialService;
	}
	public String getOtherSpecialService() {
		return otherSpecialService;
	}
	/**
	 * Used to set whether or not we can override the installed Insurance limits
	 * @param insOR boolean value of whether or not we can surplus the insurance limit
	 * @param username The username for security protection, if null, throws an exception
	 * @throws Exception Thrown if the username is null
	 */
	
	public void setInsuranceOverride(boolean insOR, String username) throws Exception {
		// Only a null username is rejected; any non-null string, including an empty one, lets the
		// flag be set to insOR.
		if (username == null) throw new Exception("Username: " + username + " Not Allowed to override Insurance Limit");
		insuranceOverride = insOR;
	}
	public boolean getInsuranceOverride() {
		return insuranceOverride;
	}
	public Locale getLocale() {
		// Defaults to English/US on first call and keeps that instance. Note that toXML writes a
		// fixed "US" locale element and does not read this value.
		if (myLocale == null)
			myLocale = new Locale("en", "US");
		return myLocale;
	}
	public void setLocale(Locale myLocale) {
		this.myLocale = myLocale;
	}
	public void setConversionRate(double conversionRate) {
		this.conversionRate = conversionRate;
	}
	public double getConversionRate() {
		// Zero is taken to mean "never set", and 1 is stored so later calls see it too. A
		// deliberately set rate of 0 therefore cannot be kept.
		if (conversionRate == 0)
			conversionRate = 1d;
		return conversionRate;
	}
	
	
	
	
	
	/*****************************************************************************/
	/** * The following methods are designed to take all the data from the bill ***/
	/**** and output them into some string format, XML, CSV, etc. *****************/
	/*****************************************************************************/

    public String toCSVString() {
        // Builds one CSV line in a fixed column order with course code 5. Fields 0 to 20 are the
        // shipment data that loadCSVString reads back by position, and they are followed by the
        // shipper account, two blank columns, the shipper block and the recipient block.
        StringBuffer buff = new StringBuffer();

        // start the line with the course code
        buff.append("5,,");
        
        // put the airbill number
        buff.append(getAirBillNumber() + ",");
        
        // put the shipper reference
        if (getShipper().getShipperReferenceNumber().equals("0")) {
            // A reference of "0" is treated as "no reference" and written as an empty column, so
            // the column count stays the same.
            buff.append(",");            
        } else {
            buff.append(TextUtilities.encloseCSVString(getShipper().getShipperReferenceNumber())+",");
        }
        
        // put the shipper second reference
        if (getShipper().getSecondShipperReferenceNumber().equals("0")) {
            buff.append(",");
        } else {
            buff.append(
                TextUtilities.encloseCSVString(
                    getShipper().getSecondShipperReferenceNumber())+",");
        }      
        
        // put the blank field
        buff.append(",");
              
        // put the origin and destination fields
        buff.append(TextUtilities.encloseCSVString(getOrigin()) + ",");
        buff.append(TextUtilities.encloseCSVString(getDestination()) + ",");
        
        // now for three unused fields, just add commas
        buff.append(",,,");
        
        // Pieces, weight, unit letter and definition are written unquoted, so they are expected to
        // hold no commas.
        buff.append(getPieces() + ",");
        buff.append(getWeight() + ",");
        // Writes the single letter P, K or G from getWeightUnit, which setWeightUnit reads back
        // when the line is loaded.
        buff.append(getWeightUnit() + ",");
        buff.append(getDefinition() + ",");
        // The "-1" sentinel becomes an empty column; any other value goes through
        // NumericUtility.removeDecimalNumbers before it is written.
        if (getDeclaredValue().equals("-1")) {
            buff.append(",");
        } else {
            buff.append(NumericUtility.removeDecimalNumbers(getDeclaredValue()) + ",");
        }
        // Written as the double's text even when no insurance is purchased, so an uninsured bill
        // shows 0.0 here.
        buff.append(getInsurance() + ",");
        buff.append(TextUtilities.encloseCSVString(getDescription()) + ",");
        buff.append(getPaymentOption() + ",");
        buff.append(getPackaging() + ",");
        buff.append(getServiceOption() + ",");
        // add a blank space for the third party account
        buff.append(",");
        // add a blank space for the additional charges flag
        buff.append(",");
        buff.append(getShipper().getShipperAccountNumber() + ",");
        // The two leading commas leave blank columns before the shipper block, whose flags are
        // passed to Customer.toCSVString as false, true; the recipient below uses true, false.
        buff.append(",," + getShipper().toCSVString(false, true) + ",");
        buff.append(getRecipient().toCSVString(true, false));
        return buff.toString();
    }
    
    /**
     * This method processes the bill and outputs its pertinent information
     * in a CSV bill format. It is very similar to toCSVString, but differs
     * enough to need its own method.
     * @return String The CSV string of the airbill object.
     */
    public String toCSVString(int start) {
        // The layout follows toCSVString() with three differences: the caller chooses the leading
        // course code; an extra blank billable column is added when start is 9; and a blank
        // pre-payment column sits before payment. For start 9 the description is followed by two
        // empty columns before the payment code.
        StringBuilder buff = new StringBuilder();

        // START Shipment Request Information ///////////

        // start the line with the course code
        buff.append(start);
        // Two commas close the course-code column and leave the second column empty, matching the
        // "5,," prefix of the other variant.
        buff.append(",,");
        // put the airbill number
        buff.append(getAirBillNumber() + ",");
        
        // put the shipper reference
        if (getShipper().getShipperReferenceNumber().equals("0")) {
            buff.append(",");            
        } else {
            buff.append(TextUtilities.encloseCSVString(getShipper().getShipperReferenceNumber())+",");
        }
        
        // put the shipper second reference
        if (getShipper().getSecondShipperReferenceNumber().equals("0")) {
            buff.append(",");
        } else {
            buff.append(
                TextUtilities.encloseCSVString(
                    getShipper().getSecondShipperReferenceNumber())+",");
        }      
        
        // put the blank field
        buff.append(",");
              
        // put the origin and destination fields
        buff.append(TextUtilities.encloseCSVString(getOrigin()) + ",");
        buff.append(TextUtilities.encloseCSVString(getDestination()) + ",");
        
        // now for three unused fields, just add commas
        buff.append(",,,");
        
        buff.append(getPieces() + ",");
        buff.append(getWeight() + ",");
        buff.append(getWeightUnit() + ",");
        buff.append(getDefinition() + ",");
        if (getDeclaredValue().equals("-1")) {
            buff.append(",");
        } else {
            buff.append(NumericUtility.removeDecimalNumbers(getDeclaredValue()) + ",");
        }
        buff.append(getInsurance() + ",");
        buff.append(TextUtilities.encloseCSVString(getDescription()) + ",");

        // Only course code 9 gets the billable column. Every other start value produces a line
        // that is one column shorter from this point on.
        if (start == 9) {
            // add a blank space for the billable field
            buff.append(",");
        }
        
        // add a blank space for the pre-payment field
        buff.append(",");
        buff.append(getPaymentOption() + ",");
        buff.append(getPackaging() + ",");
        buff.append(getServiceOption() + ",");
        // add a blank space for the third party account
        buff.append(",");
        // add a blank space for the additional charges flag
        buff.append(",");
        buff.append(getShipper().getShipperAccountNumber() + ",");
        
        // END Shipment Request Information ////////////
        // START Shipper Information ////////////

        // put two blank spaces for contact name and third party flag
        buff.append(",,");

        // The shipper and recipient use the int overloads of toCSVString (0 and 1), not the
        // boolean pair used by the no-argument variant.
        buff.append(getShipper().toCSVString(0) + ",");
        
        // END Shipper Information ///////////////////
        // START Recipient Information ///////////////
        
        buff.append(getRecipient().toCSVString(1));
        // This variant ends the line with a trailing comma after the recipient block, which
        // toCSVString() does not add.
        buff.append(",");   
        
        // END Recipient Information /////////////////
        
        return buff.toString();
    }

    /**
     * This method loads up the Airbill information from the
     * data imported from a CSV input file, explicitly taking the
     * fields we want by position.
     * The shipper and recipient Customer objects are also loaded
     * when fullFormat is set.
     * @param toLoad String The input String to be parsed.
     * @param fullFormat boolean Used to turn on and off the strict format mode.
     * @throws Exception Thrown when the input cannot be parsed.
     */
    public void loadCSVString(String toLoad, boolean fullFormat) throws Exception {                            
        // Column counts passed to TextUtilities.getIndexOf to find where the shipment section ends
        // and, in full format, where the shipper section ends inside the remainder.
        int shipment_break = 23;
        int shipper_break = 12;
        
        /*=== Load SEMI Format ===*/
        int index1 = TextUtilities.getIndexOf(",", shipment_break, toLoad, true);
        // Only the text before the comma found for shipment_break is split into items, so the
        // shipper and recipient columns never reach the index walk below.
        String ship_data = toLoad.substring(0,index1);
        Vector<String> items = TextUtilities.breakCSVString(ship_data);
        
        // Indices follow the column order written by toCSVString(): 2 is the airbill, 3 and 4 are
        // the references, 5 is blank, 6 is origin, 7 is destination, 8 to 10 are unused, 11 is
        // pieces, 12 weight, 13 unit, 14 definition, 15 declared value, 16 insurance, 17
        // description, 18 payment, 19 packaging and 20 service.
        int i = 2;
        setAirBillNumber(items.get(i)); i++;
        String refNum = items.get(i); 
        // The trailing i++ on each of these if lines sits outside the if, so the index advances
        // even when the value is null, and every column keeps its position.
        if (refNum != null) 
            getShipper().setShipperReferenceNumber(TextUtilities.releaseQuotes(refNum)); i++;
        
        refNum = items.get(i);
        if (refNum != null)
            getShipper().setSecondShipperReferenceNumber(TextUtilities.releaseQuotes(refNum)); i++;
        i++; // Accounting for blank space
        
        String _origin = items.get(i);
        if (_origin != null)
            setOrigin(TextUtilities.releaseQuotes(_origin)); i++;
        
        String dest = items.get(i);
        if (dest != null)
            setDestination(TextUtilities.releaseQuotes(dest));
        // Skips the three unused columns, 8 to 10; the next increment then moves from
        // destination's index to pieces at 11 in effect.
        i+=3;
        i++;
        setPieces(Integer.parseInt(items.get(i))); i++;
        setWeight(items.get(i)); i++;
        // Only the first character is used, so the "P", "K" or "G" written by toCSVString
        // round-trips. Any other letter is stored as grams.
        char wunit = items.get(i).charAt(0);
        setWeightUnit(wunit); i++;
        setDefinition(items.get(i)); i++;
        String value = items.get(i);
        if (value != null)
            setDeclaredValue(value); i++;
        // An insurance value over MAX_INSURANCE without an override stops the load with an
        // exception. By then the fields set above keep their new values.
        String ins = items.get(i);

        // setInsurance also sets purchasingInsurance = true when the value is accepted
        if (ins != null && !setInsurance(Double.parseDouble(ins)))
            throw new Exception("Insurance value exceeds maximum allowed");
        i++;

        setDescription(TextUtilities.releaseQuotes(items.get(i))); i++;
        setPaymentOption(items.get(i)); i++;
        setPackaging(items.get(i)); i++;
        setServiceOption(items.get(i)); 

        // In full format, the shipper and recipient are read from the rest of the line after the
        // shipment columns. The shipper takes the text up to the column found for shipper_break,
        // and the recipient takes everything after it.
        if (fullFormat) {
            /*=== Load Shipper Info ===*/
            toLoad = toLoad.substring(index1+1);
            // toLoad now starts just after the shipment section, so the shipper_break count is
            // taken from that point.
            index1 = TextUtilities.getIndexOf(",", shipper_break, toLoad, true);
            String shipper_data = toLoad.substring(0,index1);
            String cons_data = toLoad.substring(index1+1);
            getShipper().loadCSVString(shipper_data, false, true);
            getRecipient().loadCSVString(cons_data, true, false);
        }
    }
    
    /****************************************************/
    /*************** USPS TOXML Procedures  *************/
    /***************************************************/
    
    public Element toXML() throws Exception {
    	// Builds a ShipmentInfo element with a fixed set of children: locale, value, weight, type,
    	// pieces, packaging, description, dimensions, service, payment, platinum and insurance.
    	// This is the layout that loadXML reads back by child name.
    	Element root = new Element("ShipmentInfo");
    	
    	Element locale = new Element("locale");
    	// Always "US", independent of getLocale.
    	locale.setText("US");
    	
    	Element value = new Element("value");
    	// The "-1" sentinel leaves the value element present but empty, so the element set stays
    	// the same.
    	if (!getDeclaredValue().equals("-1"))
    		value.setText(getDeclaredValue());
    	
    	Element _weight = new Element("weight");
    	_weight.setText(getWeight());
    	_weight.setAttribute("type",String.valueOf(getWeightUnit()));
    	
    	Element type = new Element("type");
    	type.setText(getDefinition());
    	
    	Element _pieces = new Element("pieces");
    	_pieces.setText(String.valueOf(getPieces()));
    	
    	Element _packaging = new Element("packaging");
    	_packaging.setText(getPackaging());
    	
    	Element _description = new Element("description");
    	_description.setText(getDescription());
    	
    	Element dims = new Element("dimensions");
    	// Dimensions come only from the first package. When none is held, getFirstPackage returns
    	// a fresh package, and the element stays empty if its dims are not set.
    	if (this.getFirstPackage().areDimsSet()){
    		dims.setText(getFirstPackage().getDimensions());
    		dims.setAttribute("type",String.valueOf(getFirstPackage().getMeasure()));    		
    	}
    	
    	
    	Element service = new Element("service");
    	service.setText(getServiceOption());
    	
    	Element payment = new Element("payment");
    	payment.setText(getPaymentOption());
    	// Third-party billing ("T") adds a nested account element under payment. loadXML requires
    	// it to be non-empty in that case.
    	if (this.getPaymentOption().equals("T")) {
    		Element third_party_element = new Element("account");
    		third_party_element.setText(this.getThirdPartyAccount());
    		payment.addContent(third_party_element);   		
    	}
    	
    	Element plat = new Element("platinum");   	
    	plat.setText(getOtherSpecialService());
    	
    	Element _insurance = new Element("insurance");
    	// The insurance text is written only when insurance was purchased, so an uninsured bill
    	// has an empty insurance element rather than 0.0.
    	if (hasInsurance())
    		_insurance.setText(String.valueOf(getInsurance()));
    	
    	// Children are appended in this fixed order. loadXML looks them up by name, so the order
    	// matters only to consumers of the produced XML.
    	root.addContent(locale);
    	root.addContent(value);
    	root.addContent(_weight);
    	root.addContent(type);
    	root.addContent(_pieces);
    	root.addContent(_packaging);
    	root.addContent(_description);
    	root.addContent(dims);
    	root.addContent(service);
    	root.addContent(payment);
    	root.addContent(plat);
    	root.addContent(_insurance);
    	
    	return root;
    }
    
    public void loadXML(Element root) throws Exception {
    	
		// Each required child is read with JDOM getTextTrim, which gives an empty string for an
		// element without text. So the equals("") checks are what reject blank values.
		String input_weight =
			root.getChild("weight").getTextTrim();
    	if (input_weight == null || input_weight.equals(""))
    		throw new Exception(
    				"Weight Field is required. Current value is [" + input_weight + "]");
    	
    	this.setWeight(input_weight);
    	
		// The unit comes from the type attribute on weight, the same place toXML writes the
		// getWeightUnit letter.
		String input_weight_unit =
			root.getChild("weight").getAttributeValue("type").trim();
    	if (!input_weight_unit.equalsIgnoreCase("P") &&
    			!input_weight_unit.equalsIgnoreCase("K") &&
    			!input_weight_unit.equalsIgnoreCase("G")) {
    		throw new Exception(
    				"Weight Unit type is unknown. Use P, K or G. Current value is [" + 
    				input_weight_unit + "]");
    	}
    	// The check above accepts lowercase letters; setWeightUnit matches uppercase only.
    	this.setWeightUnit(Character.toUpperCase(input_weight_unit.charAt(0)));
    	
    	// Any parse failure, including a blank element, is rethrown with a message that includes
    	// the text received.
    	String pieces_input =
    		root.getChild("pieces").getTextTrim();    		
    	try {
    		this.setPieces(Integer.parseInt(pieces_input));
    	} 
    	catch(Exception v) {
    		throw new Exception(
    				"Pieces input is invalid, null or not an integer.  Current value is [" +
    				pieces_input + "]");
    	}
    	
    	String packaging_input =
			root.getChild("packaging").getTextTrim();
    	if (packaging_input == null || packaging_input.equals(""))
    		throw new Exception(
    				"Packaging type is required. Current value is [" + packaging_input + "]");
    	
    	this.setPackaging(packaging_input);
    	
    	String content_input = 
    		root.getChild("type").getTextTrim();
    	if (content_input == null || content_input.equals(""))
    		throw new Exception("Contents type is required (DOC - APX). Current value is [" +
    				content_input + "]");
    	
    	this.setDefinition(content_input);
    	
    	String service_input =
    		root.getChild("service").getTextTrim();
    	if (service_input == null || service_input.equals(""))
    		throw new Exception("Service type is required. Current value is [" + service_input + "]");
    	
    	this.setServiceOption(service_input);
    	
    	String payment_input =
    		root.getChild("payment").getTextTrim();
    	if (payment_input == null || payment_input.equals(""))
    		throw new Exception("Payment type is required. Current value is [" + payment_input + "]");
    	
    	this.setPaymentOption(payment_input);
    	// Only the exact uppercase "T" requires the nested account element; other payment codes
    	// ignore any account child.
    	if (payment_input.equals("T")) {
    		String third_party_account = 
    			root.getChild("payment").getChild("account").getTextTrim();
		    if (third_party_account == null || third_party_account.equals(""))
	    		throw new Exception("Bill 3rd Party Selected and account number is empty. " +
	    				"Current value is [" + third_party_account + "]");
		    
		    this.setThirdPartyAccount(third_party_account);
    	}
    	
    	String declared_value_input = 
    		root.getChild("value").getTextTrim();
    	// getTextTrim gives an empty string for an empty value element, so the null check passes
    	// and the declared value becomes "" rather than staying at the "-1" sentinel.
    	if (declared_value_input != null)
    		this.setDeclaredValue(declared_value_input);
    	
    	String description_input = 
    		root.getChild("description").getTextTrim();
    	this.setDescription(description_input);
    	
    	String dimms_string = 
    		root.getChild("dimensions").getTextTrim();
    	// Dimensions and measure are set on getFirstPackage(), so a package is added when none is
    	// held.
    	if (dimms_string != null && !dimms_string.equals("")) {
    		if (getPackageCount() == 0) addPackage(new IBCPackage());
    		this.getFirstPackage().setDimensions(dimms_string); 
    		try {
	    		this.getFirstPackage().setMeasure(
	    				Integer.parseInt(root.getChild("dimensions").getAttributeValue("type")));
    		} catch(Exception t) { throw new Exception("Dimmensions measure not set properly use 1 for inches or 0 for cm."); }
    	}
    	
    	String plat_special_service = root.getChild("platinum").getTextTrim();
    	this.setOtherSpecialService(plat_special_service);
 	
    	// The over-limit exception thrown inside this try is caught by the same catch. Both an
    	// over-limit value and non-numeric text therefore reach the caller as "Insurance value is
    	// invalid.".
    	try {
    		String insurance_value = 
    			root.getChild("insurance").getTextTrim();
    		if (insurance_value != null && !insurance_value.equals("")) {
    			if (!this.setInsurance(Double.parseDouble(insurance_value)))
    				throw new Exception("Insurance value exceeds maximum allowed");
    		}
    	} catch(Exception x) { throw new Exception("Insurance value is invalid."); }
    }
    
    /**
     * Builds an XML fragment as plain text in a fixed order: fixed option and image parameters,
     * then the shipper and recipient USPS XML, then the weight in ounces. The service type, image
     * type and customer reference are literals, not bill data.
     */
    public String toUSPSDeliveryConfirmationForm() throws Exception {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append("<Option>2</Option>");
    	buffer.append("<ImageParameters />");
    	buffer.append(this.getShipper().toUSPSXML());
    	buffer.append(this.getRecipient().toUSPSXML());
    	// Uses the double's default text form, so the weight can carry many decimal places, for
    	// example 70.5479232 for 2 kg.
    	String dec_wgt = String.valueOf(convertWeightToOunces());
    	buffer.append("<WeightInOunces>" + dec_wgt + "</WeightInOunces>");
    	buffer.append("<ServiceType>Priority</ServiceType>");
    	buffer.append("<ImageType>NONE</ImageType>");
    	buffer.append("<CustomerRefNo>123456</CustomerRefNo>");
		return buffer.toString();
    }
    
}
