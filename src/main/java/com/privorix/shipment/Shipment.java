package com.privorix.shipment;

import com.privorix.courier.Customer;
import com.privorix.development.utilities.PersistantObject;

/**
 * A class for storing and retrieving shipment information.
 * This class provides two main purposes:
 * <ol>
 *  <li> It provides an interface to outside world for this class and
 *       may be used by all shipping carriers.
 *  <li> It will guarantee that certain shipment attributes are set
 *       when or before a particular value is set.
 * </ol>
 */
public class Shipment extends DBObject implements PersistantObject, Runnable {
    public Airwaybill bill;
    public String deliveredDate;
    public String originCode;
    public String destinationCode;
    protected String pickupAddress;
    public boolean delivered;
    public boolean newFlag             = true;
    public boolean homePickup          = false;
    public String routingInfo;
    public packingSlip packSlip;
    public String delivery_confirmation;
    public int serial_key;

    /**
     * See {@link Airwaybill} for more information
     * 
     */
    public Airwaybill getAirwaybill() {
        // Created lazily, so this never returns null and getTrackingNumber and getPickup always
        // have a bill.
        if (bill == null) {
            bill = new Airwaybill();
        }
        return bill;
    }
    
    /**
     * See {@link Airwaybill} for more information
     * 
     */
    public void setAirwaybill(Airwaybill bill) {
        this.bill = bill;
    }
    
    /**
     * Shipment Method that should overriden by a child class.
     * 
     */
    public void setOriginCode(String originCode) {
        this.originCode = originCode;
    }
    
    /**
     * Shipment Method that should overriden by a child class.
     * 
     */
    public String getOriginCode() {
        return originCode;
    }
    
    /**
     * (SetDestination) Shipment Method that should overriden by a child class.
     * 
     */
    public void setDestinationCode(String destinationCode) {
        this.destinationCode = destinationCode;
    }
    
    /**
     * Shipment Method that should overriden by a child class.
     * 
     */
    public String getDestinationCode() {
        return destinationCode;
    }
    
    public void setDeliveryConfirmation(String confcode) {
        delivery_confirmation = confcode;
    }
    
    public String getDeliveryConfirmation() {
        return delivery_confirmation;
    }
    
    /**
     * Delivered Date or null if the package hasn't been delivered.
     * 
     */
    public String getDeliveredDate(){
        return deliveredDate;
    }
    
    /**
     * Method that should overriden by a child class to automatically set the date
     * timestamp and set the delivery status equal to true.
     * 
     */
    public void setDeliveredDate(String deliveryDate) {        
        
        // Any call marks the shipment delivered, even with a null date.
        if (!hasBeenDelivered()){
            setDelivered(true);
        }
        
        this.deliveredDate = deliveryDate;
    }
    
    /**
     * Has this shipment been delivered?
     * 
     */
    public boolean hasBeenDelivered(){
        return delivered;
    }
    
    /**
     * Only set the delivered boolean
     * 
     */
    public void setDelivered(boolean delivered){
      // Only the flag changes; setDelivered(false) leaves a stored date in place.
      this.delivered = delivered;
    }
    
    /**
     * Get the approriate tracking number from the main shipment airbill number
     * 
     */
    public String getTrackingNumber() {
        return getAirwaybill().getAirBillNumber();
    }
    
    /**
     * Load Data interface method
     * 
     */
    public void loadData() throws Exception { }
    
    /**
     * Save Data interface method
     * 
     */
    public void saveData() throws Exception { }
    
    /**
     * Destroy Data interface method
     * 
     */
    public void destroyData() throws Exception { }
    
    /**
     * LoadData has been called already
     * 
     */
    public boolean isNew() {
        // True until a subclass calls setNew(false).
        return newFlag;
    }
    
    /**
     * LoadData has been called already
     * 
     */
    protected void setNew(boolean newFlag) {
        this.newFlag = newFlag;
    }
    
    /**
     * A public overrider pickup address if the user wants to use a different PU address.
     * 
     */
    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }
    
    /**
     * An overriden pickup address if the user wants to use a different PU address.
     * 
     */
    public String  getPickupAddress() {
        return pickupAddress;
    }
    
    public boolean getPickup() {
        return this.getAirwaybill().getPickup(); //get this.pickup from the bill
    }
    
    /**
     * If the package is not picked up, has the user chosen to pickup at their
     * current address?
     * <p> The following should be checked to obtain for the truest PU at home
     * bill.getPickup() == false
     * pickupAtHome() == true 
     * 
     */
    public boolean pickupAtHome() {
        return homePickup;
   }
    
    /**
     * Set the home Pick up flag for this shipment
     * 
     */
    public void setPickupAtHome(boolean homePickup) {
        this.homePickup = homePickup;
    }
    
    public String getRoutingInfo() {
        return routingInfo;
    }
    
    @Override
    public void run( ) {
      // Lets saveData run on its own thread. Exceptions are printed and swallowed, so the starter
      // never sees a failed save.
      try {
	this.saveData();
      } catch (Exception e) {
	e.printStackTrace();
	System.out.println(e);
      }
      
    }
    
    public packingSlip getPackingSlip() {
        // Created lazily on first access, so this never returns null.
        if(packSlip == null ){
            packSlip = new packingSlip();
        }
        return packSlip;
    }
    
    /**
     * An inner class, so each slip belongs to the Shipment that created it. Quantities are stored
     * as text and never parsed.
     */
    public class packingSlip {
        private Customer sold_to_cust;
        private String orderNum;
        private String ordered;
        private String shipped;
        private String itemnum;
        private String desc;
        private String instructions;
        
        public packingSlip() {
            
        }
        
        public void setSoldToCustomer(Customer sold_to_cust){
            this.sold_to_cust = sold_to_cust;
        }
        
        public Customer getSoldToCustomer(){
            return sold_to_cust;
        }
        
        public void setOrderNum( String orderNum ) {
            this.orderNum = orderNum;
        }
        
        public String getOrderNum() {
           return orderNum;
        }
        
        public void setInstructions(String instructions) {
            this.instructions = instructions;
        }
        
        public String getInstructions() {
            return instructions;
        }
        
        public void setQuantityOrdered(String ordered) {
            this.ordered = ordered;
        }
        
        public String getQuantityOrdered() {
            return ordered;
        }
        
        public void setQuantityShipped( String shipped) {
            this.shipped = shipped;
        }
        
        public String getQuantityShipped() {
            return shipped;
        }
        
        public void setItemNumber( String itemnum ) {
            this.itemnum = itemnum;
        }
        
        public String getItemNumber() {
            return itemnum;
        }
        
        public void setDescription(String desc) {
            this.desc = desc;
        }
        
        public String getDescription() {
            return desc;
        }
    }
    
} //Shipment
