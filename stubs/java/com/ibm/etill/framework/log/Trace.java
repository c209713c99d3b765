/*
 * Stand-in for the payment server framework's tracing class, which can't be had. Trace lines go
 * to standard error while the system property wpmui.Trace is "1"; otherwise it is silent.
 */
package com.ibm.etill.framework.log;

public class Trace {

	private static String settings = "";

	public static boolean isAnyoneTracing() {
		return "1".equals(System.getProperty("wpmui.Trace"));
	}

	/** Records which components the caller traces under; the names only label the lines. */
	public static void setTraceSettings(String components) {
		settings = components;
	}

	public static void traceDebug(String component, String message) {
		write(component, "DEBUG", message);
	}

	public static void traceErrorOccurred(String component, String message) {
		write(component, "ERROR", message);
	}

	public static void traceFunctionEntry(String component, String function) {
		write(component, "ENTRY", function);
	}

	public static void traceFunctionExit(String component, String function) {
		write(component, "EXIT", function);
	}

	private static void write(String component, String kind, String message) {
		if (isAnyoneTracing()) {
			System.err.println("[" + component + (settings.equals(component) ? "" : "/" + settings) + "] " + kind + " " + message);
		}
	}
}
