package com.privorix.shipment;

import java.text.NumberFormat;

/**
 * Package dimensions. Values are kept in whatever unit measure names and are never converted.
 */
public class IBCPackage {
    public String contents;
    public double length                    = 0;
    public double height                    = 0;
    public double width                     = 0;
    public int multiLotID;
    public boolean domesticShipping         = true;
    
    /**
     * Domestic and international divisors are currently equal in both units, so the domestic flag
     * does not change the result yet.
     */
    private static final int INCH_INTERNATIONAL_DIV = 139;  //Constant For International Dimmensional Weight
    private static final int CM_INTERNATIONAL_DIV = 6125;   //Constant in cm for International Dimmensional Weight
    private static final int INCH_DOMESTIC_DIV              = 139;
    private static final int CM_DOMESTIC_DIV                = 6125;
    private static final double INCH_TO_CM_CONVERTER        = 2.54;
    public static final int CENTIMETER                      = 0;
    public static final int INCH                            = 1;
    public static final int UNSELECTED                      = 2;
    /**
     * The no-argument constructor replaces this with UNSELECTED; the int constructor keeps INCH.
     */
    public int measure                      = INCH;
    private NumberFormat numberFormat;
                                            
    public IBCPackage() {                   
        // A unit must be chosen before getDimensions or getVolumetricWeigth, or they throw.
        setMeasure(UNSELECTED);             
    }                                       
    
    public IBCPackage(int multiLotID) {
        setMultiLotID(multiLotID);
    }
    
    public void setMultiLotID(int multiLotID) {
        this.multiLotID = multiLotID;
    }
    
    public int getMultiLotID() {
        return multiLotID;
    }
    
    public void setContents(String contents) {
        this.contents = contents;
    }
    
    public String getContents() {
        return contents;
    }
    
    /**
     * The system does not care which measurement the values are in; the caller
     * must remember what measurement they used if they change the measurement class.
     */
    public void setDimensions(double length, double width, double height) {
        this.length = length;
        this.width = width;
        this.height = height;
    }
    
    /**
     * Parse "L x W x H" with an optional inch or cm qualifier.
     * 
     */
    public void setDimensions(String mainString) throws Exception {
        // Whole numbers only; "12 x 10 x 8 cm" matches, while "12.5 x 10 x 8" is rejected.
        String dimwregex = "^\\d+ *(x|X) *\\d+ *(x|X) *\\d+\\D*$";
        boolean match = mainString.matches(dimwregex);
        if (!match) {
            throw new Exception("String not formed correctly. USE L x W x H");
        }
        // Lowercasing first lets an upper-case X separator split too.
        String[] ds = mainString.toLowerCase().split("x");
        try {
            String h = ds[2].trim();
            // A single space separates the qualifier: "8 cm" gives ["8","cm"]. "8  cm" gives three
            // parts and throws; "8cm" fails to parse and throws.
            String[] x = h.split(" ");
            if (x.length > 2) {
                throw new Exception("Format may not be correct for L x W x H with optional dimmension qualifier inch or cms");
            }
            // Dimensions are stored before the qualifier is checked, so an unknown qualifier
            // throws after the numbers are already set.
            setDimensions(Double.valueOf(ds[0].trim()), Double.valueOf(ds[1].trim()), Double.valueOf(x[0]));
            // Without a qualifier the measure is unchanged and may still be UNSELECTED.
            if (x.length == 2) { // User has added a dimension qualifier
                if (x[1].startsWith("inch") || x[1].equals("in.")) {
                    setMeasure(INCH);
                } else if (x[1].startsWith("cm")) {
                    setMeasure(CENTIMETER);
                } else {
                    throw new Exception("The Dimmensional Weight measure could not be determined.  Use inch or cm ");
                }
            }
        } catch (NumberFormatException t) {
            String errmsg;
            errmsg = String.format("The input may contain illegal non-numeric characters {%s}.%n%s", mainString, t.getMessage());
            throw new Exception(errmsg);
        }
    }
    
    /**
     * Return output formatted String
     * 
     */
    public String getDimensions() throws Exception {
        if (getMeasure() == UNSELECTED) { 
            throw new Exception("The measurement parameter has not been selected.");
        }
        numberFormat = NumberFormat.getInstance();
        // Rounded to whole numbers with NumberFormat's default half-even mode, using locale
        // grouping: 1234 shows as "1,234" in a US locale.
        numberFormat.setMaximumFractionDigits(0);
        return numberFormat.format(length) + " x " + numberFormat.format(width) + " x " + numberFormat.format(height) + " " + getDisplayMeasure();
    }
    
    /**
     * Dimmension Weight Calculation
     * 
     */
    public String getVolumetricWeigth() throws Exception {
        if (getMeasure() == UNSELECTED) {
            throw new Exception("The measurement parameter has not been selected. ");
        }
        // Example: 20 x 10 x 10 in = 2000, and 2000 / 139 ≈ 14.39, which becomes "15 lbs.".
        double wholeWeight = length*width*height;
        double weightRounded;
        if (getDomesticShipping()) {
            if (getMeasure() == CENTIMETER) {
                weightRounded = wholeWeight/CM_DOMESTIC_DIV;
            } else {
                weightRounded = wholeWeight/INCH_DOMESTIC_DIV;
            }
        } else {
            if (getMeasure() == CENTIMETER) {
                weightRounded = wholeWeight/CM_INTERNATIONAL_DIV;
            } else {
                weightRounded = wholeWeight/INCH_INTERNATIONAL_DIV;
            }
        }
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(0);
        // Ceil rounds any fraction up to the next whole unit.
        return numberFormat.format(Math.ceil(weightRounded)) + " " + getDisplayWholeMeasure();
    }
    
    /**
     * International shipments use different divisors for dimmension weight calculations
     * 
     */
    public void setDomesticShipping(boolean domesticShipping) {
        this.domesticShipping = domesticShipping;
    }
    
    /**
     * International shipments use different divisors for dimmension weight calculations
     * 
     */
    public boolean getDomesticShipping() {
        return domesticShipping;
    }
    
    /**
     * Return the measurement: CENTIMETER, INCH or UNSELECTED
     * 
     */
    public int getMeasure() {
        return measure;
    }
    
    /**
     * Set the measurement: CENTIMETER, INCH or UNSELECTED
     * 
     */
    public void setMeasure(int measure) {
        this.measure = measure;
    }
    
    /**
     * Return visual cue to user for appropriate measurement
     * 
     */
    public String getDisplayMeasure() {
        // Any measure other than CENTIMETER, including UNSELECTED, shows as inches.
        return getMeasure() == CENTIMETER ? "cm." : "in.";
    }
    
    /**
     * Return visual cue to user for appropriate rounded up vol weight
     * 
     */
    public String getDisplayWholeMeasure() {
        return getMeasure() == CENTIMETER ? "kgs." : "lbs.";
    }
    
    /**
     * Have dimensions been set for this package?
     * 
     */
    public boolean areDimsSet() {
        boolean allDims = false;
        // True if any single dimension is nonzero, not only when all three are.
        if (this.length != 0 || this.width != 0 || this.height != 0) {
            allDims = true;
        }
        return allDims;
    }
    
    /**
     * Return the package length
     * 
     */
    public double getLength() {
        return length;
    }
    
    /**
     * Return the package width
     * 
     */
    public double getWidth() {
        return width;
    }
    
    /**
     * Return the package height
     * 
     */
    public double getHeight() {
        return height;
    }
    
} //IBCPackage
