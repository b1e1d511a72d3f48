/*
 * Prints a message to standard output after the current local date-time.
 */
package com.pelvetia.imb.client;

import java.time.LocalDateTime;

public class Logger {

	public static void log(String message) {
		System.out.println(LocalDateTime.now() + " " + message);
	}

}
