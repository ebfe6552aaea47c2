package com.brameto.utils;

/**
 * every treenode MUST have a treenode type ...
 *
 */
public enum TreeNodeType {
	SCHEMA,
	TABLE,
	COLUMN,
	COLUMNFAMILY,
	DIRECTORY,
	FILE,
	PARQUET,
	JSON,
	VIEW,
	CSV,
	/**
	 * getRootNode climbs to ROOT, while getSchemaName and getFilePath stop at SCHEMA.
	 */
	ROOT,
	UNKNOWN;
}
