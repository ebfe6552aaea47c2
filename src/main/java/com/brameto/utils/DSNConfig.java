/*
 * Holds one ODBC data source's settings as public string fields. The constructor sets the name,
 * and the other fields are filled one "key=value" line at a time through setConfiguration, while
 * setOwner stores the owner in lower case.
 */
package com.brameto.utils;

public class DSNConfig {
	
	public String name;
	public String owner;
	
	public String description;
	public String driver;
	public String connectionType;
	public String host;
	public String port;
	public String zkQuorum;
	public String zkClusterID;
	public String advancedProperties;
	public String catalog;
	public String schema;
	public String authType;
	public String uid;
	public String pwd;
	
	public DSNConfig(String name) {
		this.name = name;
	}
	
	public void setOwner(String owner){
		// A null owner throws here, because toLowerCase is called on it.
		this.owner = owner.toLowerCase();
	}
	
	public void setConfiguration(String conf){
		// The value is everything after the first '=', trimmed, so "Port = 31010" gives "31010"; a
		// line with no '=' makes the key substring below throw StringIndexOutOfBoundsException.
		String value = conf.substring(conf.indexOf("=")+1).trim();
		
		// Keys match whatever their case or surrounding spaces, and an unrecognised key changes
		// nothing.
		switch (conf.substring(0, conf.indexOf("=")).toLowerCase().trim()) {
		case "name":
			this.name = value;
			break;
		case "description":
			this.description = value;
			break;
		case "driver":
			this.driver = value;
			break;
		case "connectiontype":
			this.connectionType = value;
			break;
		case "host":
			this.host = value;
			break;
		case "port":
			this.port = value;
			break;
		case "zkquorum":
			this.zkQuorum = value;
			break;
		case "zkclusterid":
			this.zkClusterID = value;
			break;
		case "advancedproperties":
			this.advancedProperties = value;
			break;
		case "catalog":
			this.catalog = value;
			break;
		case "schema":
			this.schema = value;
			break;
		case "authenticationtype":
			this.authType = value;
			break;
		case "uid":
			this.uid = value;
			break;
		case "pwd":
			this.pwd = value;
			break;
		}
	}
}
