/*
 * Servlet that answers every request with a CSS style sheet chosen from the browser's user-agent
 * header: one sheet for Internet Explorer and one for every other browser. Each sheet is read once
 * from the first classpath directory that holds it and is then cached in styleSheets. If the file
 * is missing or cannot be read, a built-in default sheet is cached in its place. A request path of
 * "init" clears the cache and resets the Last-Modified time, so the next requests read the files
 * again.
 */
package com.ibm.etill.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet serving the browser-specific css style sheet.
 */
public class Style extends HttpServlet {
    private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";



    /**
     * These values are read once when the class loads, so later changes to the system properties
     * do not change where sheets are searched for.
     */
    private static final String CLASSPATH = System.getProperty( "java.class.path" );
    private static final String PATH_SEPARATOR = System.getProperty( "path.separator" );
    private static final String FILE_SEPARATOR = System.getProperty( "file.separator" );

    /**
     * IE and NETSCAPE are indexes into both styleSheetNames and styleSheets, so index 0 pairs with
     * style.ie.css.
     */
    private static final int IE = 0;
    private static final int NETSCAPE = 1;        // Netscape and everybody else

    private static final int DEFAULT = NETSCAPE;



    private final String[] styleSheetNames = { "style.ie.css", "style.ns.css", };

    private String defaultStyleSheet = "body { background-color:white; color:black; font-size:small; font-family:Helvetica,Helv,Arial; }";

    /**
     * Cache with one slot per browser; null means not loaded yet. Each call to init() replaces it
     * with a new array of nulls.
     */
    private String[] styleSheets;



    /**
     * Sent as the Last-Modified header, so it changes only when the cache is reset.
     */
    private long initTime;



    /**
     * Initialise the servlet.
     *
     * @param Config     Servlet Runner standard config.
     *
     * @exception ServletException  cannot initialise the servlet.
     */
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );

        // Delegates to init() so that styleSheets exists before the first request is served.
        this.init( );
    }



    /**
     * Re-initialise the servlet.
     */
    public void init( ) {
        this.log( "Initializing WebSphere Commerce Payments style..." );

        this.initTime = System.currentTimeMillis( );
        this.styleSheets = new String[this.styleSheetNames.length];
    }



    /**
     * Service the HTTP servlet request.
     * 
     * @param HttpServletRequest    HTTP servlet request.
     * @param HttpServletResponse   HTTP servlet response.
     */
    public void service( HttpServletRequest request, HttpServletResponse response ) {
        String styleSheet;
        PrintWriter out = null;

        try {
            String command = request.getPathInfo( );

            if( command == null )
                command = "";

            if( command != null && command.startsWith( "/" ) )
                command = command.substring( 1 );

            // A path such as "/init" becomes "init" after the leading slash is stripped, and this
            // clears every cached sheet before the current request is answered.
            if( command.equalsIgnoreCase( "init" ) )
                this.init( );

            styleSheet = this.getStyleSheet( request.getHeader( "user-agent" ) );

            response.setContentType( "text/css" );
            response.setContentLength( styleSheet.length( ) );
            response.setDateHeader( "Last-Modified", this.initTime );

            out = response.getWriter( );
            out.print( styleSheet );
        }
        catch( IOException ioe ) {
            // The failure is logged only if the writer was already obtained; an exception thrown
            // before that point is dropped silently.
            if( out != null ) {
                StringWriter sw = new StringWriter( );
                ioe.printStackTrace( new PrintWriter( sw ) );
                this.log( "IOException: " + sw.toString( ) );
            }
        }
        finally {
            if( out != null )
                out.close( );
        }

        return;
    }



    /**
     * Get this style sheet.
     *
     * @param String     HTTP user-agent header.
     *
     * @return String    style sheet file contents.
     */
    private synchronized String getStyleSheet( String userAgent ) {
        int browser;

        browser = NETSCAPE;            

        // A null header, or any agent string without "MSIE", falls through to the NETSCAPE sheet.
        if( userAgent != null && userAgent.indexOf( "MSIE" ) != -1 )
            browser = IE;

        if( this.styleSheets[browser] != null )
            return( this.styleSheets[browser] );

        // The default is cached before the read starts, so a failed read leaves the default in
        // place and is not retried until init() runs again.
        this.styleSheets[browser] = this.defaultStyleSheet;

        try {
            File styleFile = getFileFromClasspath( this.styleSheetNames[browser] );
            BufferedReader reader = new BufferedReader( new FileReader( styleFile ) );

            StringBuffer sb = new StringBuffer( );

            // The file is read one character at a time for as long as the reader reports that more
            // input is ready.
            while( reader.ready( ) )
                sb.append( (char)reader.read( ) );
            reader.close( );

            this.log( "File " + styleFile.getAbsolutePath( ) + "  ("
                      + sb.length( ) + " characters) read OK for user-agent '" + userAgent + "'!" );

            this.styleSheets[browser] = sb.toString( );
        }
        catch( FileNotFoundException fnfe ) {
            this.log( fnfe.getMessage( ) );
        }
        catch( IOException ioe ) {
            StringWriter sw = new StringWriter( );
            ioe.printStackTrace( new PrintWriter( sw ) );
            this.log( "IOException: " + sw.toString( ) );
        }

        return( this.styleSheets[browser] );
    }



    /**
     * Get a file from the classpath.
     *
     * @param String     File to get.
     */
    private static File getFileFromClasspath( String fileName ) throws FileNotFoundException {
        File file;

        // For example, with a classpath of "a:b" and ":" as the separator, a/style.ie.css is tried
        // first and b/style.ie.css second; the first file that exists is returned.
        StringTokenizer st = new StringTokenizer( CLASSPATH, PATH_SEPARATOR );

        while( st.hasMoreTokens( ) ) {
            file = new File( st.nextToken( ) + FILE_SEPARATOR + fileName );

            if( file != null && file.exists( ) )
                return( file );
        }

        // getStyleSheet catches this exception and logs its message, so the caller receives the
        // default sheet instead of an error.
        throw new FileNotFoundException( "Cannot find '" + fileName + "' in classpath: " + CLASSPATH );
    }



}
