package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSBatch;
import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.ui.pspl.Field;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class extends the FinancialHandler class. It implements the
 * method(s) need by FinancialHandler to add the batch specific logic to
 * FinancialHandler's more generic steps. <br>
 * This class acts as a helper class for the interface between a
 * browser, WebSphere Commerce servlets, and the Payment Manager CAL API.
 */
public class SettleHandler extends FinancialHandler
{

    private static String Copyright() { return (" Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp."); }



    /**
    * Constructor which sets up the parameters which the
    * FinancialHandler superclass needs.
    */
    public SettleHandler()
    {
        // The arguments are positional and their meaning is set by the FinancialHandler
        // constructor, so their order matters. "MERCHANTNUMBER" and "BATCHNUMBER" are the same
        // parameter names that actionObjects puts on each BATCHCLOSE item.
        super(  "settle",
                "settleResults",
                "Settle",
                "MERCHANTNUMBER",
                "BATCHNUMBER",
                null,
                "Batches",
                "W_NO_BATCHES_SELECTED",
                "settleAll",
                "settleSelected", null, null,
                "I_RETURN_TO_SETTLE_SCREEN",
                "I_TOO_MANY_BATCHES_ON_SETTLE_SCREEN" );
    }



    /**
    * This method finds the requested objects in the Payment Manager system. It is called
    * by FinancialHandler so the methods needed by FinancialHandler is sure to be added.
    *
    * @param Vector objects this Vector will be filled by this method with the
    *      objects found
    *
    * @return int The number of objects in the vector
    *
    * @exception  PaymentServerAuthorizationException             the user is not
    *      authorized to gain access to requested objects
    * @exception  PaymentServerCommunicationException             there was a problem
    *      communicating with Payment Manager
    */
    protected int getActionableObjects( Vector objects )
                    throws PaymentServerAuthorizationException,
                        PaymentServerCommunicationException
    {
        CALWorkItem wi;
        PaymentServerResponse response;
        PSBatch psBatch;
        UIBatch uiBatch;
        Enumeration batchEnum;

        // Generate the CALWorkItem object
        wi = new CALWorkItem( "QUERYBATCHES",
                              getUserid( ), getPassword( ), getPMAuthObject( ) );

        // Add query parameters: open batches that may be closed
        addAssociatedMerchantNumbersToWorkItem( wi );
        // The query is narrowed to batches in state batch_open that also have CLOSEALLOWED set to
        // 1, the batches this screen offers for closing.
        wi.addToParameters( "STATE", "batch_open" );
        wi.addToParameters( "CLOSEALLOWED", "1" );
        // This caps how many batches the server returns at UI.getMaxObjects().
        wi.addToParameters( "RETURNATMOST", new Integer( UI.getMaxObjects( ) ) );

        // Retrieve the result
        response = getResult( wi, true );

        // Parse data into batch objects
        batchEnum = response.getObjects( );

        while( batchEnum.hasMoreElements( ) ) {

            // Every returned object is cast to PSBatch. Any other type in a QUERYBATCHES response
            // throws ClassCastException.
            psBatch = (PSBatch)batchEnum.nextElement( );

            uiBatch = new UIBatch( psBatch );

            objects.addElement( uiBatch );
        }

        // This returns the count reported by the response, not the number of elements added here.
        // objects is appended to and never cleared.
        return( response.getObjectCount( ) );
    }



    /**
    * This method takes the requested list of objects and performs some action to
    * each of these objects. It is called by FinancialHandler so the methods needed
    * by FinancialHandler is sure to be added.
    *
    * @param Vector batches this Vector holds the objects that the method will use
    *      to perform its action
    * @param String buttonName this String indicates which of the action buttons
    *      was pressed by the user.
    *
    * @return CALWorkHandlerResults the array of results created by the action
    *
    * @exception  PaymentServerAuthorizationException             the user is not
    *      authorized to gain access to requested objects
    * @exception  PaymentServerCommunicationException             there was a problem
    *      communicating with Payment Manager
    */
    protected CALWorkHandlerResults actionObjects( Vector batches,
                                                   String buttonName )
                    throws PaymentServerAuthorizationException,
                           PaymentServerCommunicationException
    {
        UIBatch batch;
        CALWorkItem wi;
        Enumeration e;
        Vector workItems = new Vector( );
        CALWorkHandlerResults results;


        e = batches.elements( );
        while( e.hasMoreElements( ) ) {
            batch = (UIBatch)e.nextElement( );
            // One BATCHCLOSE work item is built per selected batch. An empty Vector gives an empty
            // workItems list.
            wi = new CALWorkItem( "BATCHCLOSE",
                                  getUserid( ), getPassword( ), getPMAuthObject( ) );
            // Each item goes to the cassette named by its own batch's payment type, so a selection
            // may mix payment types.
            wi.setCassetteName( batch.getPaymentType( ) );
            wi.addToParameters( "MERCHANTNUMBER", batch.getMerchantNumber( ) );
            wi.addToParameters( "BATCHNUMBER", batch.getBatchNumber( ) );
            wi.addToParameters( "ACCOUNTNUMBER", batch.getAccountNumber( ) );

            workItems.addElement( wi );
        }

        // Retrieve the results
        results = getResults( workItems, false );

        // Return results back to caller to be shown
        return( results );
    }





    /**
    * Gets the string that will be shown in the display list. The primary key
    * is shown as a link to the batch screen.
    *
    * @param Field field The field whose string we want
    * @param PSObject The object that acts as a data source
    *
    * @return String The string that can be used to display in the list
    */
    public String getDisplayString( Field field, PSObject object )
    {
        PSProperty prop;
        Address address;
        String displayString = null;

        // A null object, or an object without this field's property, gives null.
        prop = object != null? object.getProperty(field.getFieldID( )) : null;

        if (prop != null) {
            // Only the primaryKey field gets a string here. Every other field returns null even
            // when the property exists.
            if (field.getFieldID( ) != null &&
                field.getFieldID( ).equals("primaryKey")) {
                // The link points to the Batches screen. For merchant 12 and batch 7 the link text
                // is "7" and the address carries merchantNumber=12 and batchNumber=7. This assumes
                // the object also has a merchantNumber property.
                address = new Address("Batches");
                address.addParameter("merchantNumber",
                        object.getProperty("merchantNumber").getValue( ).toString( ));
                address.addParameter("batchNumber", prop.getValue( ).toString( ));

                displayString = Html.getTextLink(prop.getValue( ).toString( ), address.getURI( ));
            } else {
                displayString = null;
            }
        }


        return (displayString);
    }

}
