/*
 * Airwaybill that fetches new bill numbers from a network bill service and checks US state names
 * or codes against the state_c table. loadData() sends a generate command for the current vendor
 * to the host and port given to setHostAndPort() and keeps the reply in billNum;
 * generateAirbillNumber() retries that and strips the reply prefix, and the two range methods fill
 * an array by repeated calls, showing progress on the console or in a Swing ProgressMonitor.
 * validateState() and verifyShipperStateCode() share getStateQuery(), and validateState() falls
 * back to the in-memory stateCode and stateName arrays when the database call fails.
 * setHostAndPort() must be called before generating bills.
 */
package com.privorix.shipment.impl.db.informix;

import com.privorix.development.utilities.beans.StateValidation;
import com.privorix.development.utilities.net.IBCNetClient;
import com.privorix.development.utilities.text.TextUtilities;
import com.privorix.shipment.Airwaybill;

import java.awt.Component;
import java.awt.Toolkit;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.ProgressMonitor;

public class IBCAirwaybill extends Airwaybill implements StateValidation  { 

   public Statement s;
   public Thread runner;
   public Connection c;
   public String billNum;
   /**
    * TRIES is the total number of attempts per bill number; TIMETOWAIT is the pause in
    * milliseconds after each failed attempt.
    */
   private final int TRIES=2;
   private final int TIMETOWAIT=500;
   private boolean validateState = false;
   /**
    * Turned on only by setHostAndPort(); nothing here turns it off again.
    */
   private boolean useNetClient = false;
   private final boolean autoCloseNetClient = true;
   private IBCNetClient billClient;
   private String hostName;
   private int port;
   private String billVendor="airborne";
 
   public void loadData() throws Exception {
    if(this.getUseNetClient()) {
      String bill = "";
      // A fresh client is opened for every call and closed in the finally block, so billClient
      // afterwards holds an already finished client.
      billClient = new IBCNetClient(this.getHost(),this.getPort());
      try{
        billClient.send(this.getAirbillGenCommand());
        bill = billClient.receive();
        // A null reply leaves billNum as it was and the call still returns normally.
        if(bill != null) {
          // This exception is caught by the general catch below and rethrown as "Received Error
          // Message from Host: " followed by the reply.
          if (bill.startsWith("-ERR")) {
            throw new Exception(bill);
          }
          billNum=bill;
        }
      } catch ( IOException e) {
        throw new Exception("Could NOT Read from BILLCLIENT: IOException @ IBCAirwaybill.loadData()\n " + e.toString());
      } catch (Exception e) {
        throw new Exception("Received Error Message from Host: " + e.getMessage());
      } finally {
        try{ billClient.finish();
        } catch (Exception e) {
          System.out.println("Could Not Close BILLCLIENT @ IBCAirwaybill.loadData()");
        }
      }
    } else {
      throw new Exception("Host and Port NOT set. Use IBCAirwaybill.setHostAndPort()");
    }

   }

   /**
    * Synchronized because wait() needs this object's monitor; the wait releases it for up to
    * TIMETOWAIT ms. With TRIES 2: attempt 0 fails, waits, retries; attempt 1 fails, waits again,
    * then rethrows. "NF" is reached only if TRIES is zero or less.
    */
   public synchronized String generateAirbillNumber() throws Exception{
    for (int i=0;i<TRIES;i++) {
      try {
        this.loadData();
        return this.getCleanBillNumber();
      } catch (Exception e) {
          this.wait(TIMETOWAIT);
          System.out.println(i +" Exception: "+e);
          if (i==(TRIES-1)) throw e;
      }
    }
    return "NF";
   }

   /**
    * Fills the given array in place and returns the same array; an exception on any entry stops
    * the loop, leaving earlier entries already filled.
    */
   public synchronized String[] generateAirbillNumberRange(String[] airbillArray) throws Exception {
      char[] progress = new char[] {'-','\\','|','/'};
      int progressCycle = 0;
      System.out.print("Generating "+ airbillArray.length
                          +" Airwaybill Numbers..........");
      for(int i=0;i<airbillArray.length;i++) {
         airbillArray[i]=this.generateAirbillNumber();
         Thread.sleep(100);
         // The backspace after each character makes the next spinner character overwrite it.
         System.out.print(progress[progressCycle] + "\b");
         // Masking with 3 cycles the spinner index 0, 1, 2, 3, 0; for example (3+1)&3 is 0.
         progressCycle = (progressCycle+1) &3;
      }
      System.out.println("....DONE.");
      return airbillArray;
   }
   public synchronized String[] generateAirbillNumberRange(
                                     String[] airbillArray, Component parent)
                                             throws Exception {
     String message = "Generating "+ airbillArray.length + " Airwaybill Numbers.";
     System.out.println(message);
     ProgressMonitor pm = new ProgressMonitor(parent,"Generating Airwaybills",
                                               "",0, airbillArray.length);
     // The monitor runs from 0 to the array length, so i covers every index; setProgress(i+1)
     // reaching the maximum on the last bill closes the dialog.
     for(int i=pm.getMinimum();i<pm.getMaximum();i++) {
       airbillArray[i]=this.generateAirbillNumber();
       String note = (i+1) + " bills generated.";
       pm.setNote(note);
       pm.setProgress(i+1);
       Thread.sleep(1000);
     }
     Toolkit.getDefaultToolkit().beep();
     return airbillArray;
   }


   /**
    * Drops the first three characters of the reply and trims the rest, so a reply "abc 123 "
    * yields "123"; throws if billNum is null or shorter than three characters.
    */
   public String getCleanBillNumber() {
     return billNum.substring(3).trim();
   }

   /**
    * The input is uppercased and trimmed, then true is returned when the query finds any row. If
    * anything in the database path throws, the answer comes from findIndexOf() on the same
    * normalised string instead.
    */
   public boolean validateState(String state){
    state = state.toUpperCase();
    state = state.trim();
    boolean stateMatch = false;
    try{
      Connection connc = this.getConnection();
      PreparedStatement stat = null;
      try{
        stat = this.getStateQuery(connc, state);
        ResultSet rs = stat.executeQuery();
        if(rs.next()) {
          stateMatch = true;
        }
      }finally{
        if(stat != null) stat.close();
        // The connection is returned in the finally block even when the query fails.
        this.returnConnection(connc);
      }
      return stateMatch;
    } catch (Exception e) {
      System.out.println("Exception caught. Perform Alternative check.");
      e.printStackTrace(System.out);
      if (this.findIndexOf(state) >= 0) stateMatch = true;
    }
    return stateMatch;
  }

  /**
   * Linear scan comparing both the name and the code array at each index; setting i to the length
   * ends the loop at the first match. Returns -1 when nothing matches, and expects stateName to be
   * at least as long as stateCode.
   */
  public int findIndexOf(String code) {
    int index = -1;
    for (int i=0;i<stateCode.length;i++) {
      if(stateName[i].equals(code) || stateCode[i].equals(code)) {
        index = i;
        i = stateCode.length;
      }
    }
    return index;
  }

  public void setValidateState(boolean validateState){
    this.validateState = validateState;
  }


  /**
   * No bounds check, so the -1 that findIndexOf() returns for no match throws here.
   */
  public String getStateCodeAt(int index) {
    return stateCode[index];
  }

  public boolean getValidateState(){
    return validateState;
  }

  // Builds the state lookup with the state code and proper-cased name bound as parameters
  private PreparedStatement getStateQuery(Connection connc, String stateName) throws SQLException {
    final StringBuilder query = new StringBuilder();
    query.append("select * from state_c ");
    query.append("where ctry_code = \"US\" and ");
    query.append("(ste_type =\"C\" or ste_type=\"O\") ");
    query.append("and (ste_code = ? or ste_name = ?)");
    PreparedStatement stat = connc.prepareStatement(query.toString());
    // The code is bound uppercased and the name proper-cased, so one parameter set matches either
    // spelling of the state.
    stat.setString(1, stateName.toUpperCase());
    stat.setString(2, TextUtilities.showProper(stateName));
    return stat;
  }

  /**
   * Only acts when the shipper country reads as US in one of the listed forms; the shipper's state
   * is then replaced with ste_code from the first matching row, and left unchanged when no row
   * matches or the lookup throws.
   */
  public void verifyShipperStateCode() {
    String shippercountry = this.getShipper().getCountry().toUpperCase().trim();
    if (shippercountry.equals("US") ||
       shippercountry.equals("USA") ||
       shippercountry.contains("U.S.") ||
       shippercountry.contains("UNITED STATES")) {
        String state = this.getShipper().getState().toUpperCase().trim();
        try{
          Connection connc = this.getConnection();
          PreparedStatement stat = null;
          try{
            stat = this.getStateQuery(connc, state);
            ResultSet rs = stat.executeQuery();
            if(rs.next()) {
              this.getShipper().setState(rs.getString("ste_code"));
            }
          }finally{
            if(stat != null) stat.close();
            this.returnConnection(connc);
          }
        } catch (Exception e) {
          System.out.println("SHIPPER STATE Not validated.");
        }
    }
  }

  /**
   * Besides storing the address, this is what makes loadData() use the network client instead of
   * throwing.
   */
  public void setHostAndPort(String host, int port){
    hostName = host;
    this.port = port;
    this.setUseNetClient(true);
  }

  private String getHost(){
    return hostName;
  }

  private int getPort(){
    return port;
  }

  /**
   * With the default vendor the command is "rpc generate_bill vendor airborne timeout 30".
   */
  public String getAirbillGenCommand() {
    return "rpc generate_bill vendor " +this.getBillVendor() + " timeout 30";
  }

 public void setBillVendor(String billVendor) {
    // Stored lowercased, so the command always carries the vendor in lower case.
    this.billVendor = billVendor.toLowerCase();
  }

  public String getBillVendor() {
    return billVendor;
  }

  private void setUseNetClient(boolean useNetClient){
    this.useNetClient = useNetClient;
  }

  public boolean getUseNetClient() {
    return this.useNetClient;
  }

  private void init(){
    billClient = new IBCNetClient(getHost(),getPort());
  }

  public void endClient() throws Exception {
    billClient.finish();
  }

  /**
   * Creates a client lazily on first use; loadData() does not go through here and always opens its
   * own.
   */
  public IBCNetClient getNetClient() {
     if (billClient == null) {
        System.out.println("INITIALZE BILL CLIENT");
        this.init();
      }
    return billClient;
  }
}
