/*
 * Integer codes this package passes to and compares against the iODBC API: return codes, handle
 * types, column descriptor fields, statement and fetch options, a name length limit and the
 * terminated-string length marker. Callers import them statically, so each value must match the
 * one the native library uses.
 */
package com.brameto.odbc;

/**
 * The set of ODBC model constants.
 * 
 *
 */
public class ODBCConstants {

    public static final int SQL_SUCCESS = 0;
    public static final int SQL_SUCCESS_WITH_INFO = 1;
    public static final int SQL_STILL_EXECUTING = 2;
    public static final int SQL_NEED_DATA = 99;
    public static final int SQL_NO_DATA = 100;
    public static final int SQL_ERROR = -1;
    public static final int SQL_INVALID_HANDLE = -2;
    public static final int SQL_HANDLE_ENV = 1;
    public static final int SQL_HANDLE_DBC = 2;
    public static final int SQL_HANDLE_STMT = 3;
    public static final int SQL_HANDLE_DESC = 4;
    public static final int SQL_HANDLE_SENV = 5;
    public static final int SQL_DESC_BASE_COLUMN_NAME = 22;
    public static final int SQL_DESC_TYPE_NAME = 14;
    public static final int SQL_DESC_NULLABLE = 1008;
    public static final int SQL_CLOSE = 0;
    public static final int SQL_FETCH_NEXT = 1;
    public static final int SQL_FETCH_FIRST = 2;
    public static final int SQL_C_CHAR = 1;
    public static final int SQL_MAX_DSN_LENGTH = 32;
    public static final int SQL_ATTR_CONNECTION_DEAD = 1209;
    /**
     * Given as a length to mean that the string ends at its terminating NUL.
     */
    public static final int SQL_NTS = -3;
    public static final int SQL_DIAG_MESSAGE_TEXT = 6;
}
