/*
 * Checks the odbc.ini readers for Linux and macOS against stubs/odbc.ini and a temporary file, and
 * ODBCUtils' property lookup by DSN and key.
 */
package com.brameto.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brameto.odbc.ODBCUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	private static final String ODBC_INI = "stubs/odbc.ini";

	@Test
	void odbcIniReadersGiveTheDsnsAndTheirKeys() {
		List<DSNConfig> linux = Utils.getLinuxODBCDSNList(ODBC_INI, "Drill");
		assertEquals(List.of("Drill", "DrillAuth"), linux.stream().map(d -> d.name).collect(Collectors.toList()));
		// The Linux reader marks its DSNs as owned by user, while the Mac reader takes the owner
		// from its third argument, lower-cased.
		assertEquals("user", linux.get(0).owner);
		assertEquals("./stubs/libdrillstub.so", linux.get(0).driver);
		assertEquals("No Authentication", linux.get(0).authType);
		assertEquals("Plain", linux.get(1).authType);
		assertEquals("admin", linux.get(1).uid);
		// A key with an empty value, such as PWD, reads as an empty string.
		assertEquals("", linux.get(1).pwd);

		List<DSNConfig> mac = Utils.getMacODBCDSNList(ODBC_INI, "Drill", "System");
		assertEquals(List.of("Drill", "DrillAuth"), mac.stream().map(d -> d.name).collect(Collectors.toList()));
		assertEquals("system", mac.get(1).owner);
		assertEquals("Plain", mac.get(1).authType);

		// The Mac configuration gives the section's lines as key = value, with an empty value
		// leaving no trailing space.
		assertEquals(List.of("Driver = ./stubs/libdrillstub.so", "Description = Drill stand-in, plain authentication",
				"AuthenticationType = Plain", "UID = admin", "PWD =", "DataFolder = stubs/data"),
				Utils.getMacDSNConfiguration(ODBC_INI, "DrillAuth"));

		assertEquals("Plain", ODBCUtils.getDSNProperty("DrillAuth", "AuthenticationType"));
		assertEquals("admin", ODBCUtils.getDSNProperty("DrillAuth", "UID"));
		// A DSN without a UID value reads as an empty string.
		assertEquals("", ODBCUtils.getDSNProperty("Drill", "UID"));
	}

	@Test
	void sectionsInAnotherOrderThanTheirNames(@TempDir Path folder) throws Exception {
		Path ini = folder.resolve("odbc.ini");
		// The sections appear in the reverse of their order in the ODBC Data Sources list.
		Files.writeString(ini, "[ODBC Data Sources]\nFirst = Drill driver\nSecond = Drill driver\n\n"
				+ "[Second]\nHost = two\n\n[First]\nHost = one\n");
		for (List<DSNConfig> dsns : List.of(Utils.getLinuxODBCDSNList(ini.toString(), "Drill"),
				Utils.getMacODBCDSNList(ini.toString(), "Drill", "User"))) {
			// Both readers return DSNs in listing order, each paired with its own section's Host.
			assertEquals(List.of("Second:two", "First:one"), dsns.stream().map(d -> d.name + ":" + d.host).collect(Collectors.toList()));
		}
	}
}
