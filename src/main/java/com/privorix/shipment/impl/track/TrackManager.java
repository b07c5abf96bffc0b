/*
 * Looks up the shipper name for one airbill number in holding_tank, using a connection checked out
 * of the inherited JDBC pool. The airbill number must be set before track(); otherwise
 * getTrackingQuery throws after the checkout, and the outer finally still checks the connection
 * back in. A missing row yields "NF".
 */
package com.privorix.shipment.impl.track;

import com.privorix.shipment.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TrackManager extends DBObject
{
	private String airbillNumber;
	
	private Connection conn;
	
	
	public TrackManager()
	{
		
	}
	
	
	
	public TrackManager(String airbillNumber)
	{
		setAirbillNumber(airbillNumber);
	}
	
	
	
	public void setAirbillNumber(String airbillNumber)
	{
		this.airbillNumber = airbillNumber;
	}
	
	
	
	public String getAirbillNumber()
	{
		return airbillNumber;
	}
	
	public String track() throws Exception
	{
		String status = "NF";
		
		conn = (Connection)getJDBCConnectionPool().checkOut();
		
		try
		{
			PreparedStatement s = conn.prepareStatement(getTrackingQuery());
			try
			{
				s.setString(1, getAirbillNumber());
				
				ResultSet res = s.executeQuery();
				
				if(res.next())
					status = res.getString("shpr_name");	
			}
			finally
			{
				// The inner finally closes the statement before the outer one returns the
				// connection to the pool.
				s.close();
			}
		}
		finally
		{
			getJDBCConnectionPool().checkIn(conn);
		}
		return status;
	}
	
	
	private String getTrackingQuery() throws Exception
	{
		if (getAirbillNumber() == null)
			throw new Exception("AIRBILL NUMBER NOT SPECIFIED!!!!!");
		else
			return "select shpr_name from holding_tank where ibc_bill_num = ?";
	}
}
