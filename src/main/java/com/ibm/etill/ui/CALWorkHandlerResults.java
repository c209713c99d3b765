/*
 * Gives read access to the results table that the work handler fills while its threads finish, so
 * the counts grow over time. getResult turns a stored exception back into a thrown one.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.util.Enumeration;
import java.util.Hashtable;

public class CALWorkHandlerResults {

   private static String Copyright() {
      return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
   }

   /**
    * The expected number of results. It is fixed at construction, while the table grows.
    */
   private int numCalWorkItems = -1;
   private Hashtable results = null;

   public CALWorkHandlerResults(int numCalWorkItems, Hashtable results) {
      this.numCalWorkItems = numCalWorkItems;
      this.results = results;
   }

   /**
    * For example, with 3 items and 2 results stored, the operation is not yet finished.
    */
   public boolean isOperationFinished() {
      if (numCalWorkItems == results.size())
         return true;
      return false;
   }

   public int getNumberOfWorkItems() {
      return numCalWorkItems;
   }

   public int getNumberOfResults() {
      return results.size();
   }

   /**
    * Only items that already have a result appear here.
    */
   public Enumeration getCompletedWorkItems() {
      return results.keys();
   }

   /**
    * Returns null when the item has no result yet. PaymentServerClientException is tested first,
    * so it wins when a stored object matches more than one type.
    */
   public PaymentServerResponse getResult(CALWorkItem item) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
      Object obj = results.get(item);
      if (obj == null) {
         return null;
      } else if (obj instanceof PaymentServerResponse) {
         return (PaymentServerResponse) obj;
      } else if (obj instanceof PaymentServerClientException) {
         throw (PaymentServerClientException) obj;
      } else if (obj instanceof PaymentServerAuthorizationException) {
         throw (PaymentServerAuthorizationException) obj;
      } else if (obj instanceof PaymentServerCommunicationException) {
         throw (PaymentServerCommunicationException) obj;
      } else if (obj instanceof RuntimeException) {
         throw (RuntimeException) obj;
      }
      // Other stored objects, such as a checked Exception caught by the worker thread, also yield
      // null, the same as an unfinished item.
      return null;
   }

}
