/*
 * Adapts the generic settings handler to cassettes. It supplies the query and modify operation
 * names, the PSCassette screen, breadcrumb headings, the cassette list widget, a disabled-server
 * message and a start or stop button. Creating or deleting a cassette itself throws UIException,
 * while the objects inside a cassette can be created, modified and deleted.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Vector;

public class CassettesHandler extends SettingsHandler implements UIConstants { 

   private static final String COPYRIGHT = " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

   protected HeadingWidget getHeadingWidget() {
      // The heading comes from the admin PSPL's PSCassette screen for the current role. If that
      // screen is missing, UIException is thrown.
      Screen s = adminPspl.getScreen("PSCassette", getRole());
      if(s == null) {
         throw new UIException("Admin PSPL is missing screen: PSCassette");
      }
      return new HeadingWidget(this, s.getName(), new Address("Cassettes"));
   }

   protected HeadingWidget getHeadingWidget(Vector screens, Screen screen, Vector fwList,
      PSObject fwObj, Vector cassObjList, PSObject cassObj)
   {
      // Breadcrumbs are built in order: the base heading, then the cassette, then the screen, then
      // the selected object.
      HeadingWidget h = getHeadingWidget();
      if(fwObj != null) {
         String cassette = currentAddress.getParameter("cassette");
         String icon = "";
         // If the icon lookup fails, the icon stays empty and the cassette subheading is still
         // added.
         try {
            icon = getCassetteIcon(getCassette(cassette));
         }catch (Exception e) {
            // ignore the exception
         }
         Address cassAdd = new Address("Cassettes");
         cassAdd.addParameter("cassette", cassette);
         h.addSubHeading(getFormattedCassetteName(), cassAdd, icon);
         // The screen subheading appears only when the cassette does not have exactly one screen.
         // For example, with a single screen it is skipped, because the cassette link already
         // leads there.
         if((screen != null) && (screens != null) && (screens.size() != 1) && (screen != null)) {
            Address scrAdd = new Address("Cassettes");
            scrAdd.addParameter("cassette", cassette);
            scrAdd.addParameter("screenID", screen.getScreenID());
            h.addSubHeading(screen.getName(), scrAdd);
         }
      }     
      // A list without a selected object adds nothing. Only cassObj adds a final subheading.
      if(cassObjList != null || cassObj != null) {
         if(cassObj != null) {
            // A copy of the current address is used, so the last breadcrumb links back to the page
            // being shown.
            Address add = new Address(currentAddress);
            h.addSubHeading(getFormattedField(screen, cassObj, "-"), add);
         }
      }
      return h;
   }
   
   protected String getQueryOperation() {
      return "QUERYCASSETTES";
   }

   protected String getFrameworkUpdateOperation() {
      return "MODIFYCASSETTE";
   }

   protected String getCassetteUpdateOperation() {
      return "MODIFYSYSTEMCASSETTEOBJECT";
   }

   /**
    * Cassettes can only be modified, not created or deleted, so both framework-level create and
    * delete throw.
    */
   protected String getFrameworkCreateOperation() {
      throw new UIException("Cannot create cassettes from the user interface");
   }

   protected String getCassetteCreateOperation() {
      return "CREATESYSTEMCASSETTEOBJECT";
   }

   protected String getFrameworkDeleteOperation() {
      throw new UIException("Cannot delete cassettes from the user interface");
   }

   protected String getCassetteDeleteOperation() {
      return "DELETESYSTEMCASSETTEOBJECT";
   }
   
   protected String getFrameworkScreenID() {
      return "PSCassette";
   }

   // =======================================
   // Methods to create Widgets
   // =======================================
   
   protected ListWidget getListWidget(Screen screen, Vector list) {
      return new CassetteListWidget(this, screen, list);
   }

   protected void addDisabledMessages(Vector errorHtml, PSObject fwObj) throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
      // The IPMDISABLEDC message is added only while the payment server is inactive.
      if (!isPaymentServerActive())
         errorHtml.addElement(getMessageHtml("IPMDISABLEDC"));
   }


   protected void addStartStopButton(Screen screen, DetailsWidget details, PSObject fwObj) throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
      // No button is shown while the payment server is inactive.
      if (isPaymentServerActive()) {
         Boolean active = (Boolean) fwObj.getPropertyValue("active");
         Boolean enabled = (Boolean) fwObj.getPropertyValue("enabled");
         // Stop is offered only when the cassette is both enabled and active. For example, enabled
         // true with active false offers start. A missing property yields null, and unboxing it
         // throws NullPointerException.
         if (enabled.booleanValue() && active.booleanValue()) {
            details.addButton(screen.getAction("stop", getRole()));
         } else {
            details.addButton(screen.getAction("start", getRole()));
         }
      }
   }
}
