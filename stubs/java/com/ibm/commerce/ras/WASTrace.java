/*
 * Stand-in for the application server's tracing class, which can't be had. Trace lines go to
 * standard error while the system property wpmui.Trace is "1"; otherwise it is silent.
 */
package com.ibm.commerce.ras;

public class WASTrace {

	public static boolean isTracing(String traceName) {
		return "1".equals(System.getProperty("wpmui.Trace"));
	}

	public static void entry(String traceName, String className, String method) {
		write(traceName, className, method, "ENTRY");
	}

	public static void exit(String traceName, String className, String method) {
		write(traceName, className, method, "EXIT");
	}

	public static void exit(String traceName, String className, String method, Object result) {
		write(traceName, className, method, "EXIT " + result);
	}

	public static void debug(String traceName, String className, String method, String message) {
		write(traceName, className, method, "DEBUG " + message);
	}

	public static void event(String traceName, String className, String method, String message) {
		write(traceName, className, method, "EVENT " + message);
	}

	public static void exception(String traceName, String className, String method, Throwable t) {
		write(traceName, className, method, "EXCEPTION " + t);
	}

	private static void write(String traceName, String className, String method, String text) {
		if (isTracing(traceName)) {
			System.err.println("[" + traceName + "] " + className + "." + method + " " + text);
		}
	}
}
