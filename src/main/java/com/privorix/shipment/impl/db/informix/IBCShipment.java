/*
 * Stores a shipment's airwaybill in an Informix database in two ways. saveData inserts one
 * holding_tank row, plus an optional holding_tank_email row keyed by that row's ROWID, but only
 * when no holding_tank row already has the bill number. The gateway methods insert a profiles row,
 * then use its generated serial as the key for profiles_d, trueship, comment_d, history_d and
 * profiles_x rows. Both paths first look up origin and destination primary_tlc codes in ctry_c.
 * The field c holds a connection: one set through setConnection is used and then closed, while one
 * fetched through getConnection goes back through returnConnection. Amounts pass through locale
 * parsing and a conversion rate, and weights in kgs are converted through the airwaybill.
 */
package com.privorix.shipment.impl.db.informix;

import com.privorix.courier.Customer;
import com.privorix.courier.delivery.entity.IBCCustomer;
import com.privorix.development.utilities.numeric.NumericUtility;
import com.privorix.development.utilities.text.TextUtilities;
import com.privorix.shipment.Shipment;
import com.informix.jdbc.IfxStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IBCShipment extends Shipment{

  /**
   * Created by saveData on each call and closed in its finally block; checkBillNumber uses it only
   * to reach the connection.
   */
  public Statement s;
  private IBCCustomer shipper;
  private Customer consignee;
  
  /**
   * Bound to the source_file column of holding_tank.
   */
  private String sourceName="user";
  private boolean debugFlag=false;
  /**
   * Parsed as an int for holding_tank.data_source and profiles.timex, so it must hold a whole
   * number; the default "75" is stored as 75.
   */
  private String transactionCode="75";
  
  /**
   * Split on "::" into lines of at most 40 characters when the gateway path writes comment_d rows.
   */
  private String comments;  
  
  /**
   * While a flag is true, setCodes keeps the current code instead of looking it up: this one
   * covers the origin, the next one the destination.
   */
  private boolean originCodeFlag=false;
  private boolean destinationCodeFlag=false;
  private boolean abxRouting=false;
  
  // IBCROUTE value, IBC Hub...
  public String routeInfo;  public String routeHub;
  
  /**
   * Shared by saveData, gatewayData and the no-argument gateway call; each method reuses it when
   * it is non-null and fetches one only when it is null.
   */
  private Connection c;
  
  // Fields for database gateway connection.
  private String _username;  private int _shipper_key;
  
  /**
   * Set by setSaveEmailNotice; saveData writes the email row only when calculateRowId is also
   * true.
   */
  private boolean saveEmailNotice=false;
  /**
   * The four flags go to saveEmailNotice in this order: gateway, manifest, disposition, pod.
   */
  private boolean [] notice_items=new boolean [] { false, false, false, false };
  private String noticeEmail;

  /**
   * When true, saveData reads the ROWID of the inserted holding_tank row into row_id before
   * committing.
   */
  private boolean calculateRowId=false;
  private String row_id;
  
  /**
   * Filled by setSecondaryTransitPoints and kept across its calls; the gateway insert binds the
   * entries in pairs to the tp2, tp3 and tp4 name and manifest destination columns.
   */
  private List<String> transitPoints=new ArrayList<String>();
  
  /**
   * Sets the current iterative connection and prevents system
   * from connection to the datastore to many times.
   * @param c Connection object that is maintained for future IBCShipment requests.
   */
  public void setConnection(Connection c ){
    // saveData closes a connection set here once it finishes, and lets go of it.
    this.c=c;
  }

  @Override
  public void loadData() throws Exception {}
  @Override
  public void destroyData() throws Exception{}
  
  @Override
  public void saveData() throws Exception{    
    // Records whether the connection was fetched here. A fetched connection goes back through
    // returnConnection; one set through setConnection is closed at the end. Either way the
    // field is cleared, so the next call fetches its own.
    boolean internal=(null==c);
    // A null field means the connection is fetched here, and the internal flag above sends it back
    // through returnConnection at the end.
    if(null==c) c=getConnection();
    s=c.createStatement();
    
    try{
      //check DB for Airbill, interrupt if existing
      if(!checkBillNumber(s)){
        //Check codes before attempting save.
        try{
          // A failed code lookup is only printed and the insert still runs; in that case origin
          // and final_dest receive whatever codes were already set.
          PreparedStatement codes=c.prepareStatement(getCodeQuery());
          try{ setCodes(codes); }finally{ codes.close(); }
        }catch(Exception e){
          System.out.println(String.format("ORIGIN CODES OR DEST CODES COULD NOT BE SET%n%s",e.getMessage()));
        }    
        // Auto-commit is turned off so the holding_tank insert, the ROWID read and the email row
        // are committed together.
        c.setAutoCommit(false);
        PreparedStatement statement=null;
        try{
          statement = c.prepareStatement(getPreparedStatementQuery());
          fillPreparedStatement(statement);
          statement.executeUpdate();
          if(calculateRowId){
            // This runs on the same connection before the commit, so the query can see the row
            // just inserted.
            row_id=getRowIdFor(c,this.getAirwaybill().airBillNumber);
            if(saveEmailNotice)
              saveEmailNotice(c,row_id,notice_items[0],notice_items[1],notice_items[2],notice_items[3]);
          }
          // Release statement.
          statement.close();
        }catch(Exception v){
          System.out.println("< ENTRY NOT Stored in DB >");
          // Undoes the holding_tank insert and any email row, then rethrows so the caller sees the
          // original failure.
          c.rollback();
          if(null!=statement) statement.close();
          throw v;
        }finally{
          // Runs on success and on failure alike, and auto-commit is switched back on before the
          // connection is released.
          c.commit();
          c.setAutoCommit(true);
        }
      }
    }finally{
      //Release statement
      s.close();
      
      //Release the connection
      if(internal)
        returnConnection(c);    
      else
        c.close();
      // Clearing the field means the next save or gateway call fetches a fresh connection instead
      // of using one that has been closed or returned.
      c=null;
    }
  }
  
  public void setCalculateRowId(boolean calculate){
    this.calculateRowId=calculate;
  }
  
  public boolean calculateRowId(){
    return this.calculateRowId;
  }
  
  public String getCalculatedRowID(){
    return row_id;
  }
  
  /**
   * Reads the ROWID of the holding_tank row for the given bill number and returns it as text for
   * holding_tank_email.holding_tank_rowid.
   */
  private String getRowIdFor(Connection c, String track_number) throws Exception{
    PreparedStatement stm2=c.prepareStatement("select  ROWID from holding_tank where ibc_bill_num = ?");
    String id=null;
    try{
      stm2.setString(1, track_number);
      ResultSet set=stm2.executeQuery();
      set.next();
      id=set.getString("rowid");
      return id;
    }catch(SQLException t){
      throw t;
    }finally{
      stm2.close();
    }
  }
  
  /**
   * Stores the address and copies the given flags into notice_items from index 0 upward; with
   * fewer than four flags, the remaining slots keep their previous values. It also enables row-id
   * calculation, because the email row is keyed by the holding_tank ROWID.
   */
  public void setSaveEmailNotice(String noticeEmail,boolean ... items) throws Exception {
    // More than four flags would run past the end of notice_items, so they are rejected here.
    if(items.length>4){
      throw new Exception("Only 4 notice items can be set (gateway, manifest, disposition and pod)");
    }
    this.noticeEmail=noticeEmail;
    int i=-1;
    for(boolean b : items){
      notice_items[++i]=b;
    }
    this.saveEmailNotice=true;
    this.setCalculateRowId(true);
  }
  
  /**
   * Inserts one holding_tank_email row that links the noticeEmail field to the holding_tank row
   * named by hkey, with one boolean column per notice type.
   */
  public void saveEmailNotice(Connection c, String hkey,boolean gateway, boolean manifest, boolean disp, boolean pod) throws Exception {
    PreparedStatement st=c.prepareStatement("insert into holding_tank_email ( holding_tank_rowid, email, do_gateway, do_manifest, do_disp_code, do_pod ) values ( ? , ?, ?, ?, ?, ? )");
    try{
      st.setString(1, hkey);
      st.setString(2, noticeEmail);
      st.setBoolean(3, gateway);
      st.setBoolean(4, manifest);
      st.setBoolean(5, disp);
      st.setBoolean(6, pod);
      st.executeUpdate();
    }catch(SQLException o){
      throw o;
    }finally{
      st.close();
    }
       
  }
  
  /**
   * Resolves origin and destination codes, then runs the gateway inserts with no user station. The
   * station is then looked up from username, and the inserts commit as their own transaction.
   */
  public void gatewayData(String username, int shipper_key,  String route) throws Exception {
    // A connection fetched here goes back to the pool once the request is done.
    boolean internal=(null==c);
    if(null==c) c=getConnection();
    try{
      PreparedStatement codes=c.prepareStatement(getCodeQuery());
      try{ setCodes(codes); }finally{ codes.close(); }
      
      performGatewayWithHistory(c, username, shipper_key, route);
    }finally{
      // A connection supplied through setConnection is left open here, unlike in saveData.
      if(internal){ returnConnection(c); c=null; }
    }
  }
  
  /**
   * Uses one prepared country query for both lookups by rebinding its two parameters: first the
   * shipper's country code and display name, then the recipient's. Both are uppercased, and a row
   * matches on either ctry_code or ctry_name.
   */
  public void setCodes(PreparedStatement s) throws Exception {
    if(!isOriginCodeSet()){
      s.setString(1, getAirwaybill().getShipper().getCountryCode().toUpperCase());
      s.setString(2, checkCountry(getAirwaybill().getShipper().getDisplayCountry()).toUpperCase());
      
      ResultSet originCodes = s.executeQuery();
        
      // With no matching row the origin code is left unchanged and no exception is thrown, unlike
      // the destination lookup below.
      if (originCodes.next())
        setOriginCode(originCodes.getString("primary_tlc"));      
    }
    
    if(!isDestinationCodeSet()){
      s.setString(1, getAirwaybill().getRecipient().getCountryCode().toUpperCase());
      s.setString(2, checkCountry(getAirwaybill().getRecipient().getDisplayCountry()).toUpperCase());
      ResultSet destinationCodes = s.executeQuery(); //get destination
      if (destinationCodes.next()){
        setDestinationCode(destinationCodes.getString("primary_tlc"));

        if (null==getAirwaybill().getRecipient().getCountryCode())
          getAirwaybill().getRecipient().setCountryCode(destinationCodes.getString("ctry_code"));
      }
      else if(null!=this.getRoutingHub()){
         setDestinationCode(this.getRoutingHub());
      }
      if(null==getDestinationCode()){
        throw new Exception(String.format("Destination code could not be determined. %s - %s", 
            getAirwaybill().getRecipient().getCountryCode(),getAirwaybill().getRecipient().getDisplayCountry()));
      }
      
      // A missing service option defaults to "ST" here, but only when the destination is looked up
      // in this call.
      if(null==getAirwaybill().getServiceOption()){
        getAirwaybill().setServiceOption("ST");
      }
      
      // Ground service within the US routes to USG.
      if( getDestinationCode().equals("USA") && 
          getAirwaybill().getServiceOption().equals("GD"))
        setDestinationCode("USG");
    }
  }
  
  /**
   * Returns true when holding_tank already has a row with the airwaybill's bill number. It
   * prepares its own statement on the connection behind s.
   */
  public boolean checkBillNumber(Statement s) throws Exception{
    try{
      PreparedStatement billCheck = s.getConnection().prepareStatement("select ibc_bill_num from holding_tank where ibc_bill_num = ?");
      try{
        billCheck.setString(1, getAirwaybill().getAirBillNumber());
        ResultSet billNumber = billCheck.executeQuery();
        return (billNumber.next());
      }finally{
        billCheck.close();
      }
    }catch(SQLException x){
      throw x;
    }		
  }
		
	/**
	 * Both placeholders are bound by setCodes: the first to a country code, the second to a
	 * normalised country name.
	 */
	public String getCodeQuery()
		{ return "select primary_tlc, ctry_code from ctry_c where ctry_code = ? or ctry_name = ?"; }
  
	/**
	 * Maps a display country to the name used in ctry_c. Names accepted by Customer.routingToUS
	 * become "United States", and the six United Kingdom spellings listed here (compared without
	 * case) become "United Kingdom". Any other value is returned as is, and a null argument fails
	 * on equalsIgnoreCase.
	 */
	public String checkCountry(String country)
		{
	   	if (Customer.routingToUS(country)) country = "United States";
		  if (country.equalsIgnoreCase("UK") 
			|| country.equalsIgnoreCase("U.K.")
			|| country.equalsIgnoreCase("England")
    		|| country.equalsIgnoreCase("GB")
    		|| country.equalsIgnoreCase("GREAT BRITAIN")
    		|| country.equalsIgnoreCase("G.B."))
		     country = "United Kingdom";
		  
		return country;
		}
  
  public void setSourceName(String sourceName)
	{ this.sourceName=sourceName; }
  
  
  public String getSourceName()
	{ return sourceName; }
  
  public void setDebug(boolean debugFlag)
	{ this.debugFlag=debugFlag; }
  
  public boolean isDebug()
	{ return debugFlag; }
  
  public void setTransactionCode(String transactionCode)
	{ this.transactionCode=transactionCode; }
  		
  public String getTransactionCode()
	{ return this.transactionCode; }
  
  public boolean isOriginCodeSet()
	{ return originCodeFlag; }
  
  public void setOriginCodeFlag(boolean originCodeFlag)
	{ this.originCodeFlag=originCodeFlag; }
  		
  public boolean isDestinationCodeSet()
	{ return this.destinationCodeFlag; }
  
  public void setDestinationCodeFlag(boolean destinationCodeFlag)
	{ this.destinationCodeFlag=destinationCodeFlag; }
  
  public boolean getABXRouting()
	{ return this.abxRouting; }
  
  public void setABXRouting(boolean abxRouting)
	{ this.abxRouting=abxRouting; }
  
  /**
   * Set IBC data received from the IBCROUTE table (origin Hub and route)
   * @param routeInfo (four digit code) - example 3354, EWR JYO
   */
  public void setRoutingInfo(String routeInfo){
    this.routeInfo=routeInfo;
  }
  
  /**
   * returns the expected 4-digit route number formatted for the IBCROUTE table
   * @return Four-digit code or NF is none found
   */
  @Override
  public String getRoutingInfo(){
    // Splits after the fourth character: "3354EWR" becomes "3354 EWR", while "NF" is returned as
    // is. A null routeInfo, or a value other than NF shorter than four characters, throws.
    if(!routeInfo.equalsIgnoreCase("NF"))
      return routeInfo.substring(0,4)+" "+routeInfo.substring(4);
    else
      return routeInfo;
  }  
  
  /**
   * Sets the IBC TSA hub specified in the IBCROUTE table
   * @param _routeHub Three Letter code representing the IBC TSA Hub (EWR or JYO)
   */
  public void setRouteHub(String _routeHub){
    this.routeHub=_routeHub;
  }
    
  /**
   * Used as tp1_man_dest in both inserts, as the destination fallback in setCodes, and as the
   * route in the no-argument gateway request.
   */
  public String getRoutingHub(){
    return this.routeHub;
  }
  
  public String getComments()
	{ return comments; }
  
  public void setComments(String comments)
	{ this.comments = comments; 
	}
  
  /**
   * Turns an amount string into a converted decimal string. Null or "" gives "", and "-1" gives
   * "0.0" without using the rate. Otherwise separators are normalised for the locale, the text is
   * parsed and multiplied by conversionRate. For example, with Locale.GERMANY "1.234,50" becomes
   * "1234.50", and at a rate of 2 the result is "2469.0".
   */
  public String updateValue(String value, double conversionRate, Locale locale){
	  double amount=0.0;
    if(value==null || value.equals("")){
      return "";
    }
    if(value.equals("-1")){
      return Double.toString(amount);
    }
    
    DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
    value=standardValueFormat(value, dfs.getDecimalSeparator(), dfs.getGroupingSeparator());
    // If the normalised text still fails to parse, the value is rebuilt with the NumericUtility
    // helpers using a US "######.00" pattern and parsed again; an error there propagates.
    try{
      amount=Double.parseDouble(value);
    }catch(NumberFormatException t){
      System.out.println("PARSE EXCEPTION WITH LOCALE "
          +locale.toString() + " and value "+value);
      
      String number = NumericUtility.removeDecimalNumbers(value);      
      number=NumericUtility.constructMonetaryStandard("######.00", number, Locale.US);
      amount=Double.parseDouble(number);
    }
    amount*=conversionRate;
    return Double.toString(amount);
  }
  
  /**
   * Trims the value, strips the grouping character with TextUtilities.stripChar, then swaps the
   * decimal character for '.', so Double.parseDouble can read it. Null or empty input gives "".
   */
  public String standardValueFormat(String value, char fracIndicator, char groupIndicator){
    if(null!=value && !value.equals("")){
      value=TextUtilities.stripChar(value.trim(), groupIndicator);
      value=value.replace(fracIndicator, '.');
    }else{
      return "";
    }
    return value;
  }
  
  /**
   * Thirty-eight placeholders. update_dt, update_count and create_date are filled by the database
   * as current, 1 and today, so the bind order in fillPreparedStatement must follow the remaining
   * columns exactly.
   */
  public String getPreparedStatementQuery(){
    StringBuilder buff = new StringBuilder();
    buff.append("insert into holding_tank ( ");
    buff.append("data_source, source_file, update_dt, update_count, create_date, ibc_bill_num, gateway_origin, ");
    buff.append("shpr_name, shpr_addr1, shpr_addr2, ship_ref_num, second_ship_ref, shpr_city, shpr_state, shpr_zip, shpr_country, shpr_phone, ");
    buff.append("dls_acct_num, ship_acct_num, origin, final_dest, contents, terms, packaging, insurance_amount, ");
    buff.append("num_pieces, value, weight, description, service, ");
    buff.append("consignee1, consignee2, con_street_1, con_street_2, con_city, con_state, con_phone, con_email, con_tax_id, ");
    buff.append("tp1_man_dest, outlying");
    buff.append(" ) values( ");
    buff.append("?, ?, current, 1, today, ?, ?,");
    buff.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
    buff.append("?, ?, ?, ?, ?, ?, ?, ?, ");
    buff.append("?, ?, ?, ?, ?, ");
    buff.append("?, ?, ?, ?, ?, ?, ?, ?, ?,");
    buff.append("?, ?");
    buff.append(" );");
    return buff.toString();
  }

  /**
   * Binds the 38 parameters of getPreparedStatementQuery in column order, with the counter
   * advancing once per setItem call. Adding or moving a column means changing the query and this
   * order together.
   */
  public void fillPreparedStatement(PreparedStatement psm) throws Exception{
    shipper = getAirwaybill().getShipper();
    consignee = getAirwaybill().getRecipient();
    int counter=0;
    // data_source gets the transaction code as a number and source_file gets the source name; a
    // non-numeric code throws NumberFormatException here.
    setItem(Integer.parseInt(getTransactionCode().trim()),psm,++counter);
    setItem(getSourceName(),psm,++counter);
    setItem(getAirwaybill().getAirBillNumber(),psm,++counter);
    setItem(getAirwaybill().getInboundTrackingNumber(),psm,++counter);
    setItem(shipper.getShipperDBStoreNameInfo(),psm,++counter);
    setItem(shipper.getAddress(),psm,++counter);
    setItem(shipper.getAddress2(),psm,++counter);
    setItem(shipper.getShipperReferenceNumber(),psm,++counter);
    setItem(shipper.getSecondShipperReferenceNumber(),psm,++counter);
    setItem(shipper.getCity(),psm,++counter);
    setItem(shipper.getState(),psm,++counter);
    setItem(shipper.getZip(),psm,++counter);
    setItem(shipper.getCountry(),psm,++counter);
    setItem(shipper.getPhone(),psm,++counter);
    setItem(shipper.getShipperAccountNumber(),psm,++counter);
    // The shipper account number fills both dls_acct_num and ship_acct_num.
    setItem(shipper.getShipperAccountNumber(),psm,++counter);
    setItem(getOriginCode(),psm,++counter);
    setItem(getDestinationCode(),psm,++counter);
    setItem(getAirwaybill().getDefinition(),psm,++counter);
    setItem(getAirwaybill().getPaymentOption(),psm,++counter);
    // Parameter 20 is the terms column just bound from the payment option. Special services other
    // than "U", or service option "P1", replace it with "S".
    if(getAirwaybill().getSpecialServices()!=null && !getAirwaybill().getSpecialServices().equals("U"))
      psm.setString(20, "S");      
    if(getAirwaybill().getServiceOption()!=null && bill.getServiceOption().equals("P1"))
      psm.setString(20, "S");
    setItem(getAirwaybill().getPackaging(),psm,++counter);
    // Insurance is read in US format, converted by the rate, then parsed back to a double; an
    // empty string from updateValue would make parseDouble throw.
    setItem(Double.parseDouble(updateValue(String.valueOf(getAirwaybill().getInsurance()),
      getAirwaybill().getConversionRate(),Locale.US)), psm, ++counter);
    setItem(getAirwaybill().getPieces(),psm,++counter);
    setItem(updateValue(getAirwaybill().getDeclaredValue(),getAirwaybill().getConversionRate(),getAirwaybill().getLocale()),psm,++counter);
    
    //Converting weight 
    setItem(setDBWeight(getAirwaybill().getWeight()),psm,++counter);
    
    setItem(getAirwaybill().getDescription(),psm,++counter);
    setItem(getAirwaybill().getServiceOption(),psm,++counter);
    setItem(consignee.getName(),psm,++counter);
    setItem(consignee.getCompanyName(),psm,++counter);
    setItem(consignee.getAddress(),psm,++counter);
    setItem(consignee.getAddress2(),psm,++counter);
    setItem(consignee.getCity(),psm,++counter);
    // con_state holds state and zip together: "NY" and "10001" give "NY, 10001", and a blank state
    // gives just "10001".
    setItem(jointhem(", ",consignee.getState(),consignee.getZip()),psm,++counter);
    setItem(consignee.getPhone(),psm,++counter);
    setItem(consignee.getEmail(), psm, ++counter);
    setItem(consignee.getTaxID(), psm, ++counter);
    setItem(getRoutingHub(), psm, ++counter);
    setItem(getAirwaybill().getOutlying(), psm, ++counter,true);
    
    if(isDebug())
      System.out.println(String.format("B= %s",getAirwaybill().getAirBillNumber()));
  }
  
  /**
   * Returns null for a missing or blank weight. When the weight description is exactly "kgs"
   * (case-sensitive), it returns the airwaybill's pounds conversion; otherwise the weight goes
   * through unchanged.
   */
  private String setDBWeight(String myWeight){
    if(null==myWeight || myWeight.trim().isEmpty())
      return null;
    else if(getAirwaybill().getWeightDescription().equals("kgs"))
      return Double.toString(getAirwaybill().convertWeightToPounds());
    else
      return myWeight;
  }
  
  public String getAirbillCheckQuery(String billNum){
    // Double embedded quotes so the bill number stays inside the literal.
    String safeBillNum = (null==billNum) ? null : billNum.replace("\"", "\"\"");
    return String.format("select ibc_bill_num from holding_tank where ibc_bill_num=\"%s\"",safeBillNum);
  }
  
  /**
   * Stores the user name and customer key that the no-argument performGatewayWithHistory reads.
   */
  public void prepareGateway(String u, int key){
    this._username=u; this._shipper_key=key;
  }
  
  /**
   * Requires prepareGateway and setRouteHub first; a key of 0 counts as unset. Reuses the held
   * connection when there is one; one fetched here goes back to the pool afterwards.
   */
  public int performGatewayWithHistory() throws Exception{
    if(null==this._username || null==this.getRoutingHub() || this._shipper_key==0){
      throw new Exception("Please set username, route and key before gateway request.");
    }
    
    //Connect to database if connection not already available.
    boolean internal=(null==c);
    if(internal) c=getConnection();
    try{
      return performGatewayWithHistory(c ,_username, _shipper_key, getRoutingHub());
    }finally{
      if(internal){ returnConnection(c); c=null; }
    }
  }
  
  /**
   * Runs the gateway inserts with a caller-supplied station, so with a non-null userStation there
   * is no commit or rollback here and the caller owns the transaction. Any failure is printed and
   * reported as -1 instead of thrown.
   */
  public int performGatewayWithHistory(Connection c, String userStation) throws Exception{
    if(null==this._username || null==this.getRoutingHub() || this._shipper_key==0){
      throw new Exception("Please set username, route and key before gateway request.");
    }
    
    try{
      return performGatewayWIthHistory(c,_username, _shipper_key, getRoutingHub(),userStation);
    }catch(Exception o){
      o.printStackTrace(System.err);
    }
    return -1;
  }
  
  /**
   * Returns the station column of the users row for username; a missing row throws an exception
   * that names the user.
   */
  public String calculateUserStation(Connection conn, String username) throws Exception{
    String u_station=null;
    PreparedStatement s_station=conn.prepareStatement("select station from users where username = ?");
    try{
      s_station.setString(1, username);
      ResultSet s_station_set=s_station.executeQuery();
      if(s_station_set.next()){
        u_station=s_station_set.getString("station");
      }else
        throw new Exception(String.format("User %s does not have an assigned station.", username));
    }finally{
      s_station.close();
    }
    return u_station;
  }
  
  /**
   * Each code must be exactly three characters and is stored in uppercase, so "lhr" becomes "LHR".
   * Entries accumulate across calls, and the total after adding must be 2, 4 or 6, which fills one
   * to three tp name and manifest destination pairs.
   */
  public void setSecondaryTransitPoints(String ... tps) throws Exception{
    for(String tp : tps){
      if(null==tp || tp.trim().isEmpty() || tp.length()!=3)
        throw new Exception(String.format("Invalid transit point detected: '%s'", tp));
      
      transitPoints.add(tp.toUpperCase());
    }
    if(transitPoints.size()!=2 && transitPoints.size()!=4 && transitPoints.size()!=6)
      throw new Exception(String.format("Secondary TPs are not defined correctly: %s", transitPoints.toString()));
    else{
      System.out.printf("For Bill: %s Secondarty TPS: %s%n", bill.getAirBillNumber(),transitPoints.toString());
    }
    
  }
  
  /* Performs the gateway inserts; runs its own transaction when no user station is given.
   */
  private int performGatewayWIthHistory(Connection c, String username, int shipper_key, String route, String user_station) throws Exception{
    // A null station marks a stand-alone request: this method then looks up the station and
    // commits or rolls back itself.
    boolean single = (user_station==null);
    shipper = getAirwaybill().getShipper();
    consignee = getAirwaybill().getRecipient();
    shipper.setAddresses();
    consignee.setAddresses();
    // Validation runs before any SQL, so a missing field fails without touching the database.
    validateGatewayEntry(route);
    
    StringBuilder profiles_qry = new StringBuilder();
    profiles_qry.append("insert into profiles ( ibc_bill_num, ship_ref_num, ship_acct_num, cust_key, stage, tp1_name, tp1_import_date, tp1_man_dest, ");
    profiles_qry.append("origin, final_dest, contents, terms, num_pieces, num_unbagged,weight, value, description, consignee1, consignee2, con_street_1, con_street_2, ");
    profiles_qry.append("con_city, con_state, timex, outlying, tp2_name, tp2_man_dest, tp3_name, tp3_man_dest, tp4_name, tp4_man_dest ) values ( ?, ?, ?, ?, ?, ?, today, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    String profiles_d_query="insert into profiles_d ( profile_key, con_phone, second_ship_ref, service, packaging, insurance_amount ) values ( ?, ?, ?, ?, ?, ? );";
    String history_q="insert into history_d ( serial_key, change_type, user_name, hist_date) values ( ?, ?, ?, current )";
    String trueship_q="insert into trueship ( profile_key, name, address1, address2, city, state, zip, country, phone ) values ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
    String comment_qry="insert into comment_d ( comment_text, c_date, line_no, username, hist_date, serial_key ) values (  ?, current, ?, ?, current, ? )";
    String profilesx_qry="insert into profiles_x ( profile_key, px_code, px_val ) values( ?, ? , ?)";
    
    try{
      String tp1_station=user_station;
      if(single){
        c.setAutoCommit(false);
        // The user's station becomes tp1_name in the profiles row.
        tp1_station=calculateUserStation(c,username);
      }
      
      PreparedStatement statement = c.prepareStatement(profiles_qry.toString());
      int counter = 0;
      setItem(bill.getAirBillNumber(),statement,++counter);
      setItem(shipper.getShipperReferenceNumber(),statement,++counter);
      setItem(shipper.getShipperAccountNumber(),statement,++counter);
      // cust_key receives the shipper key and stage is fixed to "G".
      setItem(shipper_key, statement, ++counter);
      setItem("G",statement,++counter);
      setItem(tp1_station,statement,++counter);
      setItem(route,statement,++counter);
      setItem(getOriginCode(),statement,++counter);
      setItem(getDestinationCode(),statement,++counter);
      setItem(bill.getDefinition(),statement,++counter);
      setItem(bill.getPaymentOption(),statement,++counter);
      // The piece count fills both num_pieces and num_unbagged.
      setItem(bill.getPieces(),statement,++counter);
      setItem(bill.getPieces(),statement,++counter);
      setItem(setDBWeight(bill.getWeight()),statement,++counter);
      setItem(updateValue(bill.getDeclaredValue()
          ,bill.getConversionRate()
          ,bill.getLocale()),statement,++counter);
      setItem(bill.getDescription(),statement,++counter);
      //(String consigName, String busName, Statement statement, int counter)
      setItem(consignee.getName(),consignee.getCompanyName(),statement, ++counter);
      setItem(consignee.getCompanyName(),statement,++counter);
      setItem(consignee.getAddress(),statement,++counter);
      setItem(consignee.getAddress2(),statement, ++counter);
      setItem(consignee.getCity(), statement, ++counter);
      setItem(jointhem(", ", consignee.getState(), consignee.getZip()), statement,++counter);
      // timex receives the numeric transaction code.
      setItem(Integer.parseInt(transactionCode),statement,++counter);
      setItem(bill.getOutlying(), statement, ++counter,true);
      
      // Transit points fill parameters 25 to 30 in pairs. With two points, for example, parameters
      // 25 and 26 take them and the loop below binds nulls to 27 through 30.
      int ctr=0;
      for(String tp : transitPoints){
        setItem(tp, statement, ++counter);
        ctr++;
      }
      
      System.out.println("Completed "+ctr+" laps.");
      // Fill the remaining transit point columns with null.
      while(ctr<6){
        ctr++;
        System.out.println("set null time");
        setItem(null, statement, ++counter);
      }
      
      
      int result=statement.executeUpdate();
      // The Informix serial generated by the profiles insert becomes profile_key, the foreign key
      // for every later row, so this insert must run first. The cast requires a statement from the
      // Informix driver.
      int profile_key = ( (IfxStatement) statement ).getSerial(); statement.close();
      
      // profiles_d carries the consignee phone, the second shipper reference, service, packaging
      // and insurance, the last converted the same way as in fillPreparedStatement.
      result=preparedStatementUpdate(c,profiles_d_query,profile_key,
          consignee.getPhone(),
          shipper.getSecondShipperReferenceNumber(),
          bill.getServiceOption(),
          bill.getPackaging(),
          Double.parseDouble(updateValue(String.valueOf(bill.getInsurance()), 
              bill.getConversionRate(),
              Locale.US)));
      
      // trueship records the shipper's name and address under the same profile key.
      result=preparedStatementUpdate(c,trueship_q,profile_key,shipper.getName(),shipper.getAddress(),shipper.getAddress2(),
                shipper.getCity(), shipper.getState(),shipper.getZip(),
                shipper.getCountry(), shipper.getPhone());
			
			if(null!=getComments()){
			  List<String> list=setCommentList(getComments());
			  //Max Comment Line query
        String max_qry="select max(line_no) from comment_d where serial_key = ?";
        // New comment lines are numbered after the highest existing line_no for this key. With no
        // rows, max gives SQL NULL, getInt returns 0, and the first line becomes 1.
        ResultSet max_num=preparedStatementQuery(c,max_qry, profile_key);
			  int ln=0;
			  if(max_num.next())
			    ln=max_num.getInt(1);
			  finalize(max_num);
			  
			  for(String comment : list){
			    result=preparedStatementUpdateOptional(c,comment_qry,false, comment.toUpperCase(),++ln,username,profile_key);
			  }
			}

			// Adds the history entry with change type "A" for the requesting user.
			result=preparedStatementUpdateOptional(c,history_q,false,profile_key, "A", username);
			
			if(null!=consignee.getEmail()){
			  // profiles_x holds optional extras as code/value pairs: "M" for the consignee email
			  // and "t" for the tax id, each written only when non-null.
			  result=preparedStatementUpdateOptional(c, profilesx_qry, false, profile_key,"M",consignee.getEmail());
			}
			
			if(null!=consignee.getTaxID()){
			  result=preparedStatementUpdateOptional(c, profilesx_qry, false, profile_key,"t",consignee.getTaxID());
			}
			
      // Exposes the new profile key through the inherited serial_key field.
      this.serial_key=profile_key;
      
			if(single){
			  c.commit();
			}
			
			// The value returned is the update count of the last statement run, not of the
			// profiles insert.
			return result;
    }catch(Exception l){
      // Only a stand-alone request rolls back; with a caller-supplied station the exception is
      // rethrown and the caller decides.
      if(single){
        c.rollback();
      }
      l.printStackTrace(System.err);
      throw l;
    }finally{
      if(single){
        c.setAutoCommit(true);
      }
    }
  }
  
  private int performGatewayWithHistory(Connection c, String username, int shipper_key, String route) throws Exception{
    return performGatewayWIthHistory(c,username,shipper_key,route,null);
  }
  
  /* Checks the fields required for a gateway request.
   */
  private void validateGatewayEntry(String route) throws Exception{
    // Checks run in this order and the first blank or missing field sets the exception message.
    // Pieces go through the int overload, so 0 or a negative count fails.
    cannedValidityCheck(route,"The IBCROUTE entry has not been set.");
    cannedValidityCheck(bill.getAirBillNumber(),"The Tracking number for the shipment has not been set.");
    cannedValidityCheck(bill.getShipper().getShipperAccountNumber(),"Please specify an account number to bill.");
    cannedValidityCheck(getOriginCode(),"The Origin code has not been declared.");
    cannedValidityCheck(bill.getDefinition(),"The Contents has not been declared.");
    cannedValidityCheck(getDestinationCode(),"The Destinnation code has not been declared.");
    cannedValidityCheck(bill.getPaymentOption(),"Please select a payment option.");
    cannedValidityCheck(bill.getPieces(),"The shipment should have at least one piece.");
    cannedValidityCheck(bill.getWeight(),"The weight of the shipment has not been declared.");
    cannedValidityCheck(consignee.getName(),"The Shipment Consignee name can not be empty.");
  }
  
  private void cannedValidityCheck(int item, String message) throws Exception{
    if(item<1)
      throw new Exception(message);
  }
  
  private void cannedValidityCheck(String item, String message) throws Exception{
    if(null == item || item.trim().isEmpty())
      throw new Exception(message);
  }
  
  private List<String> setCommentList(String str){
    String separator="::";
    List<String> arr=new ArrayList<String>();
    // The limit of -1 keeps empty pieces, but an empty piece adds no lines because maxLineList's
    // loop does not run for it.
    String [] list=str.split(separator,-1);
    
    for(String strinput : list)
      arr.addAll(maxLineList(strinput));
    return arr;
  }
  
  /**
   * Cuts input into chunks of 40 characters, trimming what remains after each cut. A 95-character
   * string gives 40 characters, then the trimmed next 40, then the last 15 or fewer.
   */
  private List<String> maxLineList(String input){
    int max=40;
    List<String> list=new ArrayList<String>();
    while(input.length() > 0){
      int l=input.length();
      
      if(l>max){
        list.add(input.substring(0,max));
        input=input.substring(max);
        input=input.trim();
      }else{
        list.add(input.trim());
        input="";
      }  
    }
    return list;
  }
  
  /**
   * Joins the non-blank parts with the separator and skips null or blank ones, so all-blank input
   * returns "".
   */
  private String jointhem(String combine_str, String ... list){
    StringBuilder b=new StringBuilder();
    for(String input : list){
      if(null==input || input.trim().isEmpty()){
        // Skip missing parts.
      }else{
        if(b.length()>0){
          b.append(combine_str);
        }
        b.append(input);        
      }
    }
    return b.toString();
  }
}
