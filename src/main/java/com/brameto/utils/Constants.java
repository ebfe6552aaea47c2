package com.brameto.utils;

/**
 * Common constants
 *
 */
public final class Constants {

    // Drill Queries
    public final static String GetSchemasQuery = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA";
    
    /**
     * Arguments are schema, view name, then the defining query; backquotes let schema and view
     * names be passed through as Drill identifiers.
     */
    public final static String CreateViewQuery = "CREATE VIEW `%s`.`%s` AS %s";
    public final static String CreateOrReplaceViewQuery = "CREATE OR REPLACE VIEW `%s`.`%s` AS %s";
    
    /**
     * Rows come back grouped by TABLE_TYPE first, then ordered by catalog, schema and name.
     */
    public final static String GetTablesQuery = "SELECT * FROM INFORMATION_SCHEMA.`TABLES` WHERE TABLE_SCHEMA='%s' ORDER BY TABLE_TYPE, TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME";
    /**
     * Only rows with ORDINAL_POSITION above 0 are kept, returned in column order for the given
     * schema and table.
     */
    public final static String GetColumnFamiliesQuery = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND ORDINAL_POSITION > 0 ORDER BY TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION, COLUMN_NAME";
    public final static String SelectStarQuery = "SELECT * FROM `%s`.`%s`";
    public final static String SelectQueryWithLimit = "SELECT * FROM `%s`.`%s` LIMIT %s";
    public final static String DescribeQuery = "DESCRIBE `%s`.`%s`";
    public final static String ShowFilesQuery = "SHOW FILES IN `%s`.`%s`";
    // SHOW TABLES FROM takes the schema without backquotes
    public final static String ShowTablesQuery = "SHOW TABLES FROM %s";
    
    // prefixes and suffixed for the basis query
    public final static String From_SchemaDotTable = " FROM `%s`.`%s`";
    public final static String SelectRowKeyQuery = "SELECT CAST(row_key as VARCHAR(255)) Row_Key";

    /**
     * Arguments are family, qualifier, target type, alias; "cf", "name", "VARCHAR", "cf_name"
     * gives ", CAST(`cf`['name'] AS VARCHAR) `cf_name`". The leading comma lets each piece be
     * appended straight after SelectRowKeyQuery.
     */
    public final static String CastQuery_FamilyColumnTypeNewname = ", CAST(`%s`['%s'] AS %s) `%s`";
    
    // The CSV files have columns[n] columns; this names each one column_n
    public final static String CSV_ColumnsIndexAsColumnNameQuery = " columns[%s] as column_%s";
    
    // used to limit number of rows returned in a sample
    public final static String SampleSizeQuery = "SELECT * FROM (%s) LIMIT %s";
    
    // used as a sample of one column
    public final static String SelectFromSchemaTableQuery = "SELECT `%s` FROM `%s`.`%s`";

    /**
     * The index is passed twice, once for the element and once for the alias: index 2 gives
     * "columns[2] as column_2".
     */
    public final static String SelectColumnFromCSV = "SELECT columns[%s] as column_%s FROM `%s`.`%s`";

    public final static String GetMutableSchemasQuery = "SELECT * FROM INFORMATION_SCHEMA.SCHEMATA WHERE IS_MUTABLE = 'YES'";

    // Value of the placeholder child of a tree node whose children are not loaded yet
    public final static String DummyNodeGuid = "70FAEB9A-235E-434A-902F-148E94EF58E6";
    
    // Controller helpers
    public final static String ERROR_PANEL_FXML = "/com/brameto/schemaexplorer/ErrorPane.fxml"; 

    // Column indexes into schema metadata record	
    public final static int SCHEMA_IS_MUTABLE = 6;
    public final static int SCHEMA_TABLE_SCHEMA = 1;
    public final static int SCHEMA_TABLE_TYPE = 5;
    
    // Drill DataSource Types
    public final static String InfoSchemaDSType = "ischema";
    public final static String SysDSType = "system-tables";
    public final static String FileDSType = "file";
    public final static String HiveDSType = "hive";
    public final static String HbaseDSType = "hbase";

    // Authentication Types
    public final static String AUTH_BASIC_AUTH = "Basic Authentication";
    public final static String AUTH_PLAIN = "Plain";

    // Files Encoding type
    public final static String DEFAULT_ENCODING = "UTF-8";
}
