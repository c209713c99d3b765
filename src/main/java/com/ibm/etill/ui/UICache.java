package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSCassette;
import com.ibm.etill.framework.clientapi.PSMerchant;
import com.ibm.etill.framework.clientapi.PSMerchantAccount;
import com.ibm.etill.framework.clientapi.PSMerchantCassetteSettings;
import com.ibm.etill.framework.clientapi.PSPaymentServer;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the cache of data obtained from the Payment Server.
 */

public class UICache implements PaymentCommandConstants, UIConstants {

  /**
	 * Returns the copyright information
	 */
	private static String Copyright() {
		return(" Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  " +
		"All Rights Reserved.   " +
		"US Government Users Restricted Rights - Use, duplication or " +
		" disclosure restricted by GSA ADP Schedule Contract with Example Corp.");
	}
	
    // Cached Payment Server object.
    private static PSPaymentServer psCache = null;

    /**
     * Invalidate the Payment Server cache.
     */
    public synchronized void invalidatePaymentServerCache() {
        psCache = null;
    }
    
    private synchronized void putPaymentServerInCache(PSPaymentServer payServer) {
        psCache = payServer;
    }
    
    private synchronized PSPaymentServer getPaymentServerFromCache() {
        return psCache;
    }

    /** 
     * Return the PSPaymentServer object represented in this system. If there is an 
     * object in the cache, return that object, else query the Payment Server
     * for the object, put it in the cache, and return it.
     */
     public PSPaymentServer getPaymentServer(Handler handler) throws PaymentServerAuthorizationException,
             PaymentServerCommunicationException {
        
        UISession uiSession = handler.getUISession();
		// Only the psadmin role may read the Payment Server object. UIException is thrown without
		// being declared, so it is unchecked.
		if (!uiSession.getRole().equals("psadmin"))
			throw new UIException("User is not authorized to access the Payment Server cache!");
        PSPaymentServer cached = getPaymentServerFromCache();
        if (cached != null) {
            return cached;
        }
        else {
            invalidatePaymentServerCache();
			CALWorkItem wi = new CALWorkItem("QUERYPAYMENTSERVER", uiSession.getUserid(),
				uiSession.getPassword(), uiSession.getPMAuthObject());
            PaymentServerResponse result = handler.getResult(wi, true);
            short prc = result.getPrimaryRC();
			// A non-zero primary code aborts with both codes, and nothing is cached.
			if (prc != 0) {
				short src = result.getSecondaryRC();
				throw new UIException(prc,src);
			}
            Enumeration objects = result.getObjects();
            PSPaymentServer payServer;
			// Only the first object in the response is used and cached. An empty response raises
			// UIException.
			if (objects.hasMoreElements()) {
				payServer = (PSPaymentServer) objects.nextElement();
				putPaymentServerInCache(payServer);
				return payServer;
			}
			else
			    throw (new UIException("Payment Server object not found!"));
        }
	}
    
    // Cached cassettes, keyed on cassette name.
    private static Hashtable cCache = new Hashtable();
    /**
     * True only after an unfiltered query has loaded every cassette. A lookup by name does not
     * depend on it.
     */
    private static boolean gotAllCassettes = false;
    
    /**
     * Return a list of all the cassette keys in the cache. 
     *
     * @return Enumeration Object that is a collection of object keys.
     */
    public Enumeration getCassetteKeys() {
        // The enumeration walks the table that is current at call time. An invalidation that
        // replaces cCache does not affect it.
        return cCache.keys();
    }
    
    /**
     * Invalidate the Cassette cache.
     */
    public synchronized void invalidateCassetteCache() {
        cCache = new Hashtable();
        gotAllCassettes = false;
    }

    private synchronized void putCassetteInCache(PSCassette cassette) {
        cCache.put(cassette.getCassetteName(), cassette);
    }
    
    private synchronized PSCassette getCassetteFromCache(String cassetteName) {
        return (PSCassette) cCache.get(cassetteName);
    }

    /**
     * Get the cassettes from the cache if they are there, otherwise get them from the
     * Payment Server.
     *
     * @param handler The Handler object.
     * @param cassetteName The cassette we are looking for, or all of them.
	 * @return The Vector of PSCassette objects.
     */
    public Vector getCassettes(Handler handler, String cassetteName) 
        throws PaymentServerAuthorizationException, 
               PaymentServerCommunicationException {
        Vector cassettes;
        
        //Only 'psadmin' is allowed to get and list cassettes.
        UISession uiSession = handler.getUISession();
        if (!uiSession.getRole().equals("psadmin"))
            throw new UIException("User is not authorized to access the Cassette cache!");
        
		// A name that is not cached falls through to the query below.
		if (cassetteName != null) {
			PSCassette cassette = getCassetteFromCache(cassetteName);
			if (cassette != null) {
			    handler.dBug.append("<p>Cassette " + cassetteName + " loaded from cache!");
			    cassettes = new Vector();
			    cassettes.addElement(cassette);
				return(cassettes);
			}
		}
		else {
		    // An unfiltered request is served from the cache only after an unfiltered load.
		    // Otherwise it falls through to the query below.
		    if (gotAllCassettes) {
				cassettes = new Vector();
				Enumeration e = cCache.elements();
				while (e.hasMoreElements())
				    cassettes.addElement((PSCassette) e.nextElement());
				return(cassettes);
		    }
		}
        // Any miss, whether for one name or for the full list, drops every cached cassette and
        // clears gotAllCassettes before querying. After a single-name query the cache holds only
        // what that query returned, so a later request for all cassettes goes back to the Payment
        // Server.
        invalidateCassetteCache();
        
        //Request the payment server for the cassette(s).
        CALWorkItem wi = new CALWorkItem("QUERYCASSETTES", uiSession.getUserid(),
            uiSession.getPassword(), uiSession.getPMAuthObject());
		if (cassetteName != null)
   			wi.addToParameters("CASSETTENAME", cassetteName);        
        PaymentServerResponse result = handler.getResult(wi, true);
        
        short prc = result.getPrimaryRC();
		if (prc != 0) {
			short src = result.getSecondaryRC();
			throw new UIException(prc,src);
		}

        cassettes = new Vector();
        
        Enumeration e = result.getObjects();
        //Create the response for the user from each object in the Payment Server response
        while (e.hasMoreElements()) {
            PSCassette cassette = (PSCassette)e.nextElement();
            cassettes.addElement(cassette);
            putCassetteInCache(cassette);
        }
		// Only an unfiltered query marks the cache complete. A filtered query leaves the flag
		// false, as the invalidation above set it.
		if (cassetteName == null)
	        gotAllCassettes = true;
        return cassettes;
    }
    
    /**
     * Get the cassette from the cache if it is there, otherwise get it from the
     * Payment Server.
     *
     * @param handler The Handler object.
     * @param cassetteName The cassette we are looking for.
	 * @return The PSCassette object, or null if none is found.
     */
    public PSCassette getCassette(Handler handler, String cassetteName) 
        throws PaymentServerAuthorizationException, 
               PaymentServerCommunicationException {
		// A null name returns null before getCassettes runs its role check.
		if (cassetteName == null)
			return null;
		Vector cassettes;
		PSCassette cassette;

		cassettes = getCassettes(handler, cassetteName);
		if (cassettes.size() == 0)
			cassette = null;
		else
	    	cassette = (PSCassette) cassettes.firstElement();
		return cassette;
    }
        
    // Cached merchant cassette settings, keyed on merchant number.
    private static Hashtable mcCache = new Hashtable();
    /**
     * Holds merchant numbers in the order they were put, newest at index 0. It is used to pick the
     * entry to evict.
     */
    private static Vector merchantCassetteIndex = new Vector();
    
    /**
     * Return a list of all the merchant cassette keys in the merchant cassette cache,
     * these are the merchant numbers. 
     *
     * @return Enumeration Object that is a collection of object keys.
     */
    public Enumeration getMerchantCassetteKeys() {
        return mcCache.keys();
    }

    /**
     * Return the cassette names of the merchant cassettes in the merchant cassette cache
     * with passed in key.
     *
     * @param merchantNumber Merchant Number of cached cassettes to be returned.
     * @return Enumeration Object that is a collection of cassette names.
     */
    public Enumeration getMerchantCassetteValues(String merchantNumber) {
        // merchantNumber must be cached and non-null. Otherwise Hashtable.get throws, or ht is
        // null and keys() throws NullPointerException.
        Hashtable ht = (Hashtable) mcCache.get(merchantNumber);
        return(ht.keys());
    }
        
    /**
     * Invalidate the merchant cassette cache.
     */
    public synchronized void invalidateMerchantCassetteCache() {
        mcCache = new Hashtable();
        merchantCassetteIndex = new Vector();
    }

    /**
     * Invalidate merchant cassettes in the merchant cassette cache for given
     * merchant number. 
     * @param merchantNumber  merchant number of cached cassettes to be invalidated
     */
    public synchronized void invalidateMerchantCassettesInCache(String merchantNumber) {
        removeFromMerchantCassetteCache(merchantNumber);
    }

    private synchronized void removeFromMerchantCassetteCache(String merchantNumber) {
        mcCache.remove(merchantNumber);
        merchantCassetteIndex.removeElement(merchantNumber);
    }
    
    private synchronized void putMerchantCassettesInCache(String merchantNumber, Hashtable merchantCassettes) {
        // Holds at most 5000 merchants. The index keeps the most recently put merchant at position
        // 0, so lastElement() is the one put earliest among those still cached.
        if (mcCache.size() >= MAX_MERCHANTCASSETTES_IN_CACHE) {
            // Evict the least recently added merchant
            String mNum = (String) merchantCassetteIndex.lastElement();
            removeFromMerchantCassetteCache(mNum);
        }
        mcCache.put(merchantNumber, merchantCassettes);
        merchantCassetteIndex.removeElement(merchantNumber);
        merchantCassetteIndex.insertElementAt(merchantNumber, 0);
    }
    
    private synchronized PSMerchantCassetteSettings getMerchantCassetteFromCache(String cassetteName, String merchantNumber) {
        Hashtable merchantCassettes = (Hashtable) mcCache.get(merchantNumber);
        if (merchantCassettes != null) {
            return (PSMerchantCassetteSettings) merchantCassettes.get(cassetteName);
        }
        return null;
    }

    /**
     * Returns null when the merchant is not cached, and an empty Vector when it is cached with no
     * settings. The caller treats only null as a miss.
     */
    private synchronized Vector getMerchantCassettesFromCache(String merchantNumber) {
        Vector merchantCassettes = new Vector();
        Hashtable merCassettes = (Hashtable) mcCache.get(merchantNumber);
        if (merCassettes != null) {
            Enumeration enumeration = merCassettes.elements();
            while (enumeration.hasMoreElements()) {
                merchantCassettes.addElement((PSMerchantCassetteSettings) enumeration.nextElement());
            }
            return merchantCassettes;
        }        
        return null;
    }

    /**
     * Get the merchant cassettes from the cache if they are there, otherwise get them from the
     * Payment Server.
     *
     * @param handler The Handler object.
     * @param cassetteName The cassette we are looking for, or all of them.
     * @param merchantNumber  the merchant number of the merchant whose merchant cassette settings are 
     *                        desired, or all of them.
     * @return The Vector of PSMerchantCassetteSettings objects.
     */
    public Vector getMerchantCassettes(Handler handler, String cassetteName, String merchantNumber)
        throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        Vector merchantCassettes;
        
        //Only 'psadmin' is allowed to get and list all merchants.
        UISession uiSession = handler.getUISession();
        // Without a session the result is an empty Vector rather than an exception.
        if (uiSession == null)
            return new Vector();
        // Users other than psadmin may only ask for a merchant in their own session's list.
        if (!uiSession.getRole().equals("psadmin"))
            if (!uiSession.getMerchantNumbers().contains(merchantNumber))
                throw new UIException("User is not authorized to access the Merchant Cassette cache!");
		// A cassette name without a merchant number is rejected, because settings are keyed first
		// on the merchant.
		if (merchantNumber == null && cassetteName != null)
			throw new UIException("Violated internal assertion - caller misused getMerchantCassettes");

		// An unfiltered listing is refused for psadmin once there are more than 500 merchants, the
		// same number getMerchants passes as RETURNATMOST.
		if (uiSession.getRole().equals("psadmin") && getMerchantCount(handler) > MAX_MERCHANTS && merchantNumber == null) 
			throw new UIException("Violated internal assertion - caller misused getMerchantCassettes - too many merchants");

        merchantCassettes = new Vector();
        
        if (merchantNumber == null) {
        
            // The cache counts as complete only when it holds exactly one entry per merchant
            // counted. A merchant that was evicted or invalidated sends the call back to the
            // Payment Server.
            if (mcCache.size() == getMerchantCount(handler)) {
                Enumeration e = mcCache.elements();
                while (e.hasMoreElements())
                {
                    Hashtable ht = (Hashtable) e.nextElement();
                    Enumeration e2 = ht.elements();
                    while (e2.hasMoreElements()) {
                        merchantCassettes.addElement((PSMerchantCassetteSettings) e2.nextElement());
                    }
                }
                return merchantCassettes;
            }
            else {
                CALWorkItem wi = new CALWorkItem("QUERYPAYSYSTEMS", uiSession.getUserid(),
                    uiSession.getPassword(), uiSession.getPMAuthObject());
                //Create this structure so we can map the merchant cassettes to the correct merchants
                Vector merchants = getMerchants(handler, null);
                // Every merchant gets a table, empty or not, before the settings are sorted in.
                // Merchants with no cassette settings are then cached too, so mcCache.size() can
                // reach the merchant count and the next unfiltered call is served from the cache.
                Hashtable ht = new Hashtable();
            
                //loop thru merchant vector to fill table with string key and table value
                Enumeration enumeration = merchants.elements();
                while (enumeration.hasMoreElements()) {
                    PSMerchant merchant = (PSMerchant) enumeration.nextElement();
                    ht.put(merchant.getMerchantNumber(), new Hashtable());
                }
        
                PaymentServerResponse result = handler.getResult(wi, true);
                short prc = result.getPrimaryRC();
                if (prc != 0) {
                    short src = result.getSecondaryRC();
                    throw new UIException(prc,src);
                }

                Enumeration e = result.getObjects();
                while (e.hasMoreElements()) {
                    PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) e.nextElement();
                    merchantCassettes.addElement(merchantCassette);
                    // Each returned setting must name a merchant listed by getMerchants. Otherwise
                    // ht has no table for it and the put below throws NullPointerException.
                    Hashtable mcHashtable = (Hashtable) ht.get(merchantCassette.getMerchantNumber());
                    mcHashtable.put(merchantCassette.getCassetteName(), merchantCassette);
                }
    
                Enumeration merchantNumbers = ht.keys();
                while (merchantNumbers.hasMoreElements()) {
                    String mNum = (String) merchantNumbers.nextElement();
                    Hashtable merCassettes = (Hashtable) ht.get(mNum);
                    putMerchantCassettesInCache(mNum, merCassettes);
                }
                return merchantCassettes;
            }
        }
        
        if (cassetteName != null) { //they probably wanted a single, specific cassette
            
            PSMerchantCassetteSettings merchantCassette = getMerchantCassetteFromCache(cassetteName, merchantNumber); 
        
            // A merchant whose table is cached but lacks this cassette also counts as a miss. The
            // whole set of settings for the merchant is then fetched and cached, and only the
            // matching cassette is returned. An unknown cassette name gives an empty Vector.
            if (merchantCassette == null) {
                CALWorkItem wi = new CALWorkItem("QUERYPAYSYSTEMS", uiSession.getUserid(),
                    uiSession.getPassword(), uiSession.getPMAuthObject());
                wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                
                PaymentServerResponse result = handler.getResult(wi, true);
                
                if (result.getPrimaryRC() != 0) {
                    throw new UIException(result.getPrimaryRC(),result.getSecondaryRC());
                }
                
                Hashtable merchantCassettesToPutInCache = new Hashtable();
                Enumeration objects = result.getObjects();
                while (objects.hasMoreElements()) {
                    merchantCassette = (PSMerchantCassetteSettings) objects.nextElement();
                    if (merchantCassette.getCassetteName().equals(cassetteName)) {
                        merchantCassettes.addElement(merchantCassette);
                    }
                        //store everything in order to cache it!
                    merchantCassettesToPutInCache.put(merchantCassette.getCassetteName(), merchantCassette);
                }
                
                putMerchantCassettesInCache(merchantNumber, merchantCassettesToPutInCache);
                return merchantCassettes;
            }
            else
            {
                handler.dBug.append("<p>Merchant cassette " + merchantCassette.getCassetteName() + ", " + merchantCassette.getMerchantNumber() + " loaded from cache!");
                merchantCassettes.addElement(merchantCassette);
                return merchantCassettes;
            }
        }
        else { //they want all the cassettes for this merchant
            // null means the merchant is not cached. A cached merchant with no cassettes gives an
            // empty Vector and is returned as a hit.
            merchantCassettes = getMerchantCassettesFromCache(merchantNumber);
            if (merchantCassettes == null) {
                CALWorkItem wi = new CALWorkItem("QUERYPAYSYSTEMS", uiSession.getUserid(),
                    uiSession.getPassword(), uiSession.getPMAuthObject());
                wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                
                PaymentServerResponse result = handler.getResult(wi, true);
                
                if (result.getPrimaryRC() != 0) {
                    throw new UIException(result.getPrimaryRC(),result.getSecondaryRC());
                }
                
                Hashtable merchantCassettesToPutInCache = new Hashtable();
                merchantCassettes = new Vector();
                Enumeration objects = result.getObjects();
                while (objects.hasMoreElements()) {
                    PSMerchantCassetteSettings merchantCassette = (PSMerchantCassetteSettings) objects.nextElement();
                    merchantCassettes.addElement(merchantCassette);
                    //store everything in order to cache it!
                    merchantCassettesToPutInCache.put(merchantCassette.getCassetteName(), merchantCassette);
                }
                
                putMerchantCassettesInCache(merchantNumber, merchantCassettesToPutInCache);
                return merchantCassettes;
            }
            else {
                handler.dBug.append("<p>Merchant cassettes for " + merchantNumber + " loaded from cache!");
                return merchantCassettes;
            }
        }
    }

    /**
     * Get the merchant cassette from the cache if it is there, otherwise get it from the
     * Payment Server.
     *
     * @param handler The Handler object.
     * @param cassetteName The cassette we are looking for.
     * @param merchantNumber  the merchant number of the merchant whose merchant cassette settings are 
     *                        desired.
     * @return The PSMerchantCassetteSettings object, or null if none is found.
     */
    public PSMerchantCassetteSettings getMerchantCassette(Handler handler, String cassetteName, String merchantNumber)
        throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// A null merchant number or cassette name returns null before getMerchantCassettes runs
		// its checks.
		if (merchantNumber == null || cassetteName == null)
			return null;
		Vector merchantCassettes;
		PSMerchantCassetteSettings merchantCassette;

		merchantCassettes = getMerchantCassettes(handler, cassetteName, merchantNumber);
		if (merchantCassettes.size() == 0)
			merchantCassette = null;
		else
	    	merchantCassette = (PSMerchantCassetteSettings) merchantCassettes.firstElement();
		return merchantCassette;
    }
        
    // Cached merchants, keyed on merchant number.
    private static Hashtable mCache = new Hashtable();
    /**
     * Holds merchant numbers in the order they were put, newest at index 0. It is used to pick the
     * entry to evict.
     */
    private static Vector merchIndex = new Vector();
/**	
	Cached number of merchants.
*/
	private static int merchantCount = -1;
	private static boolean isMerchantCountValid = false;
/**
	Invalidate the merchant count.
*/
	public synchronized void invalidateMerchantCount(){
		isMerchantCountValid = false;
	}
/**
    Return the number of merchants. If the cached count is not valid, it is
	queried from the Payment Server.
*/
	public synchronized int getMerchantCount(Handler handler) 
        throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
			
        UISession uiSession = handler.getUISession();
		// merchantCount starts at -1 but is read only after isMerchantCountValid has been set.
		if( isMerchantCountValid ) {
			return merchantCount;
        } else {
			CALWorkItem wi = new CALWorkItem("QUERYMERCHANTS", uiSession.getUserid(), 
				uiSession.getPassword(), uiSession.getPMAuthObject());
			wi.addToParameters("RETURNATMOST", "1");
	        PaymentServerResponse result = handler.getResult(wi, true);
	        
	        short prc = result.getPrimaryRC();        // Check for any error in result
			if (prc != 0) {
				short src = result.getSecondaryRC();  // retrieve to caller in UIException
				throw new UIException(prc,src);
			}

			// The count comes from getObjectCount, while RETURNATMOST 1 keeps the objects sent
			// back to one. It stays cached until invalidateMerchantCount, invalidateMerchantCache
			// or invalidateMerchantInCache runs. Putting or evicting merchants does not change it.
			merchantCount = result.getObjectCount();
			isMerchantCountValid = true;
			
		return merchantCount;
        }
	}
	
	private synchronized int getMerchantCacheSize() {
		return mCache.size();
	}

    /**
     * Return a list of all the merchant keys in the cache. 
     *
     * @return Enumeration Object that is a collection of object keys.
     */
    public Enumeration getMerchantKeys() {
        return mCache.keys();
    }

    /**
     * Invalidate the merchant cache.
     */
    public synchronized void invalidateMerchantCache() {
        mCache = new Hashtable();
		// Clearing the merchants also drops the cached count, so the next completeness check asks
		// the Payment Server again.
		invalidateMerchantCount();
        merchIndex = new Vector();
    }

    /**
     * Invalidate merchant in the merchant cache for given
     * merchant number.
     * @param merchantNumber merchant number of merchant to be invalidated in cache
     */
    public synchronized void invalidateMerchantInCache(String merchantNumber) {
        removeFromMerchantCache(merchantNumber);
        // The count is dropped along with the merchant, so the next completeness check asks the
        // Payment Server again.
        invalidateMerchantCount();
    }
    
    private synchronized void removeFromMerchantCache(String merchantNumber) {
        mCache.remove(merchantNumber);
        merchIndex.removeElement(merchantNumber);
    }
    
    private synchronized void putMerchantInCache(PSMerchant merchant) {
        // Holds at most 10000 merchants. Eviction takes the last index entry, the merchant put
        // earliest among those still cached.
        if (mCache.size() >= MAX_MERCHANTS_IN_CACHE) {
            String merchantNumber = (String) merchIndex.lastElement();
            removeFromMerchantCache(merchantNumber);
        }
        mCache.put(merchant.getMerchantNumber(), merchant);
        merchIndex.removeElement(merchant.getMerchantNumber());
        merchIndex.insertElementAt(merchant.getMerchantNumber(), 0);
    }
    
    private synchronized PSMerchant getMerchantFromCache(String merchantNumber) {
        return (PSMerchant) mCache.get(merchantNumber);
    }
    

    /**
     * Get the merchants from the cache if they are there, otherwise get them from the
     * Payment Server.
     *
     * @param merchantNumber the merchant number of the desired merchant, or null for all of them.
     * @return The Vector of PSMerchant objects.
     */
    public Vector getMerchants(Handler handler, String merchantNumber)
        throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        UISession uiSession = handler.getUISession();
        // Users other than psadmin may only ask for a merchant in their own session's list.
        if (!uiSession.getRole().equals("psadmin"))
            if (!uiSession.getMerchantNumbers().contains(merchantNumber))
                throw new UIException("User is not authorized to access the Merchant cache!");
		Vector merchants;
		
		merchants = new Vector();
		if (merchantNumber == null) {
		    // The cache counts as complete only when its size equals the merchant count. An
		    // evicted or invalidated merchant sends the call to the Payment Server.
		    if (getMerchantCacheSize() == getMerchantCount(handler)) {
		  		Enumeration e = mCache.elements();
		  		while (e.hasMoreElements())
				{
                     merchants.addElement((PSMerchant) e.nextElement());
				}
                return merchants;
            }
        	else
			{
		  		CALWorkItem wi = new CALWorkItem("QUERYMERCHANTS", uiSession.getUserid(),
			  		uiSession.getPassword(), uiSession.getPMAuthObject());
				// At most 500 merchants are requested. The unfiltered listings in
				// getMerchantCassettes and getAccounts refuse to run above this count.
				wi.addToParameters("RETURNATMOST", Integer.toString(MAX_MERCHANTS));
		  		PaymentServerResponse result = handler.getResult(wi, true);
		  		short prc = result.getPrimaryRC();        // Check for any error in result
		  		if (prc != 0) 
				{
		    		short src = result.getSecondaryRC();  // retrieve to caller in UIException
		    		throw new UIException(prc,src);
		  		}	
		  // Store in cache
		  		Enumeration e = result.getObjects();
      			while (e.hasMoreElements()) {
					PSMerchant merchant = (PSMerchant) e.nextElement();
					merchants.addElement(merchant);
					putMerchantInCache(merchant);                  
				}
		
				return merchants;
			}
		}
		
		
		PSMerchant merchant = getMerchantFromCache(merchantNumber); 
		
		// A merchant number the Payment Server does not know gives an empty Vector and nothing is
		// cached, so each later call queries again.
		if (merchant == null) 
		{
			CALWorkItem wi = new CALWorkItem("QUERYMERCHANTS", uiSession.getUserid(),
			  	uiSession.getPassword(), uiSession.getPMAuthObject());
			wi.addToParameters("MERCHANTNUMBER", merchantNumber);
		  	PaymentServerResponse result = handler.getResult(wi, true);
		  
		  	if (result.getPrimaryRC() != 0) 
			{
		    	throw new UIException(result.getPrimaryRC(),result.getSecondaryRC());
		  	}
		
		// Store in cache
		Enumeration objects = result.getObjects();
            while (objects.hasMoreElements()) {
			merchant = (PSMerchant) objects.nextElement();
			merchants.addElement(merchant);
			putMerchantInCache(merchant);                  
		}
		
		return merchants;
		}
		else
		{
		    handler.dBug.append("<p>Merchant " + merchant.getMerchantNumber() + " loaded from cache!");
			merchants.addElement(merchant);
			return merchants;
		}
                
	}
	
    /**
     * Get the merchant from the cache if it is there, otherwise get it from the
     * Payment Server.
     * 
     * @param merchantNumber the merchant number of the PSMerchant that will
     *                       be returned.
     * @return The corresponding PSMerchant object.
     */
	public PSMerchant getMerchant(Handler handler, String merchantNumber)
        throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		
		// A null merchant number returns null before getMerchants runs its role check.
		if (merchantNumber == null)
			return null;
		Vector merchants;
		PSMerchant merchant;

		merchants = getMerchants(handler, merchantNumber);
		if (merchants.size() == 0)
			merchant = null;
		else
	    	merchant = (PSMerchant) merchants.firstElement();
		return merchant;
	}
	
    // Cached accounts, keyed on merchant number, then cassette name, then account number.
    private static Hashtable aCache = new Hashtable();
    /**
     * Holds merchant numbers in the order they were put, newest at index 0. It is used to pick the
     * entry to evict.
     */
    private static Vector accountIndex = new Vector();
    
    /**
     * Return a list of all the account keys in the cache. 
     *
     * @return Enumeration Object that is a collection of object keys.
     */
    public Enumeration getAccountKeys() {
        return aCache.keys();
    }

    /**
     * Return the cached accounts for the passed in key.
     *
     * @param merchantNumber Merchant Number of accounts to be returned.
     * @return Hashtable of the accounts keyed on cassette name.
     */
    public Hashtable getAccountValues(String merchantNumber) {
        // Returns the cached table itself, or null if the merchant is not cached. Changes made to
        // the returned table change the cache.
        return((Hashtable) aCache.get(merchantNumber));
    }    
        
    /**
     * Invalidate the account cache.
     */
    public synchronized void invalidateAccountCache() {
        aCache = new Hashtable();
        accountIndex = new Vector();
    }

    /**
     * Invalidate accounts in the account cache for given
     * merchant number. 
     * @param merchantNumber  merchant number of cached accounts to be invalidated
     */
    public synchronized void invalidateAccountsInCache(String merchantNumber) {
        removeFromAccountCache(merchantNumber);
    }

    private synchronized void removeFromAccountCache(String merchantNumber) {
        aCache.remove(merchantNumber);
        accountIndex.removeElement(merchantNumber);
    }
    
    private synchronized void putAccountsInCache(String merchantNumber, Hashtable accounts) {
        // Holds at most 2500 merchants. Eviction takes the last index entry, the merchant put
        // earliest among those still cached.
        if (aCache.size() >= MAX_ACCOUNTS_IN_CACHE) {
            String mNum = (String) accountIndex.lastElement();
            removeFromAccountCache(mNum);
        }
        // A null table is stored as an empty one. buildAccountsHashtable has no entry for a
        // merchant with no accounts, so callers pass null here, and the empty table still marks
        // the merchant as cached.
        if (accounts != null)
            aCache.put(merchantNumber, accounts);
        else
            aCache.put(merchantNumber, new Hashtable());
        accountIndex.removeElement(merchantNumber);
        accountIndex.insertElementAt(merchantNumber, 0);
    }
    
    private synchronized UIMerchantAccount getAccountFromCache(String cName, String mNum, String aNum) {
        Hashtable cassettes = (Hashtable) aCache.get(mNum);
        if (cassettes != null) {
            Hashtable accounts = (Hashtable) cassettes.get(cName);
            if (accounts != null) {
                return (UIMerchantAccount) accounts.get(aNum);
            }
        }
        return null;
    }
    
    /**
     * Returns null when the merchant is not cached at all, and an empty Vector when it is cached
     * with no accounts. getAccounts treats only null as a miss.
     */
    private synchronized Vector getAccountsFromCache(String merchantNumber) {
        Vector accounts = new Vector();
        Hashtable cassettes = (Hashtable) aCache.get(merchantNumber);
        if (cassettes != null) 
        {
            Enumeration enumeration = cassettes.elements();
            while (enumeration.hasMoreElements()) 
			{
			    Hashtable accountHashtable = (Hashtable) enumeration.nextElement();
                Enumeration e2 = accountHashtable.elements();
				while (e2.hasMoreElements())
                    accounts.addElement((UIMerchantAccount) e2.nextElement());
            }               
            return accounts;
        }        
        return null;
    }
    
    /**
     * Returns null when either the merchant or the cassette has no cached table. A cached merchant
     * with no accounts under this cassette is therefore fetched again on every call.
     */
    private synchronized Vector getAccountsFromCache(String cassetteName, String merchantNumber) {
        Vector accounts = null;
        Hashtable cassettes = (Hashtable) aCache.get(merchantNumber);
        if (cassettes != null) {
            Hashtable accountsHashtable = (Hashtable) cassettes.get(cassetteName);
            if (accountsHashtable != null) {
                accounts = new Vector();
                Enumeration enumeration = accountsHashtable.elements();
                while (enumeration.hasMoreElements()) {
                    accounts.addElement((UIMerchantAccount) enumeration.nextElement());
                }				
            }
        }        
        return accounts;
    }
    
    /**
     * Get the accounts from the cache if they are there, otherwise get them from the
     * Payment Server.
     *
     * @param cassetteName
     * @param merchantNumber
     * @param accountNumber
     * @return The Vector of UIMerchantAccount objects.
     */
    public Vector getAccounts(Handler handler, String cassetteName, String merchantNumber, String accountNumber)
        throws PaymentServerAuthorizationException, PaymentServerCommunicationException {

        UISession uiSession = handler.getUISession();
        // Users other than psadmin may only ask for a merchant in their own session's list.
        if (!uiSession.getRole().equals("psadmin"))
            if (!uiSession.getMerchantNumbers().contains(merchantNumber))
                throw new UIException("User is not authorized to access the Account cache!");
		// A cassette or account number without a merchant number is rejected, because every
		// filtered lookup is keyed first on the merchant.
		if (merchantNumber == null && (cassetteName != null || accountNumber != null))
			throw new UIException("Violated internal assertion - caller misused getAccounts");
		// An account number needs its cassette name, because accounts are keyed on cassette before
		// account number.
		if (merchantNumber != null && cassetteName == null && accountNumber != null)
			throw new UIException("Violated internal assertion - caller misused getAccounts2");

		// An unfiltered listing is refused for psadmin once there are more than 500 merchants, the
		// same number getMerchants passes as RETURNATMOST.
		if (uiSession.getRole().equals("psadmin") && getMerchantCount(handler) > MAX_MERCHANTS && merchantNumber == null) 
			throw new UIException("Violated internal assertion - caller misused getAccounts - too many merchants");

		
		Vector accounts;
		accounts = new Vector();
		if (merchantNumber == null) {
		    // The cache counts as complete only when it holds exactly one entry per merchant
		    // counted, including the empty tables seeded for merchants without accounts.
		    if (aCache.size() == getMerchantCount(handler)) {
				Enumeration enumeration = aCache.elements();
				while (enumeration.hasMoreElements())
				{
				    Hashtable cassettes = (Hashtable) enumeration.nextElement();
				    Enumeration e2 = cassettes.elements();
			    	while (e2.hasMoreElements())
				    {
                    	Hashtable accountsHashtable = (Hashtable) e2.nextElement();
	                    Enumeration e3 = accountsHashtable.elements();
	                    while (e3.hasMoreElements())
                            accounts.addElement((UIMerchantAccount) e3.nextElement());
					}
				}
                return accounts;
            }
			else
			{
		  		CALWorkItem wi = new CALWorkItem("QUERYACCOUNTS", uiSession.getUserid(),
			  		uiSession.getPassword(), uiSession.getPMAuthObject());
		  		PaymentServerResponse result = handler.getResult(wi, true);

				// Check for any error in result
				short prc = result.getPrimaryRC();
				if (prc != 0) 
				{
				    short src = result.getSecondaryRC();  // retrieve to caller in UIException
				    throw new UIException(prc,src);
				}

				Vector merchants = getMerchants(handler, null);
						
				Enumeration enumeration = merchants.elements();
				while (enumeration.hasMoreElements())
		        {
	                PSMerchant merchant = (PSMerchant) enumeration.nextElement();
					// Once the query has succeeded, every merchant is seeded with an empty table, so
					// merchants with no accounts are cached as well and aCache.size() can match the
					// merchant count on the next unfiltered call. Merchants that do have accounts are
					// overwritten in the loop below.
					putAccountsInCache(merchant.getMerchantNumber(), new Hashtable());
				}
				
				Enumeration e = result.getObjects();
      			while (e.hasMoreElements()) {
					PSMerchantAccount psMerchantAccount = (PSMerchantAccount) e.nextElement();
					UIMerchantAccount uiMerchantAccount = new UIMerchantAccount(psMerchantAccount);
					accounts.addElement(uiMerchantAccount);
				}

			Hashtable accountsHashtable = buildAccountsHashtable(accounts);
            
				Enumeration merchantNumbers = accountsHashtable.keys();
				while (merchantNumbers.hasMoreElements())
				{
					String mNum = (String) merchantNumbers.nextElement();
		    		Hashtable ht = (Hashtable) accountsHashtable.get(mNum);
					putAccountsInCache(mNum, ht);
				}
				
				return accounts;
			}
		}

		if (cassetteName != null) { //they probably wanted a single, specific account    
			if (accountNumber != null) {
				UIMerchantAccount uiaccount = getAccountFromCache(cassetteName, merchantNumber, accountNumber); 
            	// On a miss all accounts of the merchant are fetched and cached, and only the one
            	// matching both cassette and account number is returned. If none matches, the
            	// result is an empty Vector.
            	if (uiaccount == null) {
	                CALWorkItem wi = new CALWorkItem("QUERYACCOUNTS", uiSession.getUserid(),
        	                uiSession.getPassword(), uiSession.getPMAuthObject());
                	wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                	PaymentServerResponse result = handler.getResult(wi, true);
                	if (result.getPrimaryRC() != 0) {
                		throw new UIException(result.getPrimaryRC(),result.getSecondaryRC());
                	}
                
	                Vector accountsToPutInCache = new Vector();
                
    	            Enumeration objects = result.getObjects();
        	        while (objects.hasMoreElements()) {
            	        PSMerchantAccount account = (PSMerchantAccount) objects.nextElement();
                	    uiaccount = new UIMerchantAccount(account);
                    	if (account.getCassetteName().equals(cassetteName) && account.getMerchantAccountNumber().equals(accountNumber))
	                        accounts.addElement(uiaccount);
					accountsToPutInCache.addElement(uiaccount);
    	            }

        	        Hashtable accountsKeyedOnMerchantNumber = buildAccountsHashtable(accountsToPutInCache);
	            
    	            // This is the merchant's cassette tree, or null when the Payment Server
    	            // returned no accounts for it; putAccountsInCache stores null as an empty
    	            // table.
    	            putAccountsInCache(merchantNumber, (Hashtable) accountsKeyedOnMerchantNumber.get(merchantNumber));
        	        return accounts;
            	}
            	else
            	{
					handler.dBug.append("<p>Account " + uiaccount.getMerchantAccountNumber() + ", " + uiaccount.getCassetteName() + ", " + uiaccount.getMerchantNumber() + " loaded from cache!");
					accounts.addElement(uiaccount);
					return accounts;
				}
			}
			else {
	            accounts = getAccountsFromCache(cassetteName, merchantNumber);
            	if (accounts == null) {
                	CALWorkItem wi = new CALWorkItem("QUERYACCOUNTS", uiSession.getUserid(),
                    	uiSession.getPassword(), uiSession.getPMAuthObject());
                	wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                
                	PaymentServerResponse result = handler.getResult(wi, true);
                
                	if (result.getPrimaryRC() != 0) {
                    	throw new UIException(result.getPrimaryRC(),result.getSecondaryRC());
                	}
                
                	Vector accountsToPutInCache = new Vector();
					accounts = new Vector();
                
                	Enumeration objects = result.getObjects();
                	while (objects.hasMoreElements()) {
                    	PSMerchantAccount account = (PSMerchantAccount) objects.nextElement();
                    	UIMerchantAccount uiaccount = new UIMerchantAccount(account);
                    	if (account.getCassetteName().equals(cassetteName))
                        	accounts.addElement(uiaccount);
                        //store everything in order to cache it!
                    	accountsToPutInCache.addElement(uiaccount);
                	}
                
					Hashtable ht = buildAccountsHashtable(accountsToPutInCache);
                
					putAccountsInCache(merchantNumber, (Hashtable) ht.get(merchantNumber));
					return accounts;
				}
				else {
					handler.dBug.append("<p>Accounts for " + cassetteName + ", " + merchantNumber + " loaded from cache!");
                	return accounts;
				}
			}
		}
				
		else { //they want all the accounts for this merchant
			// null means the merchant is not cached. A cached merchant with no accounts gives an
			// empty Vector and is returned as a hit.
			accounts = getAccountsFromCache(merchantNumber);
			if (accounts == null) {
				CALWorkItem wi = new CALWorkItem("QUERYACCOUNTS", uiSession.getUserid(),
					uiSession.getPassword(), uiSession.getPMAuthObject());
				wi.addToParameters("MERCHANTNUMBER", merchantNumber);
                
				PaymentServerResponse result = handler.getResult(wi, true);
                
                if (result.getPrimaryRC() != 0) {
                    throw new UIException(result.getPrimaryRC(),result.getSecondaryRC());
                }
                
                    Vector accountsToPutInCache = new Vector();
                    accounts = new Vector();
                
                    Enumeration objects = result.getObjects();
                    while (objects.hasMoreElements()) {
                        PSMerchantAccount account = (PSMerchantAccount) objects.nextElement();
                        UIMerchantAccount uiaccount = new UIMerchantAccount(account);
                        accounts.addElement(uiaccount);
                        //store everything in order to cache it!
                        accountsToPutInCache.addElement(uiaccount);
                    }
                
				Hashtable ht = buildAccountsHashtable(accountsToPutInCache);
                
					putAccountsInCache(merchantNumber, (Hashtable) ht.get(merchantNumber));
					return accounts;
				}
				else
				{
					handler.dBug.append("<p>Accounts for " + merchantNumber + " loaded from cache!");
					return accounts;
				}
		}
    }

    /**
     * Groups a flat list into merchant number, then cassette name, then account number. For
     * example, (M1,C1,A1), (M1,C1,A2) and (M1,C2,A3) give {M1: {C1: {A1, A2}, C2: {A3}}}. An empty
     * Vector gives an empty table.
     */
    private Hashtable buildAccountsHashtable(Vector accounts) {
        Hashtable accountsKeyedOnMerchantNumber = new Hashtable();
        Hashtable accountsKeyedOnCassetteName = null;
        Hashtable accountsKeyedOnAccountNumber = null;
        Enumeration enumeration = accounts.elements();
        while (enumeration.hasMoreElements()) {
            UIMerchantAccount account = (UIMerchantAccount) enumeration.nextElement();
            String merchantNumber = account.getMerchantNumber();
            String cassetteName = account.getCassetteName();
            String accountNumber = account.getMerchantAccountNumber();
            
            if (! accountsKeyedOnMerchantNumber.containsKey(merchantNumber))
                accountsKeyedOnCassetteName = new Hashtable();
            else
                accountsKeyedOnCassetteName = (Hashtable) accountsKeyedOnMerchantNumber.get(merchantNumber);
            
            if (! accountsKeyedOnCassetteName.containsKey(cassetteName))
                accountsKeyedOnAccountNumber = new Hashtable();
            else
                accountsKeyedOnAccountNumber = (Hashtable) accountsKeyedOnCassetteName.get(cassetteName);
            
            // An account with the same merchant, cassette and account number as an earlier one
            // replaces it. The two puts below store the same table objects again, so repeating
            // them is harmless.
            accountsKeyedOnAccountNumber.put(accountNumber, account);
            accountsKeyedOnCassetteName.put(cassetteName, accountsKeyedOnAccountNumber);
            accountsKeyedOnMerchantNumber.put(merchantNumber, accountsKeyedOnCassetteName);
        }
        return accountsKeyedOnMerchantNumber;
    }
    
    /**
     * Get the account from the cache if it is there, otherwise 
     * get it from the Payment Server.
     *
     * @return The corresponding UIMerchantAccount object, or null if none is found.
     * @param cassetteName
     * @param merchantNumber
     * @param accountNumber
     */
	public UIMerchantAccount getAccount(Handler handler, String cassetteName, String merchantNumber, String accountNumber)
        throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
		// Returns null only when all three keys are null. Any other mix is checked by getAccounts,
		// so a cassette or account number without a merchant number raises UIException rather than
		// returning null.
		if (cassetteName == null && merchantNumber == null && accountNumber == null)
			return null;
		Vector accounts;
		UIMerchantAccount account;

		accounts = getAccounts(handler, cassetteName, merchantNumber, accountNumber);
		if (accounts.size() == 0)
			account = null;
		else
	    	account = (UIMerchantAccount) accounts.firstElement();
		return account;
	}
}
