/*
 * Renders a stack of headings as one HTML h2 block. Each sub-heading is kept as a title, an
 * address and an icon at the same index of three parallel vectors. toHtml walks them in the order
 * added, indenting each line further than the one before.
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PSObject;
import com.ibm.etill.ui.pspl.Field;

import java.util.Vector;

public class HeadingWidget extends HtmlWidget {
    /**
     * The three vectors stay the same length because every overload funnels into
     * addSubHeading(String, Address, String), which appends to all three.
     */
    private Vector titles = new Vector();
    private Vector addresses = new Vector();
    private Vector icons = new Vector();

    public HeadingWidget(Handler handler, String title, Address a) {
        this(handler, title, a, "");
    }

    public HeadingWidget(Handler handler, String title, Address a, String icon) {
        super(handler);

        addSubHeading(title, a, icon);
    }

    public void addSubHeading(String title, Address a) {
        addSubHeading(title, a, "");
    }

    public void addSubHeading(String title, Address a, String icon) {
        titles.addElement(title);
        addresses.addElement(a);
        icons.addElement(icon);
    }

    public void addSubHeading(Field field, PSObject object, Address a) {
        addSubHeading(getDisplayString(field, object), a, "");
    }

    public void addSubHeading(Field field, PSObject object, Address a, String icon) {
        addSubHeading(getDisplayString(field, object), a, icon);
    }

    public String toHtml() {
        // Heading colors, cycled by heading level
        String[] colors = { "black", "purple", "darkblue", "darkgreen" };

        StringBuffer page = new StringBuffer("<h2>");

        String tab = "&nbsp;&nbsp;";   // indent with non-breaking spaces
        String indent = "";

        int numberOfHeadings = addresses.size();
        for (int i=0; i<numberOfHeadings; i++) {
            Address address = (Address) addresses.elementAt(i);
            String title = (String) titles.elementAt(i);
            String icon = (String) icons.elementAt(i);

            if (address != null) {
                // The icon is prepended unencoded and only the title is encoded; colors cycle by
                // index, so with four colors i=5 gets purple.
                page.append(Html.getTextLink(icon + Html.encodeString(title), address.getURI(), colors[i % colors.length]));
            }
            else {
                // A null address yields plain colored text instead of a link.
                page.append(Html.getText(icon + Html.encodeString(title), colors[i % colors.length]));
            }

            // The indent grows before each break, so the second line gets two non-breaking spaces
            // and the third gets four; the last line adds no trailing break.
            indent += tab;
            if (i < numberOfHeadings-1)
               page.append("<br>" + indent);
        }

        page.append("</h2>");

        return page.toString();
    }
}
