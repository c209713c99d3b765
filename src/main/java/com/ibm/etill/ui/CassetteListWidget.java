/*
 * Renders the cassette list as HTML table rows. Each row links the cassette's icon and name to its
 * details page, then shows the short help and vendor link taken from that cassette's PSPL. The row
 * is still written when the PSPL cannot be loaded.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.framework.clientapi.XDMConstants;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

public class CassetteListWidget extends ListWidget implements XDMConstants, UIConstants {

   private static String Copyright() {
      return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
   }
   
   public CassetteListWidget(SettingsHandler settingsHandler, Screen screen, Vector list) throws PsplException {
      super(settingsHandler, screen, list, null, false);
   }

   /**
    * The alternate flag switches between the list_row1 and list_row2 styles, so neighbouring rows
    * are shaded differently.
    */
   protected void doListRow(Vector columns, PSObject object, boolean alternate) {
      Address cfgAddress = handler.createDetailsAddress(super.screen, object);
      html.append(Html.getStartTableRow(null, null, (alternate ? "list_row2" : "list_row1")));
      String name = (String) object.getPropertyValue("cassette");
      html.append(Html.getTableData("t0", Html.getTextLink(((SettingsHandler)handler).getCassetteIcon(object) + name, cfgAddress.getURI()), "left", "top", null, 1, false, "list_header"));
      // The PSPL is looked up by cassette name. On failure the row still gets its t1 and t2 cells,
      // holding the INOPSPL message and an empty vendor cell, so the columns stay aligned.
      try {
         Pspl cassPspl = handler.getPspl(name);
         html.append(Html.getTableData("t1", cassPspl.getShortHelp(), "left", "top"));
         html.append(Html.getTableData("t2", Html.getLink(cassPspl.getVendorName(),cassPspl.getVendorURL(),"vendorFrame",null)));
      } catch(PsplException pe) {
         // The stack trace is formatted only when tracing is on.
         if (Trace.isAnyoneTracing()) {
            StringWriter sw = new StringWriter();
            pe.printStackTrace(new PrintWriter(sw));
            Trace.traceErrorOccurred("MPFUI", "Failed to load " + name + " cassette pspl.");
            Trace.traceErrorOccurred("MPFUI", sw.toString());
         }
         html.append(Html.getTableData("t1", handler.getMessageString("INOPSPL"), "left", "top"));
         html.append(Html.getTableData("t2", "", "left", "top"));
      }
      html.append(Html.getEndTableRow());
   }
}
