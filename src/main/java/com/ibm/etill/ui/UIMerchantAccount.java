package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSMerchantAccount;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;

import java.util.Enumeration;

/**
 * Wraps a PSMerchantAccount so the UI can read it as a property bag. Entries set here overlay the
 * account's own properties, and any ID not set here falls through to the account.
 */
public class UIMerchantAccount extends PSObject implements UIConstants, PaymentCommandConstants
{
  private static String Copyright()
  {
	  return " Licensed Materials - Property of Example Vendor (c) Copyright Example Vendor 1997, 2001.  " +
	         "All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  " +
			 "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
  }

  private PSMerchantAccount psMerchantAccount = null;

  public UIMerchantAccount(PSMerchantAccount psMerchantAccount)
  {
    this.psMerchantAccount = psMerchantAccount;
    // When the account has no AP approve flag, the approve and deposit flags are both set to "-1"
    // with the "hidden" attribute. getProperty searches this object first, so these entries shadow
    // whatever the account holds under the same IDs.
    if (psMerchantAccount.getAPApproveFlag() == null)
    {
        // set these values to none and hidden for UI attributes
        super.setProperty(new PSProperty("apApproveFlag", "-1", "hidden"));
        super.setProperty(new PSProperty("apDepositFlag", "-1", "hidden"));
    }
    if (psMerchantAccount.getRPApproveFlag() == null)
    {
        // set these values to none and hidden for UI attributes
        super.setProperty(new PSProperty("rpApproveFlag", "-1", "hidden"));
        super.setProperty(new PSProperty("rpDepositFlag", "-1", "hidden"));
    }
    // A null approval expiration gets the same "-1"/"hidden" entry, and it also takes precedence
    // over the account's own value.
    if (psMerchantAccount.getApprovalExpiration() == null)
    {
        // set this value to none and hidden for approval expiration
        super.setProperty(new PSProperty("approvalExpiration", "-1", "hidden"));
    }

  }

 /**
  * getProperty This is a method that will get the property based on
  *                   the property ID. This is if the object is a property bag
  * @param propertyID java.lang.String: the property ID that shall be returned
  * @return PSProperty
  */
  public PSProperty getProperty(String propertyID)
  {
    // This object's list is searched before the account's, which is what lets the constructor's
    // hidden entries win. The result is null when neither list has the ID.
    PSProperty psProp = super.getProperty(propertyID);
    if(psProp == null)
    {
        // if not found in our own property list, search the property list of the merchant account
        psProp = psMerchantAccount.getProperty(propertyID);
    }
    return psProp;
  }
/**
  * getCassetteObjects This is a method that will return the cassette objects
  *                    of the merchant account
  * @return enumeration of objects
  */
   public Enumeration getCassetteObjects( )
   {
    	return psMerchantAccount.getCassetteObjects();
   }

 /**
  * getMerchantAccountTitle This is a method that will return the Merchant Account Title
  *
  * @return String
  */
  public String getMerchantAccountTitle()
  {
    return psMerchantAccount.getMerchantAccountTitle();
  }

 /**
  * getMerchantAccountNumber This is a method that will return the Merchant Account Number
  *
  * @return String
  */
  public String getMerchantAccountNumber()
  {
    return psMerchantAccount.getMerchantAccountNumber();
  }

 /**
  * getMerchantNumber This is a method that will return the Merchant Number
  *
  * @return String
  */
  public String getMerchantNumber()
  {
    return psMerchantAccount.getMerchantNumber();
  }

/**
  * getCassetteName: This is a method that will return the cassette name
  *
  * @return String - the cassetteName
  */
  public String getCassetteName()
  {
    return psMerchantAccount.getCassetteName();
  }

 /**
  * getAccount  This is a method that will return the PSMerchantAccount
  *
  * @return PSMerchantAccount
  */
  public PSMerchantAccount getAccount()
  {
    return psMerchantAccount;
  }
}
