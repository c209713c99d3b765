/*
 * Servlet front controller for a payment administration HTML interface that sets itself up lazily,
 * routes each request by its path to a Handler, and renders error pages. init only locates the
 * PSPL directory. The real setup is uiInit, which service reaches through reinit while initError
 * is non-null; initError starts as "NOT INITIALIZED", so the first request always runs it. Every
 * setup step that fails stores a message code in initError and its arguments in initArgs before
 * rethrowing, and handleError turns these into a localized page from the admin PSPL. All
 * configuration is held in static fields shared by every instance and request, including the
 * thread pool that getCALWorkHandler hands to work handlers.
 */
package com.ibm.etill.ui;

import com.ibm.commerce.ras.WASTrace;
import com.ibm.etill.framework.clientapi.SocksCapableClientSocket;
import com.ibm.etill.framework.log.Trace;
import com.ibm.etill.ui.pspl.Message;
import com.ibm.etill.ui.pspl.Pspl;
import com.ibm.etill.ui.pspl.PsplException;
import com.ibm.etill.ui.pspl.Screen;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * E*Commerce Payment Manager HTML user interface.
 * This servlet will be called with different arguments specifying the 
 * module for each function.
 */

public class UI extends HttpServlet implements UIConstants {
  
  // for tracing
  public static final String TRACE = "MPFUI";
  /**
   * Every WASTrace call in this class is guarded by isTracing on this name, so tracing costs
   * nothing when it is off.
   */
  public static final String TRACENAME = "payments." + UI.TRACE;

  /**
   * Resource folder under the servlet context root. Both init and service resolve it to a file
   * path for Pspl.
   */
  public static final String PSPL_DIR = "pspl";
	
	private static String Copyright() {
  		return " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001."
  			+ "  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or"
  			+ "  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	}

  /**
   * Read once when the class loads. It is used for the trace dump, for getFileFromClasspath, and
   * for the classpath listing on the fallback error page.
   */
  private static final String CLASSPATH = System.getProperty("java.class.path");
	private static final String PATH_SEPARATOR = System.getProperty("path.separator");
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
			

  /**
   * PSPL name passed to UISession.getLanguageLocale, so report screens are chosen in the session's
   * locale for reports.
   */
  private static final String REPORTS_PSPL = "reports";
	private static boolean debug = false;
	private static String psPort;
	private static String psHostname;
	private static String socksPort;
	private static String socksHostname;
  private static String dtdPath;
  private static int maxListObjects;
  private static Pspl adminPspl;
  private static ThreadPoolManager threadPoolManager;
  /**
   * Non-null means the servlet is not ready, and service calls reInit on every request until
   * uiInit gets to its end and sets this to null.
   */
  private static String initError = "NOT INITIALIZED";
  /**
   * Arguments formatted into the message for initError. The number and order of entries depend on
   * the code that set them.
   */
  private static Object[] initArgs;
  private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy'/'MM'/'dd HH:mm:ss.SSS");
	/**
	 * Set from wpmui.PMInstance on each uiInit; null when the property is absent.
	 */
	public static String instanceName;

	/**
	 * Any exception here is swallowed, so servlet startup never fails on a missing PSPL folder.
	 * service checks Pspl.getPSPLDir again and retries the lookup if it is still unset.
	 */
	public void init(ServletConfig config) throws ServletException {

		// Call the GenericServlet init method with the config object
		super.init(config);

		// Set up the paths to the PSPL files
		try {
			URL cfgFileURL = getServletContext().getResource("/" + PSPL_DIR);
			if (cfgFileURL == null)
				System.out.println("PSPL_FILE not found");

			Pspl.setPSPLDir(cfgFileURL.getFile());
		}catch(Exception e){
		}

	}

	/**
	 * The order of steps matters: the DTD is checked first, then the admin PSPL is loaded (needed
	 * to render any later error), then the payment server is probed, then the thread pool is
	 * built. Synchronized so that concurrent reInit calls don't interleave, though the state they
	 * write is static.
	 */
	public synchronized void uiInit() throws Exception {

		Properties properties;
		
		if (WASTrace.isTracing(TRACENAME)) {
			WASTrace.entry(TRACENAME,"UI","uiInit");
		}

		// By default the JVM system properties supply the settings. If wpm.debugonly names a file,
		// its contents replace them entirely. If that file can't be read, the error is printed and
		// the empty Properties is kept, so every later lookup returns null.
		properties = System.getProperties();
		String propFile = properties.getProperty("wpm.debugonly");
		if (propFile != null)
		{
			properties = new Properties();
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream( propFile );
				properties.load( new BufferedInputStream( fis ) );
			}
			catch (FileNotFoundException e)
			{
				System.out.println("Error locating properties file to initialize Payments:");
				e.printStackTrace();
				System.out.println("Searching for properties file in following location: " + propFile);
			}
			catch (IOException e)
			{
				System.out.println("Caught an IO exception locating Payments properties file:");
				e.printStackTrace();
				System.out.println("Searching for properties file in following location: " + propFile);
			}
			finally
			{
				try {
					if (fis != null) fis.close();
				} catch (IOException ioe) {
					System.out.println("Caught an IO exception closing FileInputStream for Payments properties file: " + propFile);
					ioe.printStackTrace();
				}
			}
		}
		
		// A missing resource leaves dtdPath null, which validatePaths rejects with EBADDTDPATH2.
		URL dtdURL = getServletContext().getResource("/include/IBMPaymentServer.dtd");
		dtdPath = (dtdURL == null) ? null : dtdURL.getFile();
    validatePaths();

    Trace.setTraceSettings(UI.TRACE);
    
    // The dump lists every property as key = 'value' and numbers the classpath entries from 1.
    if (WASTrace.isTracing(TRACENAME)) {
      StringBuffer sb = new StringBuffer("");
      
      Enumeration e = properties.keys();
      String key;
      while (e.hasMoreElements()) {
        key = (String)e.nextElement();
        sb.append(key + " = \'" + properties.getProperty(key) + "\'" + "\n");
      }
      WASTrace.event(TRACENAME, "UI","uiInit", "WebSphere Java System Properties:-\n" + sb.toString());

      sb = new StringBuffer("");
      int i = 0;
      StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
      while (st.hasMoreTokens()) {
        i++;
        sb.append(i + ". " + st.nextToken() + "\n");
      }
      WASTrace.event(TRACENAME, "UI","uiInit", "WebSphere Classpath:-\n" + sb.toString());
    }

    // Clearing the cache makes a re-init read the PSPL files from disk again instead of reusing
    // what was loaded before.
    Pspl.clearCache();

    try {
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.debug(TRACENAME,"UI","uiInit", "Loading the admin PSPL...");
      }
      // getAdminPspl falls back through several locales. Only when all of them fail does initError
      // become EBADPSPL.
      adminPspl = getAdminPspl();
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.debug(TRACENAME,"UI","uiInit", "Admin PSPL loaded from " + adminPspl.getFilename() + "!");
      }
    }
    catch (Exception e) {
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.exception(TRACENAME,"UI","uiInit", e);
      }
      initError = "EBADPSPL";
      throw e;
    }

		// Reset to false first, so a re-init without the property turns debug off. Only a trimmed
		// value of exactly "1" enables it.
		String debugString = properties.getProperty("wpmui.Debug");
		debug = false;
		if(debugString !=null){
			if ( debugString.trim().equals("1") )
				debug=true;
		}

		// These are raw strings. validatePS parses the ports and proves the server is reachable
		// before setup continues.
		psHostname = properties.getProperty("wpmui.PaymentServerHostname");
    psPort = properties.getProperty("wpmui.PaymentServerPort");
    socksHostname = properties.getProperty("wpmui.SocksServerHostname");
    socksPort = properties.getProperty("wpmui.SocksServerPort");

    validatePS();

		// The default is replaced only by an integer at least MIN_OBJECTS_DISPLAYED. A non-numeric
		// value, or one below the minimum, silently keeps MAX_OBJECTS_DISPLAYED.
		maxListObjects = MAX_OBJECTS_DISPLAYED;
    String maxObjects = properties.getProperty("wpmui.ObjectLimit");
    if (maxObjects != null) {
      try {
        Integer number = new Integer(maxObjects);
        if (number.intValue() >= MIN_OBJECTS_DISPLAYED) {
          maxListObjects = number.intValue();
        }
      } catch (NumberFormatException e) {
      }
	}
		instanceName = properties.getProperty("wpmui.PMInstance");

		// maxObjects will be used to limit the number of objects to return in a list
		// if necessary. 

    try {
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.debug(TRACENAME,"UI","uiInit", "Intializing CALThread pool manager...");
      }
      // The pool is built from the same Properties and later shared through getCALWorkHandler. A
      // failure records ENOCAL with the exception text as its single argument.
      threadPoolManager = new ThreadPoolManager(properties);
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.debug(TRACENAME,"UI","uiInit", "CALThread pool manager initialized!");
			  WASTrace.exit(TRACENAME,"UI","uiInit");
      }
    }
    catch (Exception e) {
      initError = "ENOCAL";
      initArgs = new Object[1];
      initArgs[0] = e.toString();
      throw e;
    }
      
    // Reaching this point marks the servlet ready, so service stops calling reInit.
    initError = null;
    initArgs = null;
    if (WASTrace.isTracing(TRACENAME)) {
			WASTrace.exit(TRACENAME,"UI","uiInit");
    }
	}

  /**
   * Proves reachability by opening a socket to the payment server and closing it straight away.
   * SOCKS is used only when socksHostname is non-blank, and only then is socksPort parsed. A null
   * or non-numeric port fails parseInt and records EBADPORT with the raw string.
   */
  private void validatePS() throws Exception {

    Socket ps = null;
    boolean usingSocks = ((socksHostname != null) && (!socksHostname.trim().equals("")));
    int socksPortInt = 0;

    if (usingSocks) {
    	try {
    	  socksPortInt = Integer.parseInt(socksPort);
    	}
    	catch (NumberFormatException nfe) {
    	  initError = "EBADPORT";
    	  initArgs = new Object[1];
    	  initArgs[0] = socksPort;
    	  throw nfe;
      }
    }

    int psPortInt = 0;
    try {
      psPortInt = Integer.parseInt(psPort);
    }
    catch (NumberFormatException nfe) {
      initError = "EBADPORT";
      initArgs = new Object[1];
      initArgs[0] = psPort;
      throw nfe;
    }      

    // A refused connection records ENOSOCKSCONNECTION with four arguments (server host and port,
    // SOCKS host and port) or ENOCONNECTION with two. Any other exception is wrapped in a
    // UIException.
    try {
      if (usingSocks) {
        ps = new SocksCapableClientSocket(psHostname, psPortInt, socksHostname, socksPortInt);
      }
      else {
        ps = new Socket(psHostname, psPortInt);
      }
    }
    catch (ConnectException ce) {
      if (usingSocks) {
        initError = "ENOSOCKSCONNECTION";
        initArgs = new Object[4];
        initArgs[0] = psHostname;
        initArgs[1] = psPort;
        initArgs[2] = socksHostname;
        initArgs[3] = socksPort;
      }
      else {
        initError = "ENOCONNECTION";
        initArgs = new Object[2];
        initArgs[0] = psHostname;
        initArgs[1] = psPort;
      }
      throw ce;
    }
    catch (UnknownHostException uhe) {
      initError = "EUNKNOWNHOST";
      initArgs = new Object[1];
      initArgs[0] = uhe.getMessage();
      throw uhe;
    }
    catch (Exception e) {
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.exception(TRACENAME,"UI","validatePS", e);
      }
      initError = "ENOCONNECTION";
      initArgs = new Object[2];
      initArgs[0] = psHostname;
      initArgs[1] = psPort;
      throw new UIException("Unexpecting error attempting to connect to the PaymentServlet - " + e.toString());
    }
    finally {
      // The socket exists only for the probe. Errors on close are ignored because the outcome is
      // already decided.
      try {
        if (ps != null) {
          ps.close();
        }
      }
      catch (IOException ioe) {
      }
    }
  }

  /**
   * Declares no throws clause, so UIException is unchecked. A blank or null path records
   * EBADDTDPATH2 with the property name as its argument. A path that is not an existing, readable
   * regular file records EBADDTDPATH with the path itself.
   */
  private void validatePaths() {

    if ((dtdPath == null) || (dtdPath.trim().equals(""))) {
      initError = "EBADDTDPATH2";
      initArgs = new Object[1];
      initArgs[0] = "wpmui.DTDPath";
      throw new UIException("Bad DTD file " + dtdPath);
    }
    File dtdFile = new File(dtdPath);
    if (!dtdFile.exists() || !dtdFile.canRead() || !dtdFile.isFile()) {
      initError = "EBADDTDPATH";
      initArgs = new Object[1];
      initArgs[0] = dtdPath;
      throw new UIException("Bad DTD file " + dtdPath);
    }
  }

  /**
   * On failure, the error page is written from whatever code uiInit recorded, and false is
   * returned. Callers must return at once, because handleError has closed the response writer.
   */
  private boolean reInit(HttpServletResponse response) throws IOException {

    if (WASTrace.isTracing(TRACENAME)) {
      WASTrace.entry(TRACENAME,"UI","reInit");
    }
    try {
      uiInit();
      return true;
    }
    catch (Exception e) {
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.exception(TRACENAME,"UI","reInit", e);
      }
      handleError(response, initError, initArgs, e);
    }
    return false;
  }
  
	public void service(HttpServletRequest request,
											HttpServletResponse response)
		throws IOException {

    if (WASTrace.isTracing(TRACENAME)) {
			WASTrace.entry(TRACENAME,"UI","service");
    }
  	
		// ensure PSPL files can be found
		String psplDir= null;
		// Repeats the lookup from init in case it left the PSPL directory unset. This time a
		// missing resource is only reported.
		psplDir = Pspl.getPSPLDir();
		if (psplDir == null){
			URL cfgFileURL = getServletContext().getResource("/" + PSPL_DIR);
			if (cfgFileURL == null){
				System.out.println("PSPL_FILE not found");
			} else {
				Pspl.setPSPLDir(cfgFileURL.getFile());
			}
		}
    // Every request retries setup while initError is set, so a configuration problem that gets
    // fixed is picked up without restarting.
    if (initError != null) {
      if (!reInit(response)) {
        return;
      }
    }

    try {

      String command = null;
			command = request.getPathInfo();
      if (command == null) {
        // There wasn't a call to this servlet, so I'll redirect to "start" handler
				String redirectLocation = request.getScheme() + "://" 
					+ request.getServerName() + ":" 
					+ request.getServerPort() + request.getRequestURI()
					+ "/Start";
        if (WASTrace.isTracing(TRACENAME)) {
              WASTrace.debug(TRACENAME,"UI","service", "Redirecting to \'" 
						+ redirectLocation + "\'");
              WASTrace.exit(TRACENAME,"UI","service");
        }

        response.sendRedirect(redirectLocation);
        return;
      }
			// Turns "/Orders" into "Orders". All command matching below ignores case.
			if (command.startsWith("/")) {
        command =  command.substring(1);
      }

      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.debug(TRACENAME,"UI","service", "Command: " + " " + command);
      }

      // INIT forces a full re-init even when the servlet is ready, then continues as a LOGON.
      if (command.equalsIgnoreCase("INIT")) {
        if (!reInit(response)) {
          return;
        }
        command = "LOGON";
      }

      // Both LOGON and LOGOFF drop the current session and show the start page. The UISession
      // built afterwards therefore starts fresh.
      if (command.equalsIgnoreCase("LOGOFF") || command.equalsIgnoreCase("LOGON")) {

        UISession uiSession = new UISession(request);
        uiSession.invalidate();
        command = "START";
      }

			Address address = new Address(request);
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.event(TRACENAME,"UI","service", "Address:  " + address);
      }

			// Get the session. (Create a new one if necessary.)
			UISession uiSession = new UISession(request);


			// Now I will determine which command I need to execute.
			Handler handler;
			// Any unrecognized command, including START, falls through to StartHandler.
			if (command.equalsIgnoreCase("NAVIGATION")) {
				handler = new NavigationHandler();
			}else if (command.equalsIgnoreCase("PAYMENTSERVER")) {
				handler = new PaymentServerHandler();
			}else if (command.equalsIgnoreCase("EVENTS")) {
				handler = new EventsHandler();
			}else if (command.equalsIgnoreCase("USERS")) {
				handler = new UsersHandler();
			}else if (command.equalsIgnoreCase("CASSETTES")) {
				handler = new CassettesHandler();
			}else if (command.equalsIgnoreCase("MERCHANTCASSETTES")) {
				handler = new MerchantCassettesHandler();
			}else if (command.equalsIgnoreCase("MERCHANTS")) {
				handler = new MerchantsHandler();
			}else if (command.equalsIgnoreCase("ACCOUNTS")) {
				handler = new AccountsHandler();
			}else if (command.equalsIgnoreCase("APPROVE")) {
				handler = new ApproveHandler();
			}else if (command.equalsIgnoreCase("DEPOSIT")) {
				handler = new DepositHandler();
			}else if (command.equalsIgnoreCase("ORDERS")) {
				handler = new OrdersHandler();
      } else if (command.equalsIgnoreCase("PAYMENTS")) {
        handler = new PaymentsHandler();
			}else if (command.equalsIgnoreCase("CREDITS")) {
				handler = new CreditsHandler();
			}else if (command.equalsIgnoreCase("ORDERSEARCH")) {
				handler = new OrderSearchHandler();
      } else if (command.equalsIgnoreCase("BATCHSEARCH")) {
        handler = new BatchSearchHandler();
			}else if (command.equalsIgnoreCase("SETTLE")) {
				handler = new SettleHandler();
      } else if (command.equalsIgnoreCase("BATCHES")) {
        handler = new BatchesHandler();
			}else if (command.equalsIgnoreCase("REPORTS")) {
				handler = getReportHandler(request, response, address, uiSession);
			}else{
				handler = new StartHandler();
			}

			// Anything thrown while choosing or running the handler, including UIException from
			// getReportHandler, is rendered as EFATAL with no arguments.
			handler.handle(request, response, address, uiSession);

		} catch (Throwable t) {

      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.exception(TRACENAME,"UI","service", t);
      }
      handleError(response, "EFATAL", null, t);
		}

		if (WASTrace.isTracing(TRACENAME)) {
			WASTrace.exit(TRACENAME,"UI","service");
		}
	} 

	/**
	 * Report screens are filtered by the reports locale and the user's role. A missing screenID,
	 * or one not in that list, shows the report menu instead. A matching screen ID is used as a
	 * fully qualified class name: the class is created through its no-argument constructor and
	 * given the screen's PSPL. Reflection failures become UIException.
	 */
	private Handler getReportHandler(HttpServletRequest request,
		HttpServletResponse response, Address currentAddress, UISession uiSession) {

		String screenID = currentAddress.getParameter("screenID");
		Vector reportScreens = Pspl.getReportScreens(uiSession.getLanguageLocale(REPORTS_PSPL).toString(), uiSession.getRole());

		// screenID not specified?
		if (screenID == null) {

			// present menu of report screens
			return new ReportsHandler();
		}

		// check that screen is an available report screen. if it is,
		// retrieve it
		Screen screen = null;
		Enumeration e = reportScreens.elements();
		while(e.hasMoreElements()){

			Screen rptScreen = (Screen) e.nextElement();

			if (rptScreen.getScreenID().equals(screenID)) {
		
				screen = rptScreen;
				break;
			}
		}

		// if not, present menu of available report screens
		if (screen == null) {

			// present menu of report screens
			return new ReportsHandler();
		}

		// find a handler for the screen
		try {

			Class reportClass = Class.forName(screen.getScreenID());

			Handler h = (Handler)reportClass.newInstance();
			h.setReportPspl(screen.getPspl());
			return h;
		} catch (ClassNotFoundException cnfe) {

			throw new UIException("Handler not found for \'" + screenID
				+ "\' in WebSphere classpath.");

		} catch (InstantiationException ie) {

			throw new UIException("Handler \'" + screenID
				+ "\' caused InstantiationException - " + ie.toString());

		} catch (IllegalAccessException iae) {

			throw new UIException("Handler \'" + screenID
				+ "\' caused IllegalAccessException - " + iae.toString());
		}	

	}

  /**
   * Checks each classpath entry in order and returns the first one where the file exists. For
   * example, entries "a.jar" and "lib" with "x.pspl" try a.jar/x.pspl and then lib/x.pspl. If none
   * exists, the exception message includes the full classpath.
   */
  public static File getFileFromClasspath(String fileName) throws Exception {

    File file = null;
    StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
    while (st.hasMoreTokens()) {

      file = new File(st.nextToken() + FILE_SEPARATOR + fileName);
      if ((file != null) && (file.exists())) {
        return file;
      }
    }
    throw new Exception("Cannot find \'" + fileName + "\' in classpath: " + CLASSPATH);
  }

  /**
   * Relies on the threadPoolManager that uiInit built. The handler is started before it is
   * returned, and any failure is wrapped in a UIException naming the work items.
   */
  public static CALWorkHandler getCALWorkHandler(Vector workItems) {

    CALWorkHandler cwh = null;
    try {
      cwh = new CALWorkHandler(workItems, threadPoolManager);
      cwh.start();
      return cwh;
    }
    catch (Exception e) {
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.exception(TRACENAME,"UI","getCALWorkHandler", e);
      }
      throw new UIException("Could not create a new CALWorkHandler for " + workItems + " - " + e.toString());
    }
  }

  /**
   * Holds the limit uiInit settled on, and 0 before uiInit has run.
   */
  public static int getMaxObjects() {

    return maxListObjects;
  }

  public static boolean isDebug() {

    return debug;
  }

  /**
   * Tries the default locale string first, then the form returned by UISession.getLanguage, then
   * "en". Only a failure of the final "en" attempt reaches the caller. It also overwrites the
   * static adminPspl as a side effect.
   */
  private static Pspl getAdminPspl() throws PsplException {

    String defaultLocale = Locale.getDefault().toString();

    adminPspl = null;
    try {
      adminPspl = Pspl.getAdminPspl(defaultLocale);
      return adminPspl;
    }
    catch (PsplException e) {
      defaultLocale = UISession.getLanguage(defaultLocale);
      try {
        adminPspl = Pspl.getAdminPspl(defaultLocale);
        return adminPspl;
      }
      catch (PsplException e1) {
        adminPspl = Pspl.getAdminPspl("en");
        return adminPspl;
      }
    }
  }

  /**
   * Writes a complete no-cache HTML error page. A known code is formatted with its arguments. An
   * unknown code is shown through EUNKNOWN, with the code and the PSPL filename as arguments. If
   * EUNKNOWN is missing as well, plain text is shown. If the admin PSPL can't be loaded, a
   * fallback page lists the classpath. Any other Throwable prints its stack trace into the page.
   */
  private void handleError(HttpServletResponse response, String messageCode, Object[] messageArgs, Throwable throwable) throws IOException {

    if (WASTrace.isTracing(TRACENAME)) {
			WASTrace.entry(TRACENAME,"UI","handleError");
    }
    
    // Set some useful tags in the header.
    response.setContentType("text/html");
    response.setHeader("Pragma", "No-Cache");
    response.setDateHeader("Expires", 0);
    response.setHeader("Cache-Control", "no-Cache");

    PrintWriter out = response.getWriter();

    try {

      // Reloads through the locale fallback chain rather than relying on the static field, so
      // errors raised during init, before that field is set, can still be rendered.
      Pspl adminPspl = getAdminPspl();

      Screen screen = adminPspl.getScreen("error", "psadmin");
      Message m = adminPspl.getMessage(messageCode);
      String errorString = null;

      if (m != null) { // handle known message

        errorString = MessageFormat.format(m.getMessage(), messageArgs);
      }
      else { // handle unknown message

        m = adminPspl.getMessage("EUNKNOWN");
        if (m != null) {
          messageArgs = new Object[2];
          messageArgs[0] = messageCode;
          messageArgs[1] = adminPspl.getFilename();
          errorString = MessageFormat.format(m.getMessage(), messageArgs);
        }
        else {
          errorString = "Unknown message: " + messageCode;
        }
      }

      HeadingWidget h = new HeadingWidget(null, screen.getName(), null);
      HtmlView view = new HtmlView(null, screen, h);
      HtmlWidget widget = new HtmlWidget(null, Html.getText(errorString, "red"));
      view.addWidget(widget);
      view.toHtml(out);
    }
    catch (PsplException pe) {

      out.println("<p>Essential PSPL file admin.PSPL" 
        + " is either missing from the servlet classpath " 
        + " or it is not valid.");

        // The PSPL error text is shown preformatted, followed by an ordered list of classpath
        // entries, so the location of the missing file can be checked.
        out.println(Html.getPreFormatted(pe.getMessage()));
        StringBuffer cp = new StringBuffer(Html.getStartList("Ordered", 1));
        StringTokenizer st = new StringTokenizer(CLASSPATH, PATH_SEPARATOR);
        while (st.hasMoreTokens()) {
          cp.append(Html.getListItem(st.nextToken()));
        }
        cp.append(Html.getEndList("Ordered"));
        out.println("<p>Servlet classpath: " + cp.toString());
        if (WASTrace.isTracing(TRACENAME)) {
          StringWriter sw = new StringWriter();
          pe.printStackTrace(new PrintWriter(sw));
          WASTrace.debug(TRACENAME,"UI","service", "PSPL Exception thrown while handling UI error: " + sw.toString());
        }
    }
    catch (Throwable t) {

      out.println(Html.getParagraph("Fatal Error occurred - could not handle Exception"));
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      out.println(Html.getPreFormatted(sw.toString()));
      if (WASTrace.isTracing(TRACENAME)) {
        WASTrace.exception(TRACENAME,"UI","handleError", t);
      }
    }
    finally {
      // Closing the writer ends the response, which is why callers of handleError and reInit must
      // not write anything further.
      if (out != null) {
        out.close();
      }
    }
    if (WASTrace.isTracing(TRACENAME)) {
			WASTrace.exit(TRACENAME,"UI","handleError");
    }
  }

  /**
   * Renders each char as "Ox", its hex code and a space. For example, "AB" becomes "Ox41 Ox42 ".
   */
  public static String getNiceBytes(String s) {

    StringBuffer sb = new StringBuffer();
    char[] chars = s.toCharArray();

    for (int i=0; i<chars.length;i++) {
      sb.append("Ox" + Integer.toHexString(chars[i]) + " ");
    }
    return sb.toString();
  }

  public static String getNiceBytes(byte[] bytes) {

    StringBuffer sb = new StringBuffer();

    for (int i=0; i<bytes.length;i++) {
      // Masking with 0xff makes negative bytes print as two hex digits. For example, (byte)-1
      // gives "Oxff " rather than "Oxffffffff ".
      sb.append("Ox" + Integer.toHexString(bytes[i] & 0xff) + " ");
    }
    return sb.toString();
  }
}
