/*
 * Turns servlet request parameters into a shipper, a consignee and an airway bill, hands the bill
 * to a background thread for saving, and stores and restores shipper and consignee details in
 * browser cookies. generateAirbill calls runSetUp first, which fills the lazily created shipper
 * and consignee, then copies them onto the bill along with the commodity, payment, insurance,
 * package and piece fields. It asks the database for a new bill number only when
 * generateBillNumber is set, using the host and port held on the instance. Cookie values are
 * customer fields joined with "%" and URL-encoded, and the readers split them back in the same
 * order. The debug flag is static and therefore shared by every instance.
 */
package com.privorix.courier.delivery.entity;

import com.privorix.courier.Customer;
import com.privorix.courier.IBCCookie;
import com.privorix.development.utilities.beans.IBCFieldCheck;
import com.privorix.development.utilities.lists.impl.IBCCustomerList;
import com.privorix.development.utilities.text.TextUtilities;
import com.privorix.development.utilities.time.TimeUtilities;
import com.privorix.shipment.Airwaybill;
import com.privorix.shipment.IBCPackage;
import com.privorix.shipment.impl.db.informix.IBCAirwaybill;
import com.privorix.shipment.impl.db.informix.IBCShipment;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class IBCSetter extends IBCCustomer implements Serializable
{
 /**
  * Filled by runSetUp; getShipper creates it when it is still null.
  */
 public IBCCustomer shipper;
 public Customer consignee;
 /**
  * Database handle, created only when generateAirbill produces a bill number.
  */
 public IBCAirwaybill billDB;
 /**
  * False by default; when true, generateAirbill fetches a new airbill number from the database.
  */
 private boolean generateBillNumber = false;
 public IBCFieldCheck checker = new IBCFieldCheck();
 /**
  * Static, so switching it affects saves made through saveData from every instance.
  */
 public static boolean debugFlag = false;
 /**
  * Host and port for the airbill database, split from a "host:port" string by setHostAndPort.
  */
 public String host;
 public int port;

 /**
  * Index 0 is the shipper cookie name prefix and index 1 the consignee prefix; the cookie readers
  * and checks match names against them.
  */
 public static String[] cookiesNeeded =
 {
   "Shipper", "Customer"
 };
 /**
  * Parameter names in the order setIBCCookie(ServletRequest) writes them: account, phone, company,
  * name, address, city, state, zip, country, the same order getIBCCustFromCookie reads.
  */
 public static String[] neededFields =
 {
  "shipp_acc_number","shipper_phone", "co_name","shipper_name","shipper_address",
  "shipper_city","shipper_state","shipper_zip","shipper_country"
 };
 /**
  * Blank account and reference numbers become "0000" and "0", and other fields are stored as
  * given. Both country parameters must be present, because calling toUpperCase on a missing one
  * throws NullPointerException.
  */
 public void runSetUp(ServletRequest request)
 {
  shipper = getShipper();
  consignee = getConsignee();
  //Shipper info.
  shipper.setShipperAccountNumber(checkAccountNumber(request.getParameter("shipp_acc_number")));
  shipper.setShipperReferenceNumber(checkNumber(request.getParameter("shipper_ref_num")));
  shipper.setName(request.getParameter("shipper_name"));
  shipper.setPhone(request.getParameter("shipper_phone"));
  shipper.setCompanyName(request.getParameter("co_name"));
  shipper.setAddress(request.getParameter("shipper_address"));
  shipper.setCity(request.getParameter("shipper_city"));
  shipper.setState(request.getParameter("shipper_state"));
  shipper.setZip(request.getParameter("shipper_zip"));
  shipper.setCountry(request.getParameter("shipper_country").toUpperCase());

//Consignee Info
  consignee.setName(request.getParameter("rec_name"));
  consignee.setPhone(request.getParameter("rec_phone"));
  consignee.setCompanyName(request.getParameter("rec_co_name"));
	consignee.setAddress(request.getParameter("rec_address"));
  consignee.setCity(request.getParameter("rec_city"));
  consignee.setState(request.getParameter("rec_state"));
  consignee.setZip(request.getParameter("rec_zip"));
  consignee.setCountry(request.getParameter("rec_country").toUpperCase());              
 }
 
//get all data from the front end and set it to the Airwaybill.

 public Airwaybill generateAirbill(ServletRequest request, Airwaybill bill)throws Exception
 {
  // Must run first, because the getShipper and getConsignee calls below read the objects it fills.
  runSetUp(request); //make sure all information is set.
           
	bill.setShipper(getShipper());//sets shipper data
	bill.setRecipient(getConsignee());//sets recipient data
    // Origin and destination are the upper-cased country values set by runSetUp.
    bill.setOrigin(getShipper().getCountry());
  bill.setDestination(getConsignee().getCountry());

  //set commodity info
  bill.setWeight(request.getParameter("declared_weight"));
  bill.setWeightSymbol(request.getParameter("weightSymbol"));
  bill.setDefinition(request.getParameter("definition"));
  bill.setDescription(request.getParameter("description"));
  // An empty or single-space value is stored as "-1".
  bill.setDeclaredValue(checkDoubleString(request.getParameter("value")));
  bill.setPackaging(request.getParameter("packaging_option"));

  //set shipping and payment option
  bill.setServiceOption(request.getParameter("service_option"));
  bill.setPaymentOption(request.getParameter("payment_option"));
  // The third-party account is read only for payment option "T".
  if(bill.getPaymentOption().equals("T"))
	bill.setThirdPartyAccount(request.getParameter("third_party_account"));
  bill.setSpecialServices(request.getParameter("platinum_service"));
  // The free-text special service is read only when the option is "Other".
  if(bill.getSpecialServices().equals("Other")){
    bill.setOtherSpecialService(request.getParameter("other_platinum_service"));  
  }

  //set insurance
  insuranceSetter(request,bill);

  //set pickup and dimensions
  if(request.getParameter("pickup") != null && request.getParameter("pickup").equals("true"))
   bill.setPickup(true);
  // A package is added only when all three dimensions parse as doubles. For example, length "10",
  // width "" and height "5" fail checkGroup, and the bill gets no package.
  IBCPackage pack = new IBCPackage();
  String length = request.getParameter("length");
  String width = request.getParameter("width");
  String height = request.getParameter("height");
  if(checkGroup(length,width,height))
  {
	pack.setDimensions(Double.parseDouble(length),Double.parseDouble(width),Double.parseDouble(height));
	// "U" means unselected, "inch" selects inches and any other value selects centimeters; the
	// measure parameter must be present once the dimensions parse.
	if(!request.getParameter("measure").equals("U"))
	 if(request.getParameter("measure").equals("inch"))
  	  pack.setMeasure(IBCPackage.INCH);
	 else
	  pack.setMeasure(IBCPackage.CENTIMETER);
	else
     pack.setMeasure(IBCPackage.UNSELECTED);

	pack.setDomesticShipping(bill.getRecipient().routingToUS());
	bill.addPackage(pack);
  }

  //set number of pieces
  try{
   // A missing or blank count becomes 0, while a value such as "2a" returns the bill early and
   // skips bill-number generation.
   bill.setPieces(Integer.parseInt(checkString(request.getParameter("pieces"))));   
  }catch(NumberFormatException nf){
	   return bill;
  }

	// The host and port must be set before this point, because they are read here.
	if(getGenerateBillNumber())
    {
  	 billDB = new IBCAirwaybill();
  	 billDB.setHostAndPort(getHost(),getPort()); //sets Host and Port
     billDB.setDatabaseName(bill.getDatabaseName());
	 bill.setAirBillNumber(billDB.generateAirbillNumber() );
	 // Logs the time, the number, origin%destination and the vendor to standard output.
	 System.out.println(TimeUtilities.getTime("yyyy-MM-dd HH:mm:ss")+" - Airbill #"+bill.getAirBillNumber()+" generated. %"+bill.getOrigin()+"%"+bill.getDestination()+" for:"+bill.getVendor());
	}
	 return bill;
 }
//save info to database in a background thread
 public static boolean saveData(Airwaybill bill)
 {
  // Rewrites recipient and shipper state names that are found in the airbill state list as their
  // codes, then starts the save on its own thread. Both states must be non-null, because they are
  // trimmed.
  IBCAirwaybill billchecker = new IBCAirwaybill();
  //Begin fix for incorrectly submitted states.
   String stateName = bill.getRecipient().getState().trim();
   // The lookup uses the trimmed, upper-cased name; a value not in the list (index -1) is left as
   // submitted.
   int stateIndex = billchecker.findIndexOf(stateName.toUpperCase());
   if (stateIndex > -1) {  
    bill.getRecipient().setState(billchecker.getStateCodeAt(stateIndex));
   }   
   stateName = bill.getShipper().getState().trim();
   stateIndex = billchecker.findIndexOf(stateName.toUpperCase());
   if (stateIndex > -1) {  
    bill.getShipper().setState(billchecker.getStateCodeAt(stateIndex));
   }   
  //End fix for incorrectly submitted states.  
  IBCShipment shipment = new IBCShipment();
  shipment.setAirwaybill(bill);
  shipment.setDatabaseName(bill.getDatabaseName());

  // The static flag reaches this shipment only when it is true.
  if(getDebugFlag()){
  	shipment.setDebug(true);
  }

  try{
   // The caller does not wait for the write, so true means only that start() did not throw, not
   // that the save succeeded.
   Thread thread = new Thread(shipment);
   thread.start();
    return true;
  }catch(Exception e){
    e.printStackTrace();
	return false;
  }
 }
 public IBCCustomer getShipper()
 {
   // Lazy creation means callers never receive null.
   if(shipper == null)
	 shipper = new IBCCustomer();
   return shipper;
 }
 public Customer getConsignee()
 {
   if(consignee == null)
	 consignee = new Customer();
   return consignee;
 }
 private String checkString(String checker)
 {
  // Null, empty or exactly one space becomes "0"; other whitespace, such as two spaces, passes
  // through unchanged.
  if(checker == null || checker.equals(""))
  {
	checker = "0";  
  }else if(checker.equals(" "))
  {
	checker = "0";
  }
  return checker;
 }
 /**
  * Same rule as checkString but with the default "-1", which generateAirbill stores as the
  * declared value and insuranceSetter parses.
  */
 public String checkDoubleString(String checker)
 {
  if(checker == null || checker.equals(""))
  {
	checker = "-1";  
  }else if(checker.equals(" "))
  {
	checker = "-1";
  }
  return checker;
 } 
 /**
  * Same blank rule, with the default account number "0000".
  */
 private String checkAccountNumber(String checker)
 {
  if(checker == null || checker.equals(""))
  {
	checker = "0000";  
  }else if(checker.equals(" "))
  {
	checker = "0000";
  }
  return checker;
 } 
 /**
  * Same blank rule with default "0"; insuranceSetter compares its result against "0".
  */
 public String checkNumber(String checker)
 {
  if(checker == null || checker.equals(""))
  {
	checker = "0";  
  }else if(checker.equals(" "))
  {
	checker = "0";
  }
  return checker;
 } 
/**
 * The name is "Shipper_" plus a MMddhhmmss timestamp, so cookies saved at different seconds get
 * distinct names. The value is nine fields, each followed by "%".
 */
public static Cookie setIBCCookie(IBCCustomer shipper){

  StringBuffer buff = new StringBuffer();
  buff.append(
    shipper.getShipperAccountNumber()+"%"+
    shipper.getPhone()+"%"+
    shipper.getCompanyName()+"%"+
    shipper.getName()+"%"+
    shipper.getAddress()+"%"+
    shipper.getCity()+"%"+
    shipper.getState()+"%"+
    shipper.getZip()+"%"+
    shipper.getCountry()+"%");	

  StringBuffer namebuff = new StringBuffer();
  namebuff.append(cookiesNeeded[0]+"_"+TimeUtilities.getTime("MMddhhmmss"));

   return buildCookie(namebuff.toString(), buff.toString());
  }
  
  /**
   * Splits the decoded value on "%" and assigns the parts in setIBCCookie's order. If fewer than
   * nine parts come back, nextElement throws NoSuchElementException; a null decoded value yields
   * an empty customer.
   */
  public static IBCCustomer getIBCCustFromCookie(IBCCookie cookie){
    IBCCustomer ship = new IBCCustomer();
    if(cookie.getDecodedValue() != null){
      Vector<String> values = TextUtilities.breakString(cookie.getDecodedValue().trim(),"%");
      Enumeration<String> elements = values.elements();
      ship.setShipperAccountNumber(elements.nextElement());
      ship.setPhone(elements.nextElement());
      ship.setCompanyName(elements.nextElement());
      ship.setName(elements.nextElement());
      ship.setAddress(elements.nextElement());
      ship.setCity(elements.nextElement());
      ship.setState(elements.nextElement());
      ship.setZip(elements.nextElement());
      ship.setCountry(elements.nextElement());
     }
     return ship;
    }

/**
 * Consignee cookie: eight fields with no account number, named "Customer_" plus the timestamp.
 */
public static Cookie setCustomerCookie(Customer customer){

  StringBuffer buff = new StringBuffer();
  buff.append(
    customer.getName()+"%"+
    customer.getPhone()+"%"+
    customer.getCompanyName()+"%"+
	customer.getAddress()+"%"+
	customer.getCity()+"%"+
	customer.getState()+"%"+
	customer.getZip()+"%"+
	customer.getCountry()+"%");	

  StringBuffer cookname = new StringBuffer();
  cookname.append(cookiesNeeded[1]+"_"+TimeUtilities.getTime("MMddhhmmss"));

   return buildCookie(cookname.toString(), buff.toString());
  }
  /**
   * Reads the eight fields in setCustomerCookie's order; unlike the shipper reader, it does not
   * trim the value first.
   */
  public static Customer getCustomerFromCookie(IBCCookie cookie){
    Customer cust = new Customer();
    if(cookie.getDecodedValue() != null){
      Vector<String> val = TextUtilities.breakString(cookie.getDecodedValue(),"%");
	   Enumeration<String> elements = val.elements();
	   cust.setName(elements.nextElement());
	   cust.setPhone(elements.nextElement());
	   cust.setCompanyName(elements.nextElement());
       cust.setAddress(elements.nextElement());
	   cust.setCity(elements.nextElement());
	   cust.setState(elements.nextElement());
	   cust.setZip(elements.nextElement());
 	   cust.setCountry(elements.nextElement());
  	 }
   return cust;
  }

  /**
   * Writes to the fixed name "Shipper" with no timestamp, so saving again replaces the earlier
   * cookie of that name and path.
   */
  public static Cookie setIBCCookie(ServletRequest request)
  {
   StringBuffer buff = new StringBuffer();
   String value = null;
	
	for(int i= 0; i < neededFields.length; i++)
    {
	  value = request.getParameter(neededFields[i]);
	  if(value == null)
		value = "";
      buff.append(value+"%");
	}
	// Written in the layout getIBCCustFromCookie reads, blank fields kept in place.
	return buildCookie(cookiesNeeded[0],buff.toString());
  }
  /**
   * URLEncoder turns each "%" separator into "%25". If encoding throws, the cookie is built with
   * an empty value.
   */
  private static Cookie buildCookie(String cookie_name, String cookie_value){

   String encoded_str = "";
   try{
    encoded_str = URLEncoder.encode(cookie_value, "US-ASCII"); //Convert string
   }catch(Exception e){ }
   IBCCookie cookie = new IBCCookie(cookie_name,encoded_str); //create cookie with encoded string
   cookie.setMaxAge(TimeUtilities.getTotalSeconds(7300));
   cookie.setPath("/airbill/");
   return cookie;
  }
  /**
   * Each ";" piece is split at its first "="; a piece without "=" makes substring(0,-1) throw. For
   * example, "Shipper_0101120000=abc; JSESSIONID=x" yields one cookie, because the session cookie
   * is dropped.
   */
  public static Vector<Cookie> getIBCCookies(String cookie_header_string){
   Vector<Cookie> temp = new Vector<Cookie>();
   if(cookie_header_string != null){
     Vector<String> cookie_str_vec = TextUtilities.breakString(cookie_header_string, ";");
	   
	   for(String cookie_str : cookie_str_vec) {
     int indx = cookie_str.indexOf("=");
	   String name = cookie_str.substring(0,indx).trim();
	   String value = cookie_str.substring(indx+1).trim();

  	   if(! name.equals("JSESSIONID")) {
  		 temp.addElement(new Cookie(name,value));
  	   }
	  }
    }
    return temp;
   }
   /**
    * indexOf > 0 or startsWith together amount to "name contains Shipper". The first match wins,
    * and with no match an empty IBCCustomer is returned.
    */
   public static IBCCustomer setShipperAttributes(Vector<Cookie> cookies){
    Enumeration<Cookie> e = cookies.elements();
    
    IBCCustomer defshipper = new IBCCustomer();
    while(e.hasMoreElements()){
	  IBCCookie temp = new IBCCookie(e.nextElement());
	  String tname = temp.getName();
	  if(tname.indexOf(cookiesNeeded[0]) > 0 || tname.startsWith(cookiesNeeded[0]))
       {
      	defshipper = getIBCCustFromCookie(temp);
	    break;
   	  }
     }
    return defshipper;
   }
   /**
    * Collects every cookie whose name contains "Customer", in header order.
    */
   public IBCCustomerList getConsigneeList(Vector<Cookie> cookies){
     IBCCustomerList list = new IBCCustomerList();
     Enumeration<Cookie> e = cookies.elements();
	 
     while(e.hasMoreElements()){
      IBCCookie temp = new IBCCookie(e.nextElement());
	  String tname = temp.getName();
      if(tname.indexOf(cookiesNeeded[1]) > 0 || tname.startsWith(cookiesNeeded[1]))
	  {
        list.getObjectSet().addElement(getCustomerFromCookie(temp));
	  } 
     }
    return list;
   }
   /**
    * Collects every cookie whose name contains "Shipper", in header order.
    */
   public IBCCustomerList getShipperList(Vector<Cookie> cookies){
    IBCCustomerList list = new IBCCustomerList();
    Enumeration<Cookie> e= cookies.elements();
    while(e.hasMoreElements()){
	  IBCCookie temp = new IBCCookie(e.nextElement());
	  String tname = temp.getName();
	  if(tname.indexOf(cookiesNeeded[0]) > 0 || tname.startsWith(cookiesNeeded[0]))
	   {
		list.getObjectSet().addElement(getIBCCustFromCookie(temp));
	  }
     }
    return list;
   }
   /**
    * The index must lie within the list, or get throws.
    */
   public Customer getCustomerFromList(int index,IBCCustomerList list){
    return list.getObjectSet().get(index);
   }
   /**
    * The cast holds for lists built by getShipperList, whose entries come from
    * getIBCCustFromCookie.
    */
   public IBCCustomer getIBCCustomerFromList(int index,IBCCustomerList list){
    return (IBCCustomer)list.getObjectSet().get(index);
   }
   /**
    * A match anywhere in the name counts, so "Customer" and "Customer_…" both qualify.
    */
   public boolean hasConsigneeCookies(Vector<Cookie> cookies){
	boolean hasCookie = false;
	Enumeration<Cookie> e = cookies.elements();
	while(e.hasMoreElements()){
	  Cookie co = e.nextElement();
	  if(co.getName().indexOf(cookiesNeeded[1]) >= 0){
		hasCookie = true;
		break;
	  }
	}
	return hasCookie;
   }
   public boolean hasShipperCookies(Vector<Cookie> cookies)
   {
	boolean hasCookie = false;
    Enumeration<Cookie> e = cookies.elements();
	while(e.hasMoreElements())
	{
     Cookie co = e.nextElement();
	 if(co.getName().indexOf(cookiesNeeded[0]) >= 0)
	 {
      hasCookie = true;
	  break;
	 } 
	}
    return hasCookie;
   }
   /**
    * True when at least two cookie names contain "Shipper".
    */
   public boolean hasMultipleShipperCookies(Vector<Cookie> cookies){
	int count = 0;
	Enumeration<Cookie> e= cookies.elements();
	while(e.hasMoreElements())
	{
     Cookie co = e.nextElement();
	 if(co.getName().indexOf(cookiesNeeded[0]) >= 0)
       count++;
 	}
	return count > 1;
   }
    //fixes a cookie's header for proper format.
   public static void fixCookieHeader(HttpServletResponse response, String cookie_header_string)
   {
    int indx = cookie_header_string.indexOf("=");
    String name = cookie_header_string.substring(0,indx).trim();
    String value = cookie_header_string.substring(indx+1).trim();
	
	Cookie new_cooky = new Cookie(name.replace(":","_"),value);	
	new_cooky.setMaxAge(TimeUtilities.getTotalSeconds(7300));
	new_cooky.setPath("/airbill/");
    response.addCookie(new_cooky);
   }

   /**
    *  Deletes a cookie off a response
    */
   public static void removeCookieFromHeader(HttpServletResponse response, String cookie_header_string)
   {
  	// The Expires value lies in the past and the path is buildCookie's, so the browser discards the
  	// cookie named in the header.
  	String cookie_trailer = "; Expires=Thu, 27-May-2010 11:41:00 GMT; Path=/airbill/; ";
   // setHeader replaces any Set-Cookie header already on the response instead of adding another.
   response.setHeader("Set-Cookie",cookie_header_string+cookie_trailer);
   }
 public void setGenerateBillNumber(boolean generateBillNumber) {
  this.generateBillNumber = generateBillNumber;
 }
 public boolean getGenerateBillNumber(){
  return generateBillNumber;
 }
 public static void setDebugFlag(boolean _debugFlag){
  debugFlag = _debugFlag;
 }
 public static boolean getDebugFlag(){
  return debugFlag;
 }

 /**
  * Returns false if any value fails to parse; a null argument makes parseDouble throw
  * NullPointerException, which is also caught.
  */
 public static boolean checkGroup(String length, String width, String height)
 {
   try{
   Double.parseDouble(length);
   Double.parseDouble(width);
   Double.parseDouble(height);
   return true;
   }catch(Exception e){
    return false;
   }
 }

 public boolean insuranceSetter(ServletRequest request,Airwaybill bill)
 {
  // A missing, blank or exact "0" amount leaves insurance unset and returns true. Any other value,
  // "0.0" included, is parsed and passed to setInsurance, and a non-number returns false.
  if(!checkNumber(request.getParameter("insurance_amount")).equals("0"))
  {
   Double ins = null;
    try{
	 ins = new Double(checkDoubleString(request.getParameter("insurance_amount")));
    }catch(NumberFormatException e){
	  return false;
	}
	return bill.setInsurance(ins);
  }
  return true;
 }
 
 public String getHost()
 { return host; }
 
 public int getPort()
 { return port; }  

 /**
  * Splits at the first colon, so "dbhost:9088" gives host "dbhost" and port 9088. A string with no
  * colon throws StringIndexOutOfBoundsException, and a non-numeric port throws
  * NumberFormatException.
  */
 public void setHostAndPort(String HostAndPort) throws Exception
 {
  host = HostAndPort.substring(0,HostAndPort.indexOf(":"));
  port = Integer.parseInt(HostAndPort.substring(HostAndPort.indexOf(":")+1));
 }
}
