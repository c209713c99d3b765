// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

/** A cassette configuration object; getName() is its type name. */
public class PSCassetteConfigObject extends PSObject {
}
