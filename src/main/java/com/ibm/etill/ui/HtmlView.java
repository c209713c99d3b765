/*
 * Builds a complete HTML page as a string. The head carries the Pspl's encoding, an optional
 * refresh, a title and a style sheet. The body carries a skip link, header, heading table,
 * optional help bar, the screen comment, every added widget in insertion order, and the trailer.
 * Output goes into the inherited html buffer, which toHtml returns as a string. toHtml calls the
 * protected do* and pageHelp stages in a fixed order, so a subclass can override one stage and
 * keep the rest. Call addWidget and setRefresh before toHtml for their content to appear.
 */
package com.ibm.etill.ui;

import com.ibm.commerce.ras.WASTrace;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.Screen;

import java.util.Enumeration;
import java.util.Vector;

public class HtmlView extends HtmlWidget implements UIConstants
{
  private Pspl pspl;
  protected HeadingWidget heading;
  protected Vector widgets;
  /**
   * Help file URI taken from the Pspl at construction; pageHelp adds "#" and helpLocation to it
   * when a location is known.
   */
  protected String psplHelpURI;
  private String helpLocation;
  protected Screen screen;
  /**
   * Set together with refreshURL only by setRefresh; toHtml writes the refresh tag only when
   * refreshURL is non-null.
   */
  private Integer refreshSeconds;
  private String refreshURL;

  private static String Copyright() { return " Licensed Materials - Property of Examplesoft (c) Copyright Examplesoft 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Examplesoft."; }


  /**
   * The screen must not be null, because it is read before delegating. Its ID becomes the help
   * anchor, and keeping the screen makes toHtml emit its HTML comment.
   */
  public HtmlView(Handler handler, Screen screen, HeadingWidget heading)
  {
    this(handler, screen.getPspl(), screen.getScreenID(), heading);
    this.screen = screen;
    helpLocation = screen.getScreenID();
  }


  /**
   * This path leaves screen null, so no screen comment is written. A null helpLocation makes the
   * help link point at the help file without an anchor.
   */
  public HtmlView(Handler handler, Pspl pspl, String helpLocation, HeadingWidget heading)
  {
    super(handler);
    this.pspl = pspl;
    this.heading = heading;
    widgets = new Vector();
    psplHelpURI = pspl.getHelpFile();
    this.helpLocation = helpLocation;
    this.screen = null;
  }


  /**
   * Widgets render in the order they are added; adding the same widget twice renders it twice.
   */
  public void addWidget(HtmlWidget widget)
  {
    widgets.addElement(widget);
  }


  public String toHtml()
  {
	// The numbered debug traces after each stage show how far rendering got; for example, a trace
	// that ends at "10" means the help bar stage never finished.
	if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.entry ("MPFUI", "HtmlView", "toHtml");
    }

    html.append(Html.getStartPage());
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "1");
    }

    html.append(Html.getStartHead());
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "2");
    }

    html.append(Html.getMetaEquiv("Content-Type", "text/html; charset=" + pspl.getEncoding()));
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "3");
    }

    if (refreshURL != null)
    {
      // For example, setRefresh(30, "status") produces the content "30;URL=status".
      html.append(Html.getMetaEquiv("Refresh", refreshSeconds.toString() + ";URL=" + refreshURL));
    }
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "4");
    }

    html.append(pspl.getHtmlComment());
    String title = pspl.getName();
    if (null != title)
    {
      html.append(Html.getTitle(title));
    }
    String styleSheet = pspl.getStyleSheet();
    // Blank or whitespace-only style sheet names produce no style sheet tag.
    if ((null != styleSheet) && !styleSheet.trim().equals(""))
    {
      html.append(Html.getStyleSheet(styleSheet));
    }
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "5");
    }

    html.append(Html.getEndHead());
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "6");
    }

    html.append(Html.getStartBody());
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "7");
    }
   

    doSkipToContent();
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "8");
    }

    doHeader();
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "9");
    }

    doHeading();
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "10");
    }

    // The help bar shows unless the ISHOWHELPBAR message is exactly "0"; a missing (null) message
    // still shows it. With no handler there is no help bar.
    if (null != handler)
    {
      String showHelpBar = handler.getMessageString("ISHOWHELPBAR");
      if ((null == showHelpBar) || !showHelpBar.equals("0"))
      {
        pageHelp();
      }
    }
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "11");
    }

    if (null != screen)
    {
      html.append(screen.getHtmlComment());
    }
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "12");
    }

    // Target of the link written by doSkipToContent. It sits after the header, heading and help
    // bar, so the link jumps straight to the widget content.
    html.append(Html.getAnchor("navskip"));
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "13");
    }

    for (Enumeration e=widgets.elements(); e.hasMoreElements(); )
    {
      HtmlWidget widget = (HtmlWidget)e.nextElement();
      html.append(widget.toHtml());
    }
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "14");
    }

    doTrailer();
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "15");
    }

    html.append(Html.getEndBody());
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "16");
    }

    html.append(Html.getEndPage());
    if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.debug ("MPFUI", "HtmlView", "toHtml", "17");
    }

	if (WASTrace.isTracing ("MPFUI")) {
      WASTrace.exit ("MPFUI", "HtmlView", "toHtml");
    }

    return html.toString();
  }


  protected void doSkipToContent()
  {
    // With no handler no skip link is written, although toHtml still writes the navskip anchor.
    if (null != handler)
    {
      String skipToContent = handler.getMessageString("ISKIPTOCONTENT");
      html.append(Html.getTextLink(skipToContent, "#navskip"));
    }
  }


  protected void doHeader()
  {
    String header = pspl.getHeader();
    if (null != header)
    {
      html.append(header);
      html.append(Html.getParagraph(""));
    }
  }


  /**
   * Builds a one-row, full-width table with the heading in a 100%-wide left cell. A right cell
   * with the vendor brand image is added only when the brand URL is non-blank. The heading must
   * not be null, since it is always rendered.
   */
  protected void doHeading()
  {
    //
    // Vendor Brand Image (if specified)
    //
    html.append(Html.getStartTable("100%", 0, 0, 0));
    html.append(Html.getStartTableRow());

    html.append(Html.getStartTableData(null, "left", "top", "100%", 1));
    html.append(heading.toHtml());
    html.append(Html.getEndTableData());

    String vendorBrandURL = pspl.getVendorBrandURL();
    if ((null != vendorBrandURL) && !vendorBrandURL.trim().equals(""))
    {
      html.append(Html.getStartTableData(null, "right", "top"));

      //
      // Vendor home page URL
      //

      String vendorURL = pspl.getVendorURL();
      String vendorName = pspl.getVendorName();
      if ( (null != vendorURL) && !vendorURL.trim().equals("") )
      {
        // A non-blank vendor URL makes the image a link that opens in vendorFrame; otherwise the
        // image is plain.
        html.append(Html.getImageLink(vendorBrandURL, vendorURL, "right", vendorName, "vendorFrame"));
      }
      else
      {
        html.append(Html.getImage(vendorBrandURL, vendorName));
      }
      html.append(Html.getEndTableData());
    }
    html.append(Html.getEndTableRow());
    html.append(Html.getEndTable());
  }


  /**
   * Builds a one-row toolbar in which rule cells act as separators between 16-wide icon cells. The
   * cells are refresh (only when the handler knows the current address), back, and page help.
   */
  protected void pageHelp()
  {
    html.append(Html.getStartTable("100%", 0, 0, 0));
    html.append(Html.getStartTableRow());

    html.append(Html.getStartTableData(null, "right", "top", "100%", 1));
    html.append(Html.getHorizontalRule("100%", 2));
    html.append(Html.getEndTableData());

    if (null != handler)
    {
      Address thisAddress = handler.getThisAddress();
      if (null != thisAddress)
      {
        // Adds refresh=1 to the address object the handler returned before its URI is read for the
        // link.
        thisAddress.addParameter("refresh", "1");
        html.append(Html.getStartTableData(null, "left", "top", "16", 1));
        html.append(Html.getTextLink(handler.getMessageString("IREFRESHICON"), thisAddress.getURI()));
        html.append(Html.getEndTableData());

        html.append(Html.getStartTableData(null, "right", "top", "100%", 1));
        html.append(Html.getHorizontalRule("8", 2));
        html.append(Html.getEndTableData());
      }

      //
      // The back button is disabled when
      // there is no previous address.
      //

      html.append(Html.getStartTableData(null, "left", "top", "16", 1));

      Address lastAddress = handler.getLastAddress();
      // With no previous address the back cell holds the disabled icon text instead of a link.
      if (null != lastAddress)
      {
        lastAddress.addParameter("back", "1");
        html.append(Html.getTextLink(handler.getMessageString("IBACKICON"), lastAddress.getURI()));
      }
      else
      {
        html.append(handler.getMessageString("IBACKDISABLEDICON"));
      }
      html.append(Html.getEndTableData());

      html.append(Html.getStartTableData(null, "right", "top", "100%", 1));
      html.append(Html.getHorizontalRule("8", 2));
      html.append(Html.getEndTableData());
    }

    html.append(Html.getStartTableData(null, "left", "top", "16", 1));
    if (null != handler)
    {
      // For example, psplHelpURI "help.html" with helpLocation "S1" gives "help.html#S1".
      String uri = 
        (null != helpLocation)
        ? psplHelpURI + "#" + helpLocation
        : psplHelpURI;
      html.append(Html.getLink(
          handler.getMessageString("IPAGEHELPICON"), 
          uri,
          "helpFrame" + System.currentTimeMillis(), null));
    }
    html.append(Html.getEndTableData());


    html.append(Html.getEndTableRow());
    html.append(Html.getEndTable());
  }


  protected void doTrailer()
  {
    // The trailer is preceded by an empty paragraph, just as doHeader follows the header with one.
    String trailer = pspl.getTrailer();
    if (null != trailer)
    {
      html.append(Html.getParagraph(""));
      html.append(trailer);
    }
  }


  public void setRefresh(int refreshSeconds, String refreshURL)
  {
    // Both values are stored as given; a null URL means toHtml writes no refresh tag.
    this.refreshSeconds = new Integer(refreshSeconds);
    this.refreshURL = refreshURL;
  }

}
