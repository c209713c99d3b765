/*
 * Runs payment-server commands on a worker thread that owns one client connection and handles one
 * work item at a time. The constructor reads the connection settings from the given Properties. It
 * picks the SSL client class unless SSL is disabled or that class cannot be loaded, then
 * initialises the client with or without a SOCKS server. doWork stores an item and its handler and
 * wakes run. run traces the parameters, issues the command with limited retries, and passes either
 * the response or the exception to the handler's setResult. Both methods synchronize on this
 * thread, and run gives up that monitor only while it is inside wait().
 */
package com.ibm.etill.ui;

import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;
import com.ibm.etill.framework.log.Trace;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class CALThread extends Thread implements UIConstants {

   private static String Copyright() {
      return " Licensed Materials - Property of Sample Vendor (c) Copyright Sample Vendor 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
   }

   /**
    * Null means the thread is idle. doWork sets this field and run clears it after reporting the
    * result.
    */
   CALWorkItem calWorkItem = null;
   CALWorkHandler calWorkHandler = null;

   /**
    * Created once in the constructor and reused for every item this thread runs.
    */
   PaymentServerClient cal;

   /**
    * Initialize CALThread with the information needed to connect to the
    * Payment Server.
    */
   public CALThread(Properties config) throws Exception {
      String dtd          = config.getProperty("wpmui.DTDPath");        

      String hostname     = config.getProperty("wpmui.PaymentServerHostname"); 
      String portString   = config.getProperty("wpmui.PaymentServerPort");     
      
      String socksHost = config.getProperty("wpmui.SocksServerHostname");
      String socksPortS = config.getProperty("wpmui.SocksServerPort");

      String disableSSLFlag = config.getProperty("wpmui.DisableSSL");

      int port = -1;
      int socksPort = -1;

      // The server port is required: a missing value makes parseInt throw NumberFormatException
      // too, so either case ends construction with a descriptive Exception.
      try {
         port = Integer.parseInt(portString);
      } catch (NumberFormatException nfe) {
         throw new Exception("In UI Servlet init config, wpmui.PaymentServerPort value '"+portString+"' must be a integer.");
      }
      // The SOCKS port is optional: a missing or non-numeric value becomes -1, which turns SOCKS
      // off below.
      try {
         socksPort = Integer.parseInt(socksPortS);
      } catch (NumberFormatException nfe) {
         socksPort = -1;
      }

      Class calClass = null;
      
      try {
         // Throwing here sends DisableSSL "1" into the same fallback as a missing SSL class. Any
         // other value, or no value, tries SSL first.
         if (disableSSLFlag != null && disableSSLFlag.equals("1"))
            throw new ClassNotFoundException("SSL has been disabled!");
            
         calClass = Class.forName("com.ibm.etill.framework.clientapi.PaymentServerSSLClient");
      } 
      catch (ClassNotFoundException cnfe)
      {
         // Unable to load secure socket client; just load basic one instead.
         calClass = Class.forName("com.ibm.etill.framework.clientapi.PaymentServerClient");
      }      

      // SOCKS needs both a host and a parsed port. For example, a host with port "abc" gives
      // socksPort -1, so the plain three-argument init is used.
      boolean usingSocks = (socksHost != null && socksPort != -1);

      if (usingSocks)      
      {
         cal = (PaymentServerClient) calClass.newInstance();
         cal.init(dtd, hostname, port, socksHost, socksPort);
         if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPFUI", "CALThread: new "+calClass.getName()+": "+dtd+", "+hostname+", "+port+", "+socksHost+", "+socksPort);
      }
      else
      {
         cal = (PaymentServerClient) calClass.newInstance();
         cal.init(dtd, hostname, port);
         if (Trace.isAnyoneTracing())
            Trace.traceDebug("MPFUI", "CALThread: new "+calClass.getName()+": "+dtd+", "+hostname+", "+port);
      }
   }

   /**
    * Sets this thread to work on a specific work item. This method is meant to
    * be run outside this thread - that is, called from within the
    * CALWorkHandler which will decide which threads should do what work.
    */
   public synchronized void doWork(CALWorkItem calWorkItem, CALWorkHandler calWorkHandler) {
      // Because run holds this monitor while it works on an item, this call blocks until run is
      // waiting again. notifyAll then wakes that wait.
      this.calWorkItem = calWorkItem;
      this.calWorkHandler = calWorkHandler;
      notifyAll();
   }

   /**
    * Performs the work that is set on this thread. This method will wait until
    * doWork is called with a set of work.
    */
   public synchronized void run() {

      while (true) {
         // The loop guards against spurious wakeups. Interrupts are swallowed, so only doWork ends
         // the wait.
         while (calWorkItem == null) {
            try {
               wait();
            } catch(InterruptedException ie) {}
         }

         try {
            if (Trace.isAnyoneTracing()) {
               Trace.traceDebug("MPFUI", "CALThread: about to issue command: "+calWorkItem.getCommand());
            
               // Each parameter is traced: a Vector is logged one element at a time, byte arrays
               // only as bytes, and other values as text plus their bytes.
               Enumeration e = calWorkItem.getParameters().keys();
               while (e.hasMoreElements()) {
                  String parmKey = ( String ) e.nextElement();
                  Object parmObj = calWorkItem.getParameters().get(parmKey);
                  if (parmObj instanceof Vector) {
                     Enumeration e2 = ((Vector) parmObj).elements();
                     while (e2.hasMoreElements()) {
                        Object parmValue = e2.nextElement();
                        if (parmValue instanceof byte[])
                           Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = [" + UI.getNiceBytes((byte[]) parmValue) + "]");
                        else
                           Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = '" + parmValue + "' [" + UI.getNiceBytes(parmValue.toString()) + "]");
                     }
                  } else if (parmObj instanceof byte[]) {
                     Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = [" + UI.getNiceBytes((byte[]) parmObj) + "]");
                  } else {
                     Trace.traceDebug("MPFUI", "CALThread: " + parmKey + " = '" + parmObj.toString() + "' [" + UI.getNiceBytes(parmObj.toString()) + "]");
                  }
               }
            }

            boolean successfulCommunication = false;
            int communicationAttempts = 0;
            PaymentServerResponse response = null;
            // The command is retried only while fewer than 3 attempts have failed and the
            // exception text contains both phrases. For example, if attempts 1 and 2 fail with
            // that text, a third try is made; if that one fails as well, the count reaches 3 and
            // the exception is rethrown.
            while (!successfulCommunication) {
               try {
                  // A non-null auth object takes precedence over the userid and password.
                  if (calWorkItem.getPMAuthObject() != null)
                     response = cal.issueCommand(calWorkItem.getCommand(), calWorkItem.getParameters(), calWorkItem.getPMAuthObject());
                  else
                     response = cal.issueCommand(calWorkItem.getCommand(), calWorkItem.getParameters(), calWorkItem.getUserid(), calWorkItem.getPassword());
                  successfulCommunication = true;
               } catch (PaymentServerCommunicationException pce) {
                  communicationAttempts++;
                  Trace.traceDebug("MPFUI", "CALThread: communication attempt "+communicationAttempts+" failed.");
                  if ( communicationAttempts < 3 &&
                       pce.toString().indexOf("network connection with server has been closed") != -1 &&
                       pce.toString().indexOf("connection establishment") != -1 ) {
                     // okay - try again
                  } else {
                     throw pce;
                  }
               }
            }
            // The handler stores the response and returns this thread to the pool.
            calWorkHandler.setResult(calWorkItem, response, this);
            if (Trace.isAnyoneTracing())
               Trace.traceDebug("MPFUI", "CALThread: just set result for command: "+calWorkItem.getCommand());
         } catch (Exception e) {
            if (Trace.isAnyoneTracing())
               Trace.traceErrorOccurred("MPFUI", "CALThread: Exception caught: "+e.toString());
            calWorkHandler.setResult(calWorkItem, e, this);
         }
         // doWork cannot take the monitor until run waits again, so an item assigned just after
         // setResult is stored only after these fields are cleared and is not lost.
         calWorkItem = null; 
         calWorkHandler = null;
      }
   }

}
