package com.ibm.etill.ui;

import com.ibm.etill.ui.pspl.Action;

import java.util.Enumeration;
import java.util.Vector;

/** An HtmlWidget used to display action buttons for a Screen's "View".
  * This widget will typically be used by a DetailsWidget.
  */
public class ButtonWidget extends HtmlWidget {

  /** A Vector containing actions (com.ibm.etill.ui.pspl.Action objects)
    */
  private Vector actions;

  private static String Copyright() {
    return " Licensed Materials - Property of Example Corp (c) Copyright Example Corp 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
  }

  public ButtonWidget(Handler handler, Vector actions) {
    super(handler);
    this.actions = actions;
  }

  public String toHtml() {
    StringBuffer sb = new StringBuffer();
    // actions must not be null; an empty Vector yields an empty string. Null entries are skipped.
    Enumeration e = actions.elements();
    while (e.hasMoreElements()) {
      Action action = (Action) e.nextElement();
      if (action != null) {
        sb.append(action.getHtmlComment());
        // The prefix marks safe actions; for example, a safe action "settle" gives the button name
        // "sb_settle", and an unsafe one gives "b_settle".
        String buttonName = (action.isSafe() ? "sb_" : "b_") + action.getActionID();
        sb.append(Html.getSubmitButton(buttonName, action.getName()));
        if (action.isDefault()) {
          // Each default action adds a hidden _defaultButton field holding its action ID.
          sb.append(Html.getHiddenField("_defaultButton", action.getActionID()));
        }
      }
    }
    return sb.toString();
  }

}
