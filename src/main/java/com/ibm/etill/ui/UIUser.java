/*
 * Wraps a user as a PSObject whose properties carry a role and a user name, plus a merchant number
 * when built from PSUserInfo; one constructor fixes the role to "ghost", the other maps the user's
 * flags to a role.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PSUserInfo;

public class UIUser extends PSObject implements UIConstants {

   private static final String COPYRIGHT = " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001."+ 
									"  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or "+          
									" disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";  

	private Handler	handler;

   public UIUser(Handler handler, String userName) {

		this.handler = handler;
      // The name-only constructor sets no "merchant" property, unlike the PSUserInfo one.
      setProperty (new PSProperty("role", "ghost"));
      setProperty (new PSProperty("userName", userName));
		objectName = "UIUser";
	}   
   
   
   public UIUser(Handler handler, PSUserInfo user) {

		this.handler = handler;
   	String role = null;
   	
      // Flags are tested in this order and the first true one wins, so a user who is both merchant
      // administrator and clerk gets "madmin".
      if (user.isPaymentServerAdministrator()) {
      	role = "psadmin";
      }
      else if (user.isMerchantAdministrator()) {
      	role = "madmin";
      }
      else if (user.isSupervisor()) {
      	role = "supervisor";
      }
      else if (user.isClerk()) {
      	role = "clerk";
      }
      else {
         role = "ghost";
      }

      setProperty (new PSProperty("role", role));
      setProperty (new PSProperty("merchant", user.getMerchantNumber()));
      setProperty (new PSProperty("userName", user.getUserName()));
		objectName = "UIUser";
	}


}
