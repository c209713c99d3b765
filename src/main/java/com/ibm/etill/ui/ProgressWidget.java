package com.ibm.etill.ui;

import java.text.DateFormat;
import java.util.Date;

/**
 * Displays the view widget of the state of various work items.  Automatically makes
 * the view refresh every few seconds if the server operation is not finished.
 *
 */
public class ProgressWidget extends HtmlWidget
{

private CALWorkHandlerResults results;
private boolean operationFinished;

  /**
   * Construct a ProgressWidget object from the given CALWorkHandlerResults and HtmlView object.
   * @param handler Reference to the handler.
   * @param view Reference to the HtmlView.
   * @param results Reference to the CALWorkHandlerResults.
   */
  public ProgressWidget(Handler handler, HtmlView view, CALWorkHandlerResults results)
  {
    super(handler);

    this.results = results;

    // This value is read once, only to decide whether to refresh. toHtml() asks results again each
    // time it renders.
    operationFinished = results.isOperationFinished();

    // An unfinished operation makes the page reload its own URI every 3 seconds, until a render
    // finds it finished.
    if (operationFinished == false)
    {
      //-- if the we aren't finished with the operation, then set the view to refresh every so
      //-- often.
      view.setRefresh(3, handler.getAddress().getURI());
    }

  }

  /**
   * Convert this widget to an HTML string.  The string can be included in an view.
   * @return The HTML.
   */
  public String toHtml()
  {
    if (results.isOperationFinished())
    {
      // The completion time shown is the render time, formatted with the user's date-format
      // locale.
      DateFormat dfDate = Handler.getDateInstance(handler.getDateFormatLocale());
      DateFormat dfTime = Handler.getTimeInstance(handler.getDateFormatLocale());

      Date now = new Date();
      String dateString = new StringBuffer(String.valueOf(dfDate.format(now))).append(" ").append(dfTime.format(now)).toString();

      Object [] args = new Object [1];
      args[0] = dateString;
      String messageString = handler.getMessageHtml("I_REQUEST_FINISHED", args);
      html.append(Html.getParagraph(messageString));
    }
    else
    {
      html.append(Html.getParagraph(handler.getMessageHtml("I_REQUEST_IN_PROGRESS")));
    }

    // Progress detail is shown only for more than one work item. A single item gets only the
    // finished or in-progress line.
    if (results.getNumberOfWorkItems() > 1)
    {
      if (results.isOperationFinished() == false)
      {
        // Draw the progress bar
        html.append( Html.getStartTable("70%", 1, 0, 0) );


        // Output the progress
        html.append(Html.getStartTableRow());

        // This is an integer percentage, multiplied before dividing. For example, 3 results of 8
        // work items gives 300/8 = 37, so "37%".
        String pct = (results.getNumberOfWorkItems() == 0) ? "100%" : (String.valueOf(((results.getNumberOfResults()*100)/results.getNumberOfWorkItems()))+"%");

        String progressLine = Html.getImage( handler.getMessageString("I_PROGRESS_LINE"), "-", pct, 10);
        html.append(Html.getTableData(null, progressLine, "left", "top"));
        html.append(Html.getEndTableRow());


        //Finish the table.
        html.append(Html.getEndTable());
      }

      if ((results.getNumberOfResults() == 0) && (results.getNumberOfWorkItems() == 0) )
      {
        html.append(Html.getParagraph(handler.getMessageString("I_OPERATIONS_COMPLETE")));
      }
      else
      {
        Object [] args = new Object [2];
        args[0] = new Integer(results.getNumberOfResults());
        args[1] = new Integer(results.getNumberOfWorkItems());
        String messageString = handler.getMessageString("I_PROGRESS_STATUS", args);
        html.append(Html.getParagraph(messageString));
      }

      html.append(Html.getParagraph());
    }

    return html.toString();
  }

}
