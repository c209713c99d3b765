package com.ibm.etill.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One command together with its credentials and parameters, to be run by a CALThread.
 */
public class CALWorkItem {

   private String   command;
   private Hashtable parms;
   private String   userid;
   private String   password;
   /**
    * When non-null, CALThread sends this object instead of userid and password.
    */
   private byte[] pmAuthObject;

   private static String Copyright() {
      return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
   }

	private String cassetteName = null; 

   public CALWorkItem(String command, String userid, String password) {
      this.command = command;
      this.parms = new Hashtable();
      this.userid = userid;
      this.password = password;
      this.pmAuthObject = null;
   }

   public CALWorkItem(String command, String userid, String password, byte[] pmAuthObject) {
      this.command = command;
      this.parms = new Hashtable();
      this.userid = userid;
      this.password = password;
      this.pmAuthObject = pmAuthObject;
   }

   public CALWorkItem(String command, Hashtable parms, String userid, String password) {
      this.command = command;
      // The table is kept as given, not copied, so later changes by the caller show up in this
      // item.
      this.parms = parms;
      this.userid = userid;
      this.password = password;
      this.pmAuthObject = null;
   }

   public CALWorkItem(String command, Hashtable parms, String userid, String password, byte[] pmAuthObject) {
      this.command = command;
      this.parms = parms;
      this.userid = userid;
      this.password = password;
      this.pmAuthObject = pmAuthObject;
   }

   public String getCommand() {
      return command;
   }

   public Hashtable getParameters() {
      return parms;
   }

   public String getUserid() {
      return userid;
   }

   public String getPassword() {
      return password;
   }
   
   public byte[] getPMAuthObject() {
      return pmAuthObject;
   }

   /**
    * Sets the name of the cassette that this command is destined for.
    */
   public void setCassetteName( String cassetteName )
   {
	 this.cassetteName = cassetteName;
   }

   /**
    * Returns the name of the cassette that this command is destined for.
    */
   public String getCassetteName( )
   {
   	return this.cassetteName;
   }

   /**
    * Expects every parameter value to be a Vector, as addToParameters stores them. The password is
    * left out of the text.
    */
   public String toString() {
      String str = "CALWorkItem: "+getCommand()+" ("+getUserid()+")\n";
      Enumeration enum1 = parms.keys();
      while (enum1.hasMoreElements()) {
         String key = (String) enum1.nextElement();
         str += key+"= ";
         
         Vector values = (Vector) parms.get(key);
         Enumeration enum2 = values.elements();
         while (enum2.hasMoreElements()) {
            str += "\""+enum2.nextElement()+"\" ";
         }
         str+="\n";
      }
      return str;
   }

   public void addToParameters(String name, Object value) {
      addToParameters(name, value, false);
   }

   /**
    * Adds the following parameter to the CALWorkItem. A String value is trimmed
    * unless includeWhiteSpace is set. Calling this method multiple times with the
    * same name collects the values in a Vector.
    */
   public void addToParameters(String name, Object value, boolean includeWhiteSpace) {
      // parms can be null when one of the Hashtable constructors was passed null.
      if (parms == null)
         parms = new Hashtable();
      Object values = parms.get(name);
      // Only String values are trimmed; other objects are stored unchanged.
      if (value instanceof String && includeWhiteSpace == false)
         value = ((String) value).trim();
      // Every value ends up in a Vector, even a single one. For example, adding "amount" twice
      // gives a Vector of two values in call order.
      if (values == null) {
         // don't already have any values, add this parameter
         Vector valueVector = new Vector();
         valueVector.addElement(value);
         parms.put(name, valueVector);
      } else if (values instanceof Vector) {
         // already have a Vector of values - add to it
         Vector valueVector = (Vector) values;
         valueVector.addElement(value);
      } else {
         // already have only one value - make a vector
         // containing this value and the one we were
         // just passed
         Vector valueVector = new Vector();
         // A value put into the table directly, not as a Vector, is kept first and the new value
         // follows it.
         valueVector.addElement(values);
         valueVector.addElement(value);
         parms.put(name, valueVector);
      }
   }
}
