/*
 * Resolves airborne routing data for US zip codes, either from a fixed-width text table loaded
 * once from a file or from database tables reached through the connection methods inherited from
 * DBObject. getRoutingCodeFor scans the file lines. getRoutingInfoFor, calculateRegionalHubCode
 * and getNearestStationZipCode each query the US route table by a zip trimmed with cleanZip, and
 * calculateRegionalHubCode also consults the regional hub table. Database lookups that find no
 * row, or that fail inside their query block, return a marker string ("NF" or "-1") rather than
 * throwing.
 */
package com.privorix.shipment.impl.routing.airborne;

import com.privorix.development.utilities.file.FileUtility;
import com.privorix.shipment.DBObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class AbxRouting extends DBObject
{
	/**
	 * Source file for the routing lines; it is read only on the first getRoutingInfo call.
	 */
	private File routingTable;
	/**
	 * Cached lines of routingTable; it stays null until first needed and is never reloaded, so
	 * calling setRoutingTable after the first lookup does not change results.
	 */
	private Vector<String> routingInfo;
	/**
	 * Counts calls of both getRoutingInfoFor overloads; when it reaches 200 it resets to 0, and
	 * that call closes its connection rather than returning it to the pool.
	 */
	private int  counter = 0;

    private static final String US_ROUTE_TABLE      = "abx_route_fmt2g";
    private static final String CANADA_ROUTE_TABLE	= "abx_route_cansatwh";
    private static final String REGIONAL_HUB_TABLE  = "abx_hub";



	public AbxRouting()
	{
		
	}


	public AbxRouting(File routingTable)
	{
		setRoutingTable(routingTable);
	}



	public void setRoutingTable(File routingTable)
	{
		this.routingTable = routingTable;
	}



	/*
	 * scans the routing table lines (state, zip range start, zip range end, code)
	 * and stops at the first match or once the lines pass the given state
	 */
	public String getRoutingCodeFor(String State, String Zip)
	{
		// "NF" remains the result when no line matches both the state and the zip.
		String routingCode = "NF";

		Zip = cleanZip(Zip);

		String rangeStart = null;
		String rangeEnd = null;

		int size = getRoutingInfo().size();

		for(int i=0; i<size; i++)
		{
			String temp = getRoutingInfo().elementAt(i);

			// Each line is fixed width: a two-character state at 0-2, the five-digit range start
			// at 2-7, the range end at 7-12 and the six-character routing code at 12-18.
			String st = temp.substring(0, 2);

			// The lines are expected to be sorted by state, and the scan ends once a line's state
			// sorts after the requested one. For State "NY", a line starting "OH" gives a negative
			// compareTo and takes the else branch.
			if(isInRangeOrEqual(State, st))
			{
				rangeStart = temp.substring(2, 7);
				rangeEnd = temp.substring(7, 12);

				if(isBetweenOrEqual(Zip,  rangeStart, rangeEnd))
				{
					// Lines for earlier states also pass the lexical check, so a zip range match
					// alone is not enough; only a line for the exact state yields a code.
					if (State.equals(st))
					{
						routingCode = temp.substring(12, 18);
						// Setting i past size ends the loop after this match.
						i = size + 1;
					}
				}
			}
			else
				i = size + 1;
		}

		return routingCode;
	}




	protected boolean isInRangeOrEqual(String State, String st)
	{
		// Plain lexical comparison that is true when State sorts at or after st, e.g. "NY" against
		// "NJ".
		return State.compareTo(st) >= 0;
	}



	protected boolean isBetweenOrEqual(String Zip,  String aString, String bString)
	{
		// Comparing as ints puts "02134" inside the range "02000" to "02999"; non-numeric text
		// throws NumberFormatException to the caller.
		int zip = Integer.parseInt(Zip);
		int a   = Integer.parseInt(aString);
		int b   = Integer.parseInt(bString);

		return ((zip >= a) && (zip <= b));
	}



	/**
	 * Reduces a zip to its five-digit part: "12345-6789" becomes "12345" and "123456789" becomes
	 * "12345". A hyphen at index 0 is not cut, and input of five characters or fewer comes back
	 * unchanged.
	 */
	public static String cleanZip(String Zip)
	{
		int index = Zip.indexOf("-");

		if (index > 0)
			return Zip.substring(0, index);

		if (Zip.length() > 5)
			return Zip.substring(0, 5);

		return Zip;
	}



	protected Vector<String> getRoutingInfo()
	{
		if (routingInfo == null)
		{
			FileUtility fu = new FileUtility(routingTable);
			routingInfo = fu.getFileData();
		}

		return routingInfo;
	}
	
	
	public String getRoutingInfoFor(String Zip) throws Exception
	{		
		// The result is route_sort followed by route_hub from the first matching row.
		StringBuffer routingCode = new StringBuffer();		
		Connection c = getConnection();
		PreparedStatement s = null;
		
		try
		{
			// The zip is bound as the query parameter; buildQuery ignores its own argument.
			s = prepare(c, buildQuery(cleanZip(Zip)), cleanZip(Zip));

			ResultSet code = s.executeQuery();
			
			if(code.next())
			{
				routingCode.append(code.getString("route_sort"));
				routingCode.append(code.getString("route_hub"));
			}
			else
			{
				routingCode.append("NF");
			}
		}
		catch (Exception e)
		{
			// Any query failure maps to "NF"; the finally block still closes the statement and
			// releases the connection.
			return "NF";
		}
		finally
		{
			if (s != null)
				s.close();
			
			// every 200th use the connection is closed instead of being returned
			counter++;
			
			if (counter >= 200)
			{
				counter = 0;
				
				c.close();
			}
			else
				returnConnection(c);
		}
		
		return routingCode.toString();
	}
	
    
    /**
     * Works like the one-argument overload but also requires the row's state column to equal
     * State, and it shares the 200-call counter with that overload.
     */
    public String getRoutingInfoFor(String Zip, String State) throws Exception
    {        
        StringBuffer routingCode = new StringBuffer();        
        Connection c = getConnection();
        PreparedStatement s = null;
        
        try
        {
            s = c.prepareStatement(buildStateZipQuery(cleanZip(Zip), State));
            s.setString(1, cleanZip(Zip));
            s.setString(2, State);
            
            ResultSet code = s.executeQuery();
            
            if(code.next())
            {
                routingCode.append(code.getString("route_sort"));
                routingCode.append(code.getString("route_hub"));        
            }
            else
            {
                routingCode.append("NF");
            }
        }
        catch (Exception e)
        {
        	System.out.println("COUGHT EXCEPTION " + e.toString());
        	e.printStackTrace();
            return "NF";
        }
        finally
        {
            if (s != null)
                s.close();
            
            counter++;
            
            if (counter >= 200)
            {
                counter = 0;
                
                c.close();
            }
            else
                returnConnection(c);
        }
        
        return routingCode.toString();
    }

	protected String buildQuery(String Zip)
	{
		return "select * from " + US_ROUTE_TABLE + " where zip = ?";
	}
	
	
	private PreparedStatement prepare(Connection c, String query, String value) throws SQLException
	{
		PreparedStatement ps = c.prepareStatement(query);
		ps.setString(1, value);
		return ps;
	}
	
	
    protected String buildStateZipQuery(String Zip, String State)
    {
        return "select * from " + US_ROUTE_TABLE + " where zip = ? and state = ?";
    }	
    
    
    public String calculateRegionalHubCode(String originZip, String destZip) throws Exception
    {    	    
    	// "-1" is returned when no common hub yields a hub code, or on an exception.
    	String hubCode = "-1";    	
    	String stateCode = "";    	
    	String returnString = hubCode;    	
		Connection c = getConnection();
		
		try
		{
           // Each executeAndReturn call closes its own statement, so the statements are created
           // inline; a zip with no row yields "" and therefore no common hub.
           String originHubs = executeAndReturn(prepare(c, buildQuery(cleanZip(originZip)), cleanZip(originZip)), "regional_hub_codes");
           String destHubs   = executeAndReturn(prepare(c, buildQuery(cleanZip(destZip)), cleanZip(destZip)), "regional_hub_codes");            
             
           // This is the first origin hub character that also appears in the destination's hubs:
           // origin "ABC" and destination "XCB" give "B".
           String firstCommonChar = findCommonChar(originHubs, destHubs);
                                 	
           
           if (!firstCommonChar.equals("-1"))
        	{        		    
        		hubCode = executeAndReturn(prepare(c, buildHubCodeQuery(firstCommonChar), firstCommonChar), "hub_code");
        		
        		// A common hub with no row in the hub table leaves the result at "-1" instead of
        		// falling back to the state.
        		if (!hubCode.equals(""))
        			returnString = "T/" + hubCode;        		
           }
           else
           {             	
           	// Without a shared hub, the destination zip's state column is returned.
           	stateCode = executeAndReturn(prepare(c, buildQuery(cleanZip(destZip)), cleanZip(destZip)), "state");
           	
           	if (!stateCode.equals(""))
           		returnString = stateCode;
           }
       	}
		catch (Exception e)
		{
			System.out.println("Error Determining Regional Hub code For " + originZip + " : " + destZip);
			e.printStackTrace();
			return returnString;
       	}
		finally
		{    
			// Unlike getRoutingInfoFor, this always returns the connection to the pool and does
			// not touch counter.
			returnConnection(c);
		}
       	
       	return returnString;
    }

         



    /*
     * returns a string value for the given table column given a select* 
     * query and the column name.  If no row is found, it returns 
     * a empty string
     * 
     */
    private String executeAndReturn(Statement s,  String query, String table_column_name) throws Exception
    {
        String returnString = "";
        
		ResultSet set = s.executeQuery(query);
		
        if (set.next())
            returnString = set.getString(table_column_name);            
        
        try
        {
            s.close();
        }
        catch (Exception x)
        {
            System.out.println("Could Not close query Statement @ AbxRouting.executeAndReturn()");
            x.printStackTrace();
        }
        
        return returnString;
    }
    
    private String executeAndReturn(PreparedStatement s, String table_column_name) throws Exception
    {
        String returnString = "";
        
		// Only the first row is read. The statement is closed here, and a failure to close it is
		// printed but not rethrown.
		ResultSet set = s.executeQuery();
		
        if (set.next())
            returnString = set.getString(table_column_name);            
        
        try
        {
            s.close();
        }
        catch (Exception x)
        {
            System.out.println("Could Not close query Statement @ AbxRouting.executeAndReturn()");
            x.printStackTrace();
        }
        
        return returnString;
    }
    
    /*
     * finds and returns the first character that is common to the first two Strings parsed in.
     * First checks to see if any of the character in first exist in second.  
     * If any of the characters in first exist in second, then that character will be returned. 
     * if no character is found, or either String is null or empty, then it returns a -1
     * 
     */
    protected String findCommonChar(String firstHubs, String secondHubs)
    {
        char char1;
        String answer = "-1";
        
        if (firstHubs != null && secondHubs != null)
        {
	        try
	        {
	            // Trimming strips only outer whitespace, so an inner space can count as a common
	            // character.
	            firstHubs = firstHubs.trim();
	            secondHubs = secondHubs.trim();
	        	            
	            if (!firstHubs.equals("") && !secondHubs.equals(""))
	            {
		            for (int i=0; i<firstHubs.length(); i++)
		            {
		                char1 = firstHubs.charAt(i);
		                
		                if(secondHubs.indexOf(char1) != -1)
		                {
		                    return String.valueOf(char1);
		                }                
		            }
		            
		            return answer;
	            }
	            else
	                return answer;
	        }
	        catch (Exception t)
	        {
	            return answer;
	        }
        }
        else
            return answer;
    }
    
    protected String buildHubCodeQuery(String codeIndicator)
    {
    	 // Binds the one-character hub indicator found by findCommonChar; codeIndicator itself is
    	 // never placed in the SQL.
    	 return  "select * from " + REGIONAL_HUB_TABLE + " where hub_indicator= ?";
    }
    
    
    public String getNearestStationZipCode(String originZip) throws Exception
    {    	
    	// Only a few state values map to a fixed zip; any other state, no row, or a query failure
    	// leaves "NF".
    	String answer = "NF";
    	Connection c = getConnection();
    	PreparedStatement s = null;
    	
    	try
    	{
    		s = prepare(c, buildQuery(AbxRouting.cleanZip(originZip)), AbxRouting.cleanZip(originZip));
    		ResultSet rs = s.executeQuery();
    		
    		if (rs.next())
    		{
    			String state = rs.getString("state");
    			    			
    			if (state.equals("FL"))
    			{
    				answer = "33126";
    			}
    			else if (state.equals("CA"))
    			{
    				answer = "90045";
    			}
    			else if (state.equals("NY") || state.equals("NJ") || state.equals("PA") || state.equals("CT"))
    			{
    				answer = "11435";
    			}
    		}
		}
    	catch (Exception e)
		{
			System.out.println("Nearest Station could not be found");
			e.printStackTrace();	
			return answer;
		}
		finally
		{
			if (s != null)
				s.close();
			returnConnection(c);
		}
    	
    	return answer;
    }
}
