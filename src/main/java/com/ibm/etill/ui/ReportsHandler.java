/*
 * Shows the menu of report screens available to the current role. handle resets the message list,
 * loads the report screens for the payment PSPL's locale and the role into fields, and only then
 * draws the menu, which reads those fields.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Pspl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Displays the reports menu.
 */
public class ReportsHandler extends Handler
                         implements UIConstants
{
  private Vector reportScreens;
  private Vector messages;


  /**
   * Place the HTML for the handler on the PrintWriter.
   * @exception PaymentServerAuthorizationException
   * @exception PaymentServerCommunicationException
   */
  public void handle() throws PaymentServerAuthorizationException, PaymentServerCommunicationException
  {
    // The list starts empty on each request, and displayReportsMenu writes each entry above the
    // form as raw HTML.
    messages = new Vector();

    if (Trace.isAnyoneTracing())
      Trace.traceDebug("MPFUI", "ReportsHandler loading reports...");
    // The screens are fetched for the locale and role of the current request, so the menu lists
    // only what this role is given.
    reportScreens = Pspl.getReportScreens(paymentPspl.getLocale().toString(), getRole());
    if (Trace.isAnyoneTracing())
      Trace.traceDebug("MPFUI", "ReportsHandler loaded reports!");

    displayReportsMenu();
  }


  /**
   * Display the report menu.
   */
  private void displayReportsMenu()
  {

    HeadingWidget heading = new HeadingWidget(this, getMessageString("I_REPORT_HEADER"), new Address(currentAddress) );
    HtmlView view = new HtmlView(this, paymentPspl, "reports", heading);

    Enumeration e = messages.elements();
    while (e.hasMoreElements())
    {
      HtmlWidget w = new HtmlWidget(this, (String)e.nextElement());
      view.addWidget(w);
    }

    // The form posts back to this same handler, with the current address's parameter fields
    // written inside it.
    String startForm = Html.getStartForm(currentAddress.getHandlerName()) + currentAddress.getParameterFields();
    HtmlWidget sfw = new HtmlWidget(this, startForm );
    view.addWidget(sfw);

    MenuWidget widget = new MenuWidget(this, reportScreens, null);

    view.addWidget(widget);
    HtmlWidget efw = new HtmlWidget(this,  Html.getEndForm());
    view.addWidget(efw);

    view.toHtml(out);
  }


}
