package com.brameto.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brameto.odbc.ODBCUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UtilsTest {

	private static final String ODBC_INI = "stubs/odbc.ini";

	@Test
	void odbcIniReadersGiveTheDsnsAndTheirKeys() {
		List<DSNConfig> linux = Utils.getLinuxODBCDSNList(ODBC_INI, "Drill");
		assertEquals(List.of("Drill", "DrillAuth"), linux.stream().map(d -> d.name).collect(Collectors.toList()));
		assertEquals("user", linux.get(0).owner);
		assertEquals("./stubs/libdrillstub.so", linux.get(0).driver);
		assertEquals("No Authentication", linux.get(0).authType);
		assertEquals("Plain", linux.get(1).authType);
		assertEquals("admin", linux.get(1).uid);
		assertEquals("", linux.get(1).pwd);

		List<DSNConfig> mac = Utils.getMacODBCDSNList(ODBC_INI, "Drill", "System");
		assertEquals(List.of("Drill", "DrillAuth"), mac.stream().map(d -> d.name).collect(Collectors.toList()));
		assertEquals("system", mac.get(1).owner);
		assertEquals("Plain", mac.get(1).authType);

		assertEquals(List.of("Driver = ./stubs/libdrillstub.so", "Description = Drill stand-in, plain authentication",
				"AuthenticationType = Plain", "UID = admin", "PWD =", "DataFolder = stubs/data"),
				Utils.getMacDSNConfiguration(ODBC_INI, "DrillAuth"));

		assertEquals("Plain", ODBCUtils.getDSNProperty("DrillAuth", "AuthenticationType"));
		assertEquals("admin", ODBCUtils.getDSNProperty("DrillAuth", "UID"));
		assertEquals("", ODBCUtils.getDSNProperty("Drill", "UID"));
	}
}
