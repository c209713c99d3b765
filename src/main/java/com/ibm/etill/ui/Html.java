/*
 * Builds HTML markup as Java strings, one static method per element or fragment, with no state
 * shared between calls. The caller concatenates the results and must call the matching start and
 * end methods in nesting order, for example page, head, body, form, table, row and cell. Most
 * overload families pass null, 0 or 1 defaults down to one widest variant, which writes an
 * optional attribute only when its argument is set. Arguments are inserted as given, and
 * encodeString and convertSpaces are separate steps a caller can apply first. The scripts from
 * getEndHead and getJavaScriptToSelectAll define functions that getStartBody, getCheckBox and
 * getHeaderCheckBox call by name.
 */
package com.ibm.etill.ui;

public class Html
{
    /***************************************************************
    *  Cosmetic variables
    ***************************************************************/
    private static final String COPYRIGHT =
      " Licensed Materials - Property of Acme (c) Copyright Acme Corporation 1997, 2001."+
      "  All Rights Reserved."+
      "   US Government Users Restricted Rights - Use, duplication or "+
      " disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

    /**
     * Attribute values a subclass can pass as the align and valign arguments of the caption, row,
     * cell and image builders below, for example getStartTableRow(LEFT, TOP).
     */
    protected static final String TOP    = "top";
    protected static final String MIDDLE = "middle";
    protected static final String BOTTOM = "bottom";
    protected static final String LEFT   = "left";
    protected static final String CENTER = "center";
    protected static final String RIGHT  = "right";

    /***************************************************************
    *  static methods
    ***************************************************************/

    public static String getComment (String comment){
        // A null comment is appended as the text "null" by StringBuffer, giving "<!-- null -->".
        return new StringBuffer().append("<!-- ").append(comment).append(" -->\n")
                                 .toString();
    }

    public static String getStartPage (){
        return "<HTML>\n";
    }

    public static String getEndPage (){
        return "</HTML>\n";
    }

    public static String getStartHead (){
        return "<HEAD>\n";
    }

    /**
     * Besides closing HEAD, this emits the script that defines focus(), which the ONLOAD attribute
     * from getStartBody calls. A page should therefore use this method rather than a bare
     * "</HEAD>" whenever its body comes from getStartBody.
     */
    public static String getEndHead ()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<script>\n");
        sb.append("<!--\n");
        sb.append("  function focus() {\n");
        // The length checks make the script do nothing on a page with no form or with an empty
        // first form.
        sb.append("      if (document.forms.length > 0 && document.forms[0].elements.length > 0) {\n");
        sb.append("        for (var i = 0; i < document.forms[0].elements.length; i++) {\n");
        // Hidden inputs cannot take focus, so they are skipped and the loop breaks at the first
        // other element. Only document.forms[0] is searched, so later forms never get the focus.
        sb.append("          if (document.forms[0].elements[i].type != \"hidden\") {\n");
        sb.append("            document.forms[0].elements[i].focus();\n");
        sb.append("            break;\n");
        sb.append("          }\n");
        sb.append("        }\n");
        sb.append("      }\n");
        sb.append("  }\n");
        sb.append("// -->\n");
        sb.append("</script>\n");
        sb.append("</HEAD>\n\n");
      return (sb.toString());
    }

    public static String getStartBody () {
        return getStartBody (null, null, null);
    }

    public static String getStartBody (String bgcolor) {
        return getStartBody (bgcolor, null, null);
    }

    public static String getStartBody (String bgcolor, String img_url) {
        return getStartBody (bgcolor, img_url, null);
    }

    /**
     * Every overload ends here, and each null argument drops its attribute. For example,
     * getStartBody("#FFFFFF") gives <BODY ONLOAD="focus();" BGCOLOR="#FFFFFF">. The ONLOAD handler
     * is always written, whichever arguments are null.
     */
    public static String getStartBody (String bgcolor, String img_url, String className) {
        return new StringBuffer ("<BODY ONLOAD=\"focus();\"")
          .append (className != null ? new StringBuffer(" CLASS=\"")
            .append(className).append("\"").toString() : "")
          .append (bgcolor != null ? new StringBuffer(" BGCOLOR=\"")
            .append(bgcolor).append("\"").toString() : "")
          .append (img_url != null ? new StringBuffer(" BACKGROUND=\"")
            .append(img_url).append("\"").toString() : "")
          .append(">\n").toString();
    }

    public static String getEndBody (){
        return "</BODY>\n";
    }

    public static String getTitle (String title){
        // A null title is written as the text "null" rather than dropping the element.
        return new StringBuffer ("<TITLE>").append (title)
                                    .append ("</TITLE>\n").toString();
    }

    public static String getBase (String baseURL){
        return new StringBuffer ("<BASE HREF=\"").append (baseURL)
                                      .append ("\">\n").toString();
    }

    public static String getMetaName (String name, String content){
        return new StringBuffer ("<META NAME=\"").append (name)
                                      .append ("\"").append (" CONTENT=\"")
                                      .append (content).append ("\">\n").toString();
    }

    public static String getMetaEquiv (String http_equiv, String content){
        return new StringBuffer ("<META HTTP-EQUIV=\"").append (http_equiv)
                                      .append ("\"").append (" CONTENT=\"")
                                      .append (content).append ("\">\n").toString();
    }

    public static String getStyleSheet (String sheet_url)
    {
      return new StringBuffer("<LINK REL=\"STYLESHEET\" TYPE=\"text/css\" HREF=\"")
                                    .append(sheet_url).append("\">\n").toString();
    }

    public static String getStyle (String style)
    {
      // The style text is wrapped in HTML comment markers inside the STYLE element. getScript
      // below adds no such markers, so its text goes out as given.
      return new StringBuffer("<STYLE TYPE=\"text/css\"><!--").append(style)
          .append("  -->").append("</STYLE>\n").toString();
    }

    public static String getScript (String language, String the_script)
    {
      return new StringBuffer("<SCRIPT LANGUAGE=\"").append(language).append("\">")
                      .append(the_script).append("</SCRIPT>\n").toString();
    }

    /***************************************************************
    *  Forms and tables
    ***************************************************************/
    public static String getStartForm (String action){
        // The method is fixed to POST, and the action is written even when null, as ACTION="null".
        return new StringBuffer ("<FORM METHOD=\"POST\" ACTION=\"").append (action)
                                        .append ("\">\n").toString();
    }

    public static String getEndForm (){
        return "</FORM>\n";
    }

    public static String getStartTable (){
        // With every default passed, the CLASS branch is not taken, so this gives <TABLE
        // BORDER="0" CELLSPACING="0" CELLPADDING="0">.
        return getStartTable (null, 0, 0, 0, null);
    }

    public static String getStartTable (String width){
        return getStartTable (width, 0, 0, 0, null);
    }
    protected static String getStartTable (String width, int border, int cellspacing,
                                                               int cellpadding) {
        return getStartTable (width, border, cellspacing, cellpadding, null);
    }

    protected static String getStartTable (String width, int border, int cellspacing,
                                                               int cellpadding, String className) {
        StringBuffer s = new StringBuffer();
        // The two branches are exclusive. Without a class the three numeric attributes are always
        // written, even as 0. With a class, border, cellspacing and cellpadding are not written,
        // and the class's style has to provide them.
        if (className == null) {
          s = s.append("<TABLE BORDER=\"").append(border).append ("\"");
          s = s.append(" CELLSPACING=\"").append(cellspacing).append ("\"");
          s = s.append(" CELLPADDING=\"").append(cellpadding).append ("\"");
        } else {
          s = s.append("<TABLE");
          s.append (" CLASS=\"").append(className).append("\"");
        }
        // WIDTH is a string so a percentage works, for example "100%" gives a closing WIDTH="100%"
        // before the ">".
        if (width != null)
          s = s.append (" WIDTH=\"").append(width).append("\"");
        s.append (">\n");
        return s.toString();
    }

    public static String getTableCaption (String cap){
        return new StringBuffer ("<CAPTION>").append (cap)
                                     .append ("</CAPTION>\n").toString();
    }

    public static String getTableCaption (String cap, String where){
        // The where argument is written as the ALIGN value without a check, so TOP or BOTTOM from
        // the constants above is the expected input. A null gives ALIGN="null".
        return new StringBuffer ("<CAPTION ALIGN=\"").append (where)
                                         .append ("\">").append (cap)
                                         .append ("</CAPTION>\n").toString();
    }

    public static String getStartTableRow (){
        return "<TR>\n";
    }

    public static String getStartTableRow (String align, String valign) {
        return getStartTableRow (align, valign, null);
    }

    /**
     * Attributes come in the order CLASS, ALIGN, VALIGN, each only when non-null. Unlike
     * getStartTableRow() with no arguments, this form ends with ">" and no newline.
     */
    public static String getStartTableRow (String align, String valign, String className){
        StringBuffer s = new StringBuffer();
        s = s.append ("<TR");
        if (className != null)
          s.append (new StringBuffer(" CLASS=\"").append(className).append("\"").toString());
        if (align != null)
          s.append(new StringBuffer(" ALIGN=\"").append(align).append("\"").toString());
        if (valign != null)
          s.append(new StringBuffer(" VALIGN=\"").append(valign).append("\"").toString());
        s = s.append(">");
        return s.toString();
    }

    public static String getTableHeader (String idName, String header) {
        return getTableHeader (idName, header, null, null, null, 1, null);
    }

    public static String getTableHeader (String idName, String header, String align, String valign){
        return getTableHeader (idName, header, align, valign, null, 1, null);
    }

    public static String getTableHeader (String idName, String header, String align, String valign,
        String width, int colspan) {
        return getTableHeader (idName, header, align, valign, width, colspan, null);
    }

    /**
     * A null header becomes a single space so the cell still has content. Without a class name the
     * cell gets a fixed grey BGCOLOR instead. COLSPAN is written only when colspan differs from 1,
     * so the shorter overloads pass 1 to drop it. The idName becomes the id that data cells name
     * in their headers attribute.
     */
    public static String getTableHeader (String idName, String header, String align, String valign,
        String width, int colspan, String className){
        if (header == null)
            header=" ";
        return new StringBuffer ("<TH")
                   .append (width != null ? new StringBuffer(" WIDTH=\"")
                     .append(width).append("\"").toString() : "")
                   .append (className != null ? new StringBuffer(" CLASS=\"")
                     .append(className).append("\"").toString() : " BGCOLOR=\"#CCCCCC\"")
                   .append (colspan != 1 ? new StringBuffer(" COLSPAN=\"")
                     .append(colspan).append("\"").toString() : "")
                   .append (align != null ? new StringBuffer(" ALIGN=\"")
                     .append(align).append("\"").toString() : "")
                   .append (valign != null ? new StringBuffer(" VALIGN=\"")
                     .append(valign).append("\"").toString() : "")
                   .append (idName != null ? new StringBuffer(" id=\"")
                     .append(idName).append("\"").toString() : "")
                   .append (">").append(header).append("</TH>\n").toString();
    }

    /**
     * Only the opening TD tag is returned, ending in ">\n". The caller appends the cell content
     * and then getEndTableData.
     */
    public static String getStartTableData (String headerId)
    {
        return getStartTableData (headerId, null, null, null, 0, false, null);
    }

    public static String getStartTableData (String headerId, String align, String valign,
        String width, int colspan, boolean nowrap)
    {
        return getStartTableData (headerId, align, valign, width, colspan, nowrap, null);
    }

    /**
     * Here a colspan of 0 means no COLSPAN, while getTableData uses 1 for that. A shorter overload
     * of either family therefore never writes the attribute. NOWRAP, when set, is written with a
     * space on each side.
     */
    public static String getStartTableData (String headerId, String align, String valign,
            String width, int colspan, boolean nowrap, String className)
    {
        return new StringBuffer("<TD")
           .append (width != null ? new StringBuffer(" WIDTH=\"")
             .append(width).append("\"").toString() : "")
           .append (className != null ? new StringBuffer(" CLASS=\"")
             .append(className).append("\"").toString() : "")
           .append (colspan != 0 ? new StringBuffer(" COLSPAN=\"")
             .append(colspan).append("\"").toString() : "")
           .append (nowrap? " NOWRAP ": "")
           .append (align != null ? new StringBuffer(" ALIGN=\"")
             .append(align).append("\"").toString() : "")
           .append (valign != null ? new StringBuffer(" VALIGN=\"")
             .append(valign).append("\"").toString() : "")
           .append (headerId != null ? new StringBuffer(" headers=\"")
             .append(headerId).append("\"").toString() : "")
            .append(">\n").toString();
    }

    public static String getStartTableData (String headerId, String align, String valign,
        String width, int colspan){
        return getStartTableData (headerId, align, valign, width, colspan, false, null);
    }

    public static String getStartTableData (String headerId, String align, String valign)
    {
        return getStartTableData (headerId, align, valign, null, 0, false, null);
    }

    public static String getTableData (String headerId, String data)
    {
        return getTableData (headerId, data, null, null, null, 1, false, null);
    }

    public static String getTableData (String headerId, String data, String align, String valign)
    {
        return getTableData (headerId, data, align, valign, null, 1, false, null);
    }

    public static String getTableData (String headerId, String data, String align, String valign,
        String width, int colspan, boolean nowrap)
    {
        return getTableData (headerId, data, align, valign, width, colspan, nowrap, null);
    }

    /**
     * Unlike getStartTableData, the content and the closing </TD> are included, so no
     * getEndTableData call follows. NOWRAP comes last in the tag here. For example,
     * getTableData("h1", "5") gives <TD headers="h1">5</TD>.
     */
    public static String getTableData (String headerId, String data, String align, String valign,
        String width, int colspan, boolean nowrap, String className)
    {
        return new StringBuffer("<TD")
               .append (width != null ? new StringBuffer(" WIDTH=\"")
                .append(width).append("\"").toString() : "")
               .append (className != null ? new StringBuffer(" CLASS=\"")
                 .append(className).append("\"").toString() : "")
               .append (colspan != 1 ? new StringBuffer(" COLSPAN=\"")
                 .append(colspan).append("\"").toString() : "")
               .append (align != null ? new StringBuffer(" ALIGN=\"")
                 .append(align).append("\"").toString() : "")
               .append (valign != null ? new StringBuffer(" VALIGN=\"")
                 .append(valign).append("\"").toString() : "")
               .append (headerId != null ? new StringBuffer(" headers=\"")
                 .append(headerId).append("\"").toString() : "")
               .append(nowrap? " NOWRAP" : "").append (">")
               .append (data).append ("</TD>\n").toString();
    }

    public static String getTableData (String headerId, String data, String align, String valign,
        String width, int colspan)
    {
        return getTableData (headerId, data, align, valign, width, colspan, false, null);
    }

    public static String getEndTableData () {
        return "</TD>\n";
    }

    public static String getEndTableRow () {
        return "</TR>\n";
    }

    public static String getEndTable (){
        return "</TABLE>\n";
    }

    /**
     * Each space becomes two non-breaking space entities, so "a b" gives "a&nbsp;&nbsp;b". Null
     * gives null.
     */
    public static String convertSpaces (String name)
    {
        if (name == null)
            return null;
        // The loop finishes because each pass replaces the first remaining space with text that
        // contains no space. This leaves one fewer space to find on every pass until indexOf
        // returns -1.
        String result = new String (name);
        boolean finished = false;
        while (!finished) {
            int i = result.indexOf(' ');
            if ( i < 0)
                finished= true;
            else {
                // The substring after the space starts at i+1, so exactly one character is dropped
                // and two entities take its place.
                result = new StringBuffer().append(result.substring(0, i))
                     .append("&nbsp;&nbsp;").append (result.substring(i+1)).toString();
            }
        }
        return result;
    }

    /***************************************************************
    *  Form controls
    ***************************************************************/
    public static String getStartSelector (String name){
        return new StringBuffer ("<SELECT NAME=\"").append (name)
                                        .append ("\">\n").toString();
    }

    public static String getStartSelector (String name, int size)
    {
        return new StringBuffer ("<SELECT NAME=\"").append (name).append ("\" SIZE=\"")
                                        .append (size).append ("\">\n").toString();
    }

    /**
     * A null size drops the SIZE attribute, while the int overload above always writes it.
     */
    public static String getStartSelector (String name, Integer size, boolean multiple)
    {
        return new StringBuffer("<SELECT NAME=\"").append(name).append("\"")
              .append (size != null ? new StringBuffer(" SIZE=\"")
                .append(size).append("\"").toString() : "")
              .append(multiple ? " MULTIPLE" : "").append(">\n").toString();
    }

    /**
     * The name argument becomes the submitted VALUE, and the value argument becomes the visible
     * option text. isDefault adds SELECTED.
     */
    public static String getOption (String name, String value, boolean isDefault){
        return new StringBuffer ("<OPTION VALUE=\"").append (name).append ("\"")
                                        .append (isDefault ? " SELECTED" : "").append (">")
                                        .append (value).append ("</OPTION>\n").toString();
    }

    public static String getEndSelector (){
        return "</SELECT>\n";
    }

    public static String getCheckBox (String name){
        return getCheckBox (name, false, false);
    }

    public static String getCheckBox (String name, boolean isChecked){
        return getCheckBox (name, isChecked, false);
    }

    /**
     * With inList set, clicking the box runs CheckAllSelected(), which exists only if the page
     * also includes getJavaScriptToSelectAll. The header box from getHeaderCheckBox is then
     * updated to match the list.
     */
    public static String getCheckBox (String name, boolean isChecked, boolean inList){
        String checkAll = inList ? " onClick=\"CheckAllSelected();\"" : "";
        String checked = isChecked? " CHECKED" : "";
        return new StringBuffer ("<INPUT TYPE=\"CHECKBOX\" NAME=\"").append (name).append ("\"")
                                        .append (checked).append (checkAll).append (">\n").toString();
    }

    public static String getCheckBox (String name, String value, String text, boolean isChecked){
        return new StringBuffer ("<INPUT TYPE=\"CHECKBOX\" NAME=\"").append (name).append ("\"")
                                        .append (" VALUE=\"").append (value).append ("\"")
                                        .append (isChecked ? " CHECKED" : "").append (">")
                                        .append (text).append ("\n").toString();
    }

    /**
     * The NAME "allbox" must stay as it is. Both scripts in getJavaScriptToSelectAll look up
     * document.forms[0].allbox and skip the element with that name when looping over check boxes.
     */
    public static String getHeaderCheckBox (boolean allboxSelected)
    {
        String result =
          "<INPUT NAME=\"allbox\" TYPE=\"CHECKBOX\" VALUE=\"Check All\" ";
        result += (allboxSelected ? "CHECKED " : "");
        result += "onClick=\"SelectAll();\">";

        return (result);
    }

    /**
     * This defines the two functions that the check box onClick handlers call by name. Both work
     * only on document.forms[0], so the list and its allbox must be in the first form.
     */
    public static String getJavaScriptToSelectAll ()
    {
        String s = "";
        s+=  "<script language=\"JavaScript\">                                       \n";
        s+=  "<!--                                                                   \n";
        s+=  "function SelectAll()                                                   \n";
        s+=  "{                                                                      \n";
        s+=  "  for (var i=0;i<document.forms[0].elements.length;i++)                \n";
        s+=  "  {                                                                    \n";
        s+=  "    var e = document.forms[0].elements[i];                             \n";
        // SelectAll copies the header box's state to every other check box in the form.
        s+=  "    if ((e.name != 'allbox') && (e.type=='checkbox'))                  \n";
        s+=  "      e.checked = document.forms[0].allbox.checked;                    \n";
        s+=  "  }                                                                    \n";
        s+=  "}                                                                      \n";
        s+=  "                                                                       \n";
        s+=  "function CheckAllSelected()                                            \n";
        s+=  "{                                                                      \n";
        s+=  "  var TotalBoxes = 0;                                                  \n";
        s+=  "  var TotalChecked = 0;                                                \n";
        s+=  "  for (var i=0;i<document.forms[0].elements.length;i++)                \n";
        s+=  "  {                                                                    \n";
        s+=  "    var elmnt = document.forms[0].elements[i];                         \n";
        s+=  "    if ((elmnt.name != 'allbox') && (elmnt.type=='checkbox'))          \n";
        s+=  "    {                                                                  \n";
        s+=  "      TotalBoxes++;                                                    \n";
        s+=  "      if (elmnt.checked) TotalChecked++;                               \n";
        // The count stops at the first unchecked box. For example, with boxes checked, unchecked
        // and checked, TotalBoxes is 2 and TotalChecked is 1, so allbox is cleared. A form with no
        // other check boxes gives 0 and 0, so allbox is set.
        s+=  "      else break;                                                      \n";
        s+=  "    }                                                                  \n";
        s+=  "  }                                                                    \n";
        s+=  "if (TotalBoxes==TotalChecked){document.forms[0].allbox.checked=true;}  \n";
        s+=  "else {document.forms[0].allbox.checked=false;}                         \n";
        s+=  "}                                                                      \n";
        s+=  "//-->                                                                  \n";
        s+=  "</script>                                                              \n";
        return (s);
    }


    /**
     * The value is written both as the VALUE attribute and again as text after the tag, and no
     * newline is added.
     */
    public static String getImageButton (String name, String value, String source){
        return new StringBuffer ("<INPUT TYPE=\"IMAGE\" BORDER=\"0\" SRC=\"").append(source)
                                         .append ("\" NAME=\"").append (name)
                                         .append ("\" VALUE=\"").append (value)
                                         .append ("\">").append (value).toString();
    }

    public static String getRadioButton (String name, String value, String text, boolean isChecked){
        return new StringBuffer ("<INPUT TYPE=\"RADIO\" NAME=\"").append (name).append ("\"")
                                        .append (" VALUE=\"").append (value).append ("\"")
                                        .append (isChecked ? " CHECKED" : "").append (">")
                                        .append (text).append ("\n").toString();
    }

    public static String getHiddenField (String name, String value){
        return new StringBuffer ("<INPUT TYPE=\"HIDDEN\" NAME=\"").append (name)
                                         .append ("\" VALUE=\"").append (value).append ("\">\n").toString();
    }

    public static String getPasswordField (String name, int size, int max){
        return new StringBuffer ("<INPUT TYPE=\"PASSWORD\" NAME=\"").append (name)
                                         .append ("\" SIZE=\"").append (size).append ("\"")
                                         .append (" MAXLENGTH=\"").append (max).append ("\">\n").toString();
    }

    /**
     * A null or zero size or max drops SIZE or MAXLENGTH, and a null or all-blank predef drops
     * VALUE. The trim is used only for that test, and the untrimmed predef is written. For
     * example, name "p", size 20, max 0 and predef "  " give <INPUT TYPE="PASSWORD" NAME="p"
     * SIZE="20" >.
     */
    public static String getPasswordField (String name, Integer size, Integer max, String predef)
    {
      return new StringBuffer ("<INPUT TYPE=\"PASSWORD\" NAME=\"").append (name)
              .append ("\" ")
              .append ((size != null && size.intValue() != 0)?"SIZE=\"" + size + "\" ":"")
              .append ((max != null && max.intValue() != 0)?"MAXLENGTH=\"" + max +"\" ":"")
              .append ((predef != null && !predef.trim().equals(""))?"VALUE=\"" + predef + "\"":"")
              .append (">\n").toString();
    }

    public static String getTextField (String name, Integer size, Integer max)
    {
      // With a null predef no VALUE attribute is written.
      return getTextField(name, size, max, null);
    }

    public static String getTextField (String name, Integer size, Integer max, String predef)
    {
      return new StringBuffer("<INPUT TYPE=\"TEXT\" NAME=\"").append(name)
              .append("\" ")
              .append ((size != null && size.intValue() != 0)?"SIZE=\"" + size + "\" ":"")
              .append ((max != null && max.intValue() != 0)?"MAXLENGTH=\"" + max +"\" ":"")
              .append ((predef != null && !predef.trim().equals(""))?"VALUE=\"" + predef + "\"":"")
              .append (">\n").toString();
    }

    /**
     * Replaces the double quote, <, > and & with their entities, and copies every other character
     * unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null gives null.
     */
    public static String encodeString (String s)
    {
      if (s == null)
        return null;

      int strlen = s.length();
      // The buffer is sized to the input length and grows on its own when entities make the output
      // longer.
      StringBuffer sb = new StringBuffer(strlen);

      for (int i = 0; i < strlen; i++)
      {
        char c = s.charAt(i);
        if (c == '"')
        {
          sb.append("&quot;");
        }
        else if (c == '<')
        {
          sb.append("&lt;");
        }
        else if (c == '>')
        {
          sb.append("&gt;");
        }
        else if (c == '&')
        {
          sb.append("&amp;");
        }
        else
        {
          sb.append(c);
        }
      }
      return sb.toString();
    }

    public static String getNumberField (String name, int size, int max){
        return new StringBuffer ("<INPUT TYPE=\"NUMBER\" NAME=\"").append (name)
                                         .append ("\" SIZE=\"").append (size).append ("\"")
                                         .append (" MAXLENGTH=\"").append (max).append ("\">\n").toString();
    }

    /**
     * Unlike getTextField, predef is always written, so a null gives VALUE="null".
     */
    public static String getNumberField (String name, int size, int max, String predef){
        return new StringBuffer ("<INPUT TYPE=\"NUMBER\" NAME=\"").append (name).append ("\" SIZE=\"")
                                      .append (size).append ("\"").append (" MAXLENGTH=\"").append (max)
                                      .append ("\" VALUE=\"").append (predef).append ("\">\n").toString();

    }

    public static String getSubmitButton (String name, String value){
        return new StringBuffer ("<INPUT CLASS=\"BUTTON\" TYPE=\"SUBMIT\" NAME=\"").append (name)
                                         .append ("\" VALUE=\"").append (value).append ("\">\n").toString();
     }

    public static String getResetButton (String name, String value){
        return new StringBuffer ("<INPUT CLASS=\"BUTTON\" TYPE=\"RESET\" NAME=\"").append (name)
                                         .append ("\" VALUE=\"").append (value).append ("\">\n").toString();
    }

    public static String getStartGlossary (){
        return "<DL>\n";
    }

    public static String getStartGlossary (int compact){
        return "<DL COMPACT>\n";
    }

    public static String getGlossaryItem (String item){
        return new StringBuffer ("<DT>").append (item).append ("</DT>\n").toString();
    }

    public static String getGlossaryDescription (String text){
        return new StringBuffer ("<DD>").append (text).append ("</DD>\n").toString();
    }

    public static String getEndGlossary (){
        return "</DL>\n";
    }

    public static String getStartList (){
        return "<UL>\n";
    }

    /**
     * Only a positive compact gives COMPACT, and 0 or a negative value gives a plain UL.
     */
    public static String getStartList (int compact) {
        if (compact > 0)
            return "<UL COMPACT>\n";
        else
            return "<UL>\n";
    }

    public static String getStartList(String type, int compact)
    {
      String st;
      // type must not be null, since equals is called on it. Only the exact string "Ordered" gives
      // OL, and any other value, including "ordered", gives UL.
      if (type.equals("Ordered"))
        st = new String("OL");
      else
        st = new String("UL");

      if (compact > 0)
        return new StringBuffer("<").append(st).append(" COMPACT>\n").toString();
      else
        return new StringBuffer("<").append(st).append(">\n").toString();
    }


    public static String getListItem (String item){
        // Only the opening LI is written, with no closing tag and no newline, so successive items
        // follow each other on one line.
        return new StringBuffer ("<LI>").append (item).toString();

    }

    public static String getEndList (){
        // This always closes a UL, so it pairs with the getStartList forms that take no type. A
        // list opened with getStartList(String, int) should be closed with getEndList(String) and
        // the same type, so an OL gets a matching end tag.
        return "</UL>\n";
    }

    public static String getEndList(String type)
    {
      String st;
      if (type.equals("Ordered"))
        st = new String("OL");
      else
        st = new String("UL");

      return new StringBuffer("</").append(st).append(">\n").toString();
    }


    /***************************************************************
    *  Common elements
    ***************************************************************/
    protected static String getText (String text, String color){
        return new StringBuffer ("<FONT COLOR=\"").append (color).append ("\">")
                                      .append (text).append ("</FONT>\n").toString();
    }

    public static String getTextLink (String text, String URL){
        return getLink (text, URL, null, null, null);
    }

    public static String getTextLink (String text, String URL, String color)
    {
      return getLink (text, URL, null, color, null);
    }

    protected static String getLink (String text, String URL, String target, String color){
        return getLink (text, URL, target, color, null);
    }

    /**
     * Without a class name, a non-null color wraps the text in a FONT element and the link gets
     * class "general". With a class name, the color is ignored and the class's style applies. For
     * example, getTextLink("Home", "/h") gives <A HREF="/h" class="general">Home</A>.
     */
    protected static String getLink (String data, String URL, String target, String color, String className)
    {
      String s;

      if (className == null)
      {
        s = color != null?
            new StringBuffer("<font color=\"").append(color).append("\">")
                      .append(data).append("</font>").toString() : data;
      }
      else
      {
        s = data;
      }

      return new StringBuffer("<A HREF=\"").append(URL).append("\"")
      .append (" class=\"").append (className != null ?
                new StringBuffer(className).append("\"").toString() : "general\"")
      .append ((target != null ? new StringBuffer(" target=\"")
                  .append(target).append("\"").toString() : ""))
                  .append(">").append(s).append("</A>\n").toString();
    }


    public static String getImageLink (String source, String URL){
        // The image gets a fixed ALT text of "image" and ALIGN="CENTER", whatever the picture is.
        return new StringBuffer ("<A HREF=\"").append (URL).append ("\">")
                                      .append ("<IMG BORDER=0 ALIGN=\"CENTER\" ALT=\"image\"")
                                      .append (" SRC=\"").append (source)
                                      .append ("\"></A>\n").toString();
    }



    public static String getImageLink (String source, String URL, String align){
        return new StringBuffer ("<A HREF=\"").append (URL).append ("\">")
                                      .append ("<IMG BORDER=0 ALIGN=\"").append (align).append ("\" ")
                                      .append ("ALT=\"image\"").append (" SRC=\"")
                                      .append (source).append ("\"></A>\n").toString();
    }

    protected static String getImageLink (String source, String URL, String align,
            String alt, String target){
        // TARGET and ALT are dropped when null, but ALIGN is always written, so a null align gives
        // ALIGN="null".
        return new StringBuffer ("<A HREF=\"").append (URL).append ("\"")
                   .append (target != null ? new StringBuffer(" TARGET=\"")
                     .append(target).append("\"").toString() : "")
                     .append(">")
                   .append ("<IMG BORDER=0").append (" ALIGN=\"")
                     .append (align).append ("\"")
                     .append (alt != null ? new StringBuffer(" ALT=\"")
                       .append(alt).append("\"").toString() : "")
                       .append(" SRC=\"")
                   .append (source).append("\"></A>\n").toString();

    }

    public static String getAnchor (String name){
        return new StringBuffer ("<A NAME=\"").append (name).append ("\"></A>").toString();
    }

    public static String getImage (String source, String alt){
        return new StringBuffer ("<IMG SRC=\"").append (source).append ("\" ALT=\"").append (alt)
                                         .append ("\">").toString();
    }

    protected static String getImage (String source, String alt, String width, int height){
      // WIDTH is a string here so it can be a percentage, and it is dropped when null. HEIGHT is
      // always written as a number.
      return new StringBuffer("<IMG SRC=\"").append(source).append("\"")
       .append(" BORDER=\"0\"")
        .append(alt != null ? new StringBuffer(" ALT=\"")
                   .append(alt).append("\"").toString() : "")
                   .append(width != null ? new StringBuffer(" WIDTH=\"")
                     .append(width).append("\"").toString() : "")
                   .append(" HEIGHT=\"").append(height).append("\">").toString();
    }

    protected static String getImage (String source, String alt, int width, int height)
    {
      return new StringBuffer("<IMG SRC=\"").append(source).append("\"")
             .append(" BORDER=\"0\"")
             .append (alt != null ? new StringBuffer(" ALT=\"")
               .append(alt).append("\"").toString() : "")
             .append(" WIDTH=\"").append(width).append("\"")
             .append(" HEIGHT=\"").append(height).append("\">").toString();
    }

    public static String getImageMap (String source, String alt, int width, int height, String mapname){
        // USEMAP is the map name with "#" in front, so mapname must equal the name passed to
        // getMapSpec for the MAP block built with getMapArea and getEndMap.
        return new StringBuffer ("<IMG SRC=\"").append (source).append ("\" ALT=\"").append (alt)
                      .append ("\" WIDTH=\"").append (width).append ("\" HEIGHT=\"")
                      .append (height).append ("\" USEMAP=\"#").append (mapname)
                      .append ("\">").toString();
    }

    public static String getMapSpec(String mapname)
    {
       return new StringBuffer("<MAP NAME=\"").append(mapname).append("\">\n").toString();
    }

    public static String getEndMap()
    {
       return "</MAP>\n";
    }

    public static String getMapArea(String shape, String coords, String link)
    {
       // coords is written as given, and its format depends on the shape value, for example four
       // numbers for a rect.
       return new StringBuffer("<AREA SHAPE=\"").append(shape)
              .append("\" COORDS=\"").append(coords)
                     .append ("\" HREF=\"").append(link).append("\">\n").toString();
    }

    protected static String getHeading (String head, int size){
        // size is written without a range check into both tags, for example 4 gives <H4>head</H4>.
        return new StringBuffer ("<H").append (size).append (">")
                                     .append (head).append ("</H").append (size).append (">\n").toString();
    }

    public static String getHeadingOne (String head){
        return new StringBuffer ("<H1>").append (head).append ("</H1>\n").toString();
    }

    public static String getHeadingTwo (String head){
        return new StringBuffer ("<H2>").append (head).append ("</H2>\n").toString();
    }

    public static String getHeadingThree (String head){
        return new StringBuffer ("<H3>").append (head).append ("</H3>\n").toString();
    }

    protected static String getLineBreak (){
        return "<BR>\n";
    }

    public static String getCenter (){
        return "<CENTER>\n";
    }

    public static String getEndCenter (){
        return "</CENTER>\n";
    }

    protected static String getBold (String data)
    {
      StringBuffer s = new StringBuffer();

      s.append( "<B>" );
      s.append( data );
      s.append( "</B>\n" );
      return s.toString();
    }

    public static String getParagraph (){
        return  "<P>\n";
    }

    protected static String getParagraph (String ptext){
        return new StringBuffer ("<P>").append (ptext).append ("</P>\n").toString();
    }

    protected static String getPreFormatted (String ptext)
    {

        return new StringBuffer ("<PRE>").append (ptext).append ("</PRE>\n").toString();
    }

    public static String getHorizontalRule (){
        return "<HR>\n";
    }

    public static String getHorizontalRule (String width, int thick){
        // The string width allows a percentage such as "50%", while the overload below writes an
        // int width together with an ALIGN.
        return new StringBuffer("<HR width=\"").append(width).append("\" size=\"")
                                         .append(thick).append ("\">\n").toString();
    }

    public static String getHorizontalRule (int width, int thick, String align){
        return new StringBuffer ("<HR width=\"").append (width).append ("\" size=\"")
                                         .append (thick).append ("\" ALIGN=\"").append(align).append("\">\n").toString();

    }


}
