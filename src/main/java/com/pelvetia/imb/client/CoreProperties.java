/*
 * Reads core.properties from the working directory on each construction and copies eight keys into
 * public string fields, which callers may overwrite afterwards.
 */
package com.pelvetia.imb.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class CoreProperties {

	public String server, port, user, pass, requestqueue, mainserver, secretKey, initialVectorString;

	public CoreProperties() {

		Properties p = new Properties();

		// read the settings from core.properties in the working directory
		try (InputStream in = new FileInputStream("core.properties")) {
			p.load(in);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		server = p.getProperty("server");
		port = p.getProperty("port");
		user = p.getProperty("user");
		pass = p.getProperty("pass");
		requestqueue = p.getProperty("requestqueue");
		mainserver = p.getProperty("mainserver");
		secretKey = p.getProperty("secretKey");
		initialVectorString = p.getProperty("initialVectorString");

	}

}
