package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is a concrete implementation of Financial Handler.
 * It handles data associated with the orders that have not been
 * approved.
 */
public class ApproveHandler extends FinancialHandler implements UIConstants {
    private static String Copyright() {
        return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    }
    /**
     * Create instance
     */                        
    public ApproveHandler() {
        // "saleAll" and "saleSelected" are the button names that actionObjects treats as sales.
        super("approve", "approveResults", "Approve", "MERCHANTNUMBER", "ORDERNUMBER", 
            null, "Orders", "W_NO_ORDERS_SELECTED", "approveAll", 
            "approveSelected", "saleAll", "saleSelected", 
            "I_RETURN_TO_APPROVE_SCREEN", "I_TOO_MANY_ORDERS_ON_APPROVE_SCREEN");
    }
    
    /**
     * Get the objects that need actions performed on them.
     * 
     * @return int Number of actionable objects.
     *
     * @param objects Vector of objects to be actioned.
     */
    protected int getActionableObjects(Vector objects) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        CALWorkItem wi = new CALWorkItem("QUERYORDERS", getUserid(), getPassword(), getPMAuthObject());
        addAssociatedMerchantNumbersToWorkItem(wi);
        // Two STATE values are sent, so both ordered and refundable orders can match.
        wi.addToParameters("STATE", "order_ordered");
        wi.addToParameters("STATE", "order_refundable");
        wi.addToParameters("APPROVESALLOWED", "1");
        // Only orders with at least 1 unapproved unit are returned.
        wi.addToParameters("MINUNAPPROVEDAMOUNT", "1");
        wi.addToParameters("WITHPAYMENTS", "1");
        // The number of returned orders is capped at UI.getMaxObjects().
        wi.addToParameters("RETURNATMOST", new Integer(UI.getMaxObjects()));
        PaymentServerResponse response = getResult(wi, true);
        
        
        Enumeration orderEnum = response.getObjects();
        while (orderEnum.hasMoreElements()) {
            PSOrder psOrder = (PSOrder)orderEnum.nextElement();
            UIOrder uiOrder = new UIOrder(psOrder);
            objects.addElement(uiOrder);
        }

        // The count comes from the response, not from the number of elements added to objects.
        return response.getObjectCount();
    }
    
    /**
     * Perform the work to approve orders
     *
     * @param orders Vector of orders to be approved.
     * @param buttonName Button that was pressed on screen
     * @return CALWorkHandlerResults Results of the approve work items
     */
    protected CALWorkHandlerResults actionObjects(Vector orders, String buttonName) throws PaymentServerAuthorizationException, PaymentServerCommunicationException {
        Vector workItems = new Vector();
        Enumeration e = orders.elements();
        while (e.hasMoreElements()) {
            UIOrder order = (UIOrder)e.nextElement();
            // One APPROVE work item per order, routed to the cassette named by the order's payment
            // type.
            CALWorkItem wi = new CALWorkItem("APPROVE", getUserid(), getPassword(), getPMAuthObject());
            wi.setCassetteName(order.getPaymentType());
            wi.addToParameters("MERCHANTNUMBER", order.getMerchantNumber());
            wi.addToParameters("ORDERNUMBER", order.getOrderNumber());
            wi.addToParameters("PAYMENTNUMBER", order.getLowestUnusedPaymentNumber());
            // The whole unapproved total is approved in one payment, using the lowest unused
            // payment number.
            int amountToApprove = order.getTotalUnapprovedAmount();
            wi.addToParameters("AMOUNT", Integer.toString(amountToApprove));
            // Only the two sale buttons add DEPOSITFLAG=1; approve buttons and a null button name
            // send none.
            if ((buttonName!=null) && (buttonName.equals("saleSelected") || buttonName.equals("saleAll"))) {
                wi.addToParameters("DEPOSITFLAG", "1");     
            }
            workItems.addElement(wi);
        }
        // All work items are submitted together and their combined results returned.
        return getResults(workItems, false);
    }
    
     /**
     * Overridden display string generator.
     *
     * @return The display string for the given field.
     *
     * @param field The Field that we are getting the display string for.
     * @param object PSObject to get the display string for.
     * 
     */    
    public String getDisplayString(Field field, PSObject object) {
        /*If the field is the primary key field, 
         *return an HTML link to the order page using 
         *the merchant number and order number
         */
        PSProperty prop = object!=null ? object.getProperty(field.getFieldID()) : null;
        String displayString = null;
        if (prop != null) {
            if (field.getFieldID() != null && field.getFieldID().equals("primaryKey")) {
                Address address = new Address("Orders");

                // The object must carry a merchantNumber property with a non-null value, or this
                // throws.
                address.addParameter("merchantNumber", object.getProperty("merchantNumber").getValue().toString());
                address.addParameter("orderNumber", prop.getValue().toString());
                displayString = Html.getTextLink(prop.getValue().toString(), address.getURI());
            }
            else {
                displayString = null;
            }
        }
        
        // Null unless the field is primaryKey and the object has that property.
        return displayString;
        
    }

}
