/*
 * Wraps the iODBC C library through JNA so a caller can open an ODBC connection, run a SQL
 * statement or a catalog table query, and receive column metadata and rows as JavaFX lists inside
 * an ODBCResultSet. connect allocates the environment and connection handles. execDirectAndFetch
 * and getTables each free the previous statement, allocate a new one and hand off to retrieveData,
 * which reads column attributes and then fetches every row as text. The three handles are static
 * fields, so every instance shares one environment, one connection and one current statement.
 * cancel can run on another thread and reaches the fetch loop through an atomic flag.
 */
package com.brameto.odbc;

import static com.brameto.odbc.ODBCConstants.*;

import com.brameto.utils.ODBCResultSet;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

/**
 * ODBC(iODBC) connection class.
 * 
 * 
 */
public class ODBCConnection {
    /**
     * Shared by every instance; connect allocates it only while it is null, so later connections
     * reuse the same environment.
     */
    private static PointerByReference envHandle;
    /**
     * Set by connect and reset to null by disconnect and getConnectionErrorMessage; while it is
     * null the query methods return an empty result with SQL_SUCCESS.
     */
    private static PointerByReference dbcHandle;
    /**
     * Holds the most recent statement; each query frees the previous one before allocating a
     * replacement, and cancel and getQueryErrorMessage act on whatever it holds.
     */
    private static PointerByReference stmtHandle;

    /**
     * Per-instance flag set by cancel and cleared at the start of each query; retrieveData polls
     * it between rows and between columns, so a cancel stops fetching but keeps rows already read.
     */
    private AtomicBoolean m_isCanceled = new AtomicBoolean(false);

    private boolean isConnected = false;

    public ODBCConnection(){}
    
    /**
     * Returns the SQLCancel result, or SQL_ERROR when there is no statement or the call throws;
     * the flag is set in finally, so fetching stops even when SQLCancel could not be issued.
     */
    public int cancel(){
        int ret = SQL_ERROR;

        try {
            if (null != stmtHandle) {
                ret = DrillODBC.INSTANCE.SQLCancel(stmtHandle.getValue());
            }
        } catch (Exception e) {
            System.err.println("ODBCConnection Exception during cancel(). Details:" + e);
        } finally {
            m_isCanceled.compareAndSet(false, true);
        }

        return ret;
    }

    // Connect to ODBC using iODBC library.
    public int connect(String connectionString, String user, String password) {

        // Starts as SQL_SUCCESS so that, when the environment already exists, the connection
        // handle step runs directly.
        int ret = SQL_SUCCESS;

        // Allocate environment handle.

        if (envHandle == null) {
            PointerByReference pbr = new PointerByReference();
            ret = DrillODBC.INSTANCE.SQLAllocHandle(SQL_HANDLE_ENV, Pointer.NULL, pbr);

            // A failed allocation leaves envHandle null, so the next connect tries again.
            envHandle = SQL_SUCCESS == ret ? pbr : null;

            System.out.println("SQLAllocHandle: " + ret);

            if (SQL_SUCCESS == ret) {
                // Set ODBC version to 3.0.
                ret = DrillODBC.INSTANCE.SQLSetEnvAttr(pbr.getValue(), 200, 3, 0);
            }

            System.out.println("SQLSetEnvAttr: " + ret);
        }

        PointerByReference pdb = new PointerByReference();
        if (SQL_SUCCESS == ret) {
            // Allocate a connection handle.
            ret = DrillODBC.INSTANCE.SQLAllocHandle(SQL_HANDLE_DBC, envHandle.getValue(), pdb);

            // Stored whatever the allocation returned, so dbcHandle is non-null after any connect
            // that got this far and getConnectionErrorMessage can read its diagnostics.
            dbcHandle = pdb;
        }
        System.out.println("SQLAllocHandle: " + ret);


        if (SQL_SUCCESS == ret) {
            // Connect to the ODBC data source.
            String fullConnectionString = connectionString;

            // user must not be null; an empty user leaves the string unchanged, otherwise
            // credentials go in front, for example user u1, password p1 and DSN=Sales give
            // UID=u1;PWD=p1;DSN=Sales.
            if (!user.isEmpty()) {
                fullConnectionString = "UID="+user+";PWD="+password+";" + fullConnectionString;
            }

            // Native.toByteArray adds a terminating NUL, which SQL_NTS below relies on to mark the
            // end of the string.
            byte buffConnectionString[] = Native.toByteArray(fullConnectionString);
            byte buffOutString[] = new byte[1024];
            IntByReference wbytes = new IntByReference();

            ret =
                    DrillODBC.INSTANCE.SQLDriverConnect(pdb.getValue(), Pointer.NULL, buffConnectionString,
                            SQL_NTS, buffOutString, 1024, wbytes, 1);
            // Mask the password before logging the completed connection string.
            System.out.println("SQLDriverConnect: "
                    + new String(buffOutString).replaceAll("(?i)(PWD=)[^;]*", "$1****"));

        }
        // SQL_SUCCESS_WITH_INFO also counts as connected; any other code leaves isConnected
        // unchanged, and the raw code is returned for the caller to act on.
        if ((SQL_SUCCESS == ret) || (SQL_SUCCESS_WITH_INFO == ret)) {
            isConnected = true;

        }
        System.out.println("SQLDriverConnect: " + ret);

        return ret;
    }

    // Executes SQL once connected and retrieves data
    public ODBCResultSet execDirectAndFetch(String sql) {
        // The flag is cleared so that a cancel() from an earlier operation does not stop this one.
        m_isCanceled.set(false);
        
        // These containers are returned empty when there is no connection handle.
        ODBCResultSet resultSet = new ODBCResultSet();

        ObservableList<ObservableList<String>> metadataData =
                FXCollections.observableArrayList();

        ArrayList<TableColumn> resultMetadata = new ArrayList<TableColumn>();

        ObservableList<ObservableList<String>> resultData =
                FXCollections.observableArrayList();

        int ret = SQL_SUCCESS;

        if (dbcHandle != null) {

            // The previous statement is freed before a new statement handle replaces it.
            if (null != stmtHandle) {
                DrillODBC.INSTANCE.SQLFreeHandle(SQL_HANDLE_STMT, stmtHandle.getValue());

                System.out.println("SQLFreeHandle: " + ret);
            }

            stmtHandle = new PointerByReference();
            IntByReference columnCount = new IntByReference();

            // Allocate a statement handle.
            ret = DrillODBC.INSTANCE.SQLAllocHandle(SQL_HANDLE_STMT, dbcHandle.getValue(), stmtHandle);
            System.out.println("SQLAllocHandle: " + ret);

            if (SQL_SUCCESS == ret) {
                // The explicit '\0' becomes a full four-byte terminator once the text is encoded
                // as UTF-32LE, the wide layout passed to the W entry point, so SQL_NTS can find
                // the end of the query.
                String sqlQuery = sql + '\0';
                byte[] bytequery = Native.toByteArray(sqlQuery, "UTF-32LE");

                // Execute query.
                ret = DrillODBC.INSTANCE.SQLExecDirectW(stmtHandle.getValue(), bytequery, SQL_NTS);
                System.out.println("SQLExecDirectW: " + ret);
            }

            // A failed execute leaves columnCount at 0, and retrieveData then builds no columns.
            if (SQL_SUCCESS == ret || SQL_SUCCESS_WITH_INFO == ret) {
                // Count the number of columns in the result set.
                ret = DrillODBC.INSTANCE.SQLNumResultCols(stmtHandle.getValue(), columnCount);
                System.out.println("SQLNumResultsCol: " + ret);
            }

            // Success and failure codes both reach retrieveData, which stores the code in the
            // result set.
            return retrieveData(ret, columnCount, metadataData, resultMetadata, resultData, resultSet);
        }

        // Reached only without a connection handle, so the result is empty and its code is
        // SQL_SUCCESS.
        resultSet.setResultMetadata(resultMetadata);
        resultSet.setResultData(resultData);
        resultSet.setMetadataData(metadataData);
        resultSet.setReturnValue(ret);

        return resultSet;
    }


    // Retrieves the message text of the first diagnostic record of the
    // connection and releases the connection handle
    public String getConnectionErrorMessage() {

        int ret = SQL_SUCCESS;

        // Without a connection handle, as when the environment could not be allocated, there is
        // no record to read.
        if (null == dbcHandle) {
            return "";
        }

        // Five state characters and the terminator the driver writes after them.
        byte[] sqlState = new byte[6];
        IntByReference nativeErrorPtr = new IntByReference();
        // 1024 bytes for the message text; the same size is passed as the buffer length.
        byte[] bufMsgText = new byte[1024];
        IntByReference textLengthPtr = new IntByReference();

        // Get the status record fields (SQLSTATE and message text).
        ret = DrillODBC.INSTANCE.SQLGetDiagRec(SQL_HANDLE_DBC, dbcHandle.getValue(), 1, sqlState,
                nativeErrorPtr, bufMsgText, bufMsgText.length, textLengthPtr);

        // Check and output error message if any.
        String errMsg = Native.toString(bufMsgText);
        System.out.println("SQLGetDiagRec: " + errMsg);
        System.out.println("SQLGetDiagRec: " + ret);


        // The handle is freed whether or not a record was read, so after this call the query
        // methods see no connection until connect runs again.
        DrillODBC.INSTANCE.SQLFreeHandle(SQL_HANDLE_DBC, dbcHandle.getValue());
        dbcHandle = null;

        // When no diagnostic record can be read, the empty string is returned instead of the
        // buffer contents.
        if (SQL_SUCCESS == ret || SQL_SUCCESS_WITH_INFO == ret) {
            return errMsg;
        } else {
            return "";
        }
    }

    // Retrieves the message text of the second diagnostic record of the
    // statement and disconnects
    public String getQueryErrorMessage() {

        int ret = SQL_SUCCESS;

        // 1024 bytes hold 256 UTF-32 characters of message text.
        byte[] bufMsgText = new byte[1024];
        IntByReference textLengthPtr = new IntByReference();

        // Get the message text field of the status record.
        ret = DrillODBC.INSTANCE.SQLGetDiagFieldW(SQL_HANDLE_STMT, stmtHandle.getValue(), 2,
                SQL_DIAG_MESSAGE_TEXT, bufMsgText, bufMsgText.length, textLengthPtr);

        // Check and output error message if any.
        String errMsg = toWideString(bufMsgText);
        System.out.println("SQLGetDiagFieldW: " + errMsg);
        System.out.println("SQLGetDiagFieldW: " + ret);


        // The connection is closed after the message is read, so the caller must connect again
        // before the next query.
        disconnect();


        if (SQL_SUCCESS == ret || SQL_SUCCESS_WITH_INFO == ret) {
            return errMsg;
        } else {
            return "";
        }
    }

    // Retrieve tables from a data source by catalog, schema, table name and
    // table type; a null argument is passed on as null
    public ODBCResultSet getTables(String Catalog, String Schema, String TableName, String TableType) {
        // Cleared so a cancel from an earlier operation does not stop this one.
        m_isCanceled.set(false);
        
        ODBCResultSet resultSet = new ODBCResultSet();

        ObservableList<ObservableList<String>> metadataData =
                FXCollections.observableArrayList();

        ArrayList<TableColumn> resultMetadata = new ArrayList<TableColumn>();

        ObservableList<ObservableList<String>> resultData =
                FXCollections.observableArrayList();

        int ret = SQL_SUCCESS;

        if (null != dbcHandle) {
            if (null != stmtHandle) {
                DrillODBC.INSTANCE.SQLFreeHandle(SQL_HANDLE_STMT, stmtHandle.getValue());
            }
            stmtHandle = new PointerByReference();
            IntByReference columnCount = new IntByReference();

            // Allocate a statement handle.
            ret = DrillODBC.INSTANCE.SQLAllocHandle(SQL_HANDLE_STMT, dbcHandle.getValue(), stmtHandle);
            System.out.println("SQLAllocHandle: " + ret);

            if (SQL_SUCCESS == ret) {

                // JNA passes a null array as a NULL pointer, so an absent argument reaches
                // SQLTables as NULL.
                byte[] catalogBytes = null;
                byte[] schemaBytes = null;
                byte[] tableBytes = null;
                byte[] tableTypeBytes = null;

                if (null != Catalog) {
                    catalogBytes = Native.toByteArray(Catalog);
                }

                if (null != Schema) {
                    schemaBytes = Native.toByteArray(Schema);
                }

                if (null != TableName) {
                    tableBytes = Native.toByteArray(TableName);
                }

                if (null != TableType) {
                    tableTypeBytes = Native.toByteArray(TableType);
                }


                System.out.println("Proceed calling SQLTables(" + Catalog + ", " + Schema + ", " + TableName + ", "
                        + TableType + ")");

                // Each length is the String's character count, or 0 for a null argument.
                int tablesRet =
                        DrillODBC.INSTANCE.SQLTables(stmtHandle.getValue(), catalogBytes, null == Catalog ? 0 : Catalog
                                .length(), schemaBytes, null == Schema ? 0 : Schema.length(), tableBytes,
                                null == TableName ? 0 : TableName.length(),
                                        tableTypeBytes, null == TableType ? 0 : TableType.length());
                System.out.println("SQLTables(" + Catalog + ", " + Schema + ", " + TableName + ", " + TableType + "): "
                        + tablesRet);

                // Count the number of columns in the result set.
                if (SQL_SUCCESS == tablesRet || SQL_SUCCESS_WITH_INFO == tablesRet) {
                    tablesRet = DrillODBC.INSTANCE.SQLNumResultCols(stmtHandle.getValue(), columnCount);
                    System.out.println("SQLNumResultsCol: " + tablesRet);
                }

                // The result code comes from SQLTables or SQLNumResultCols, not from the statement
                // allocation.
                return retrieveData(tablesRet, columnCount, metadataData, resultMetadata, resultData, resultSet);
            }
        }
  
        // Reached without a connection handle, when ret is SQL_SUCCESS, or after a failed
        // statement allocation, when ret holds that failure code.
        resultSet.setResultMetadata(resultMetadata);
        resultSet.setResultData(resultData);
        resultSet.setMetadataData(metadataData);
        resultSet.setReturnValue(ret);

        return resultSet;
    }

    // Disconnect from DB
    public void disconnect() {
        // Calling it again, or before any connect, has no effect.
        if (dbcHandle != null) {

            DrillODBC.INSTANCE.SQLDisconnect(dbcHandle.getValue());
            // Disconnecting frees the connection's statements as well.
            DrillODBC.INSTANCE.SQLFreeHandle(SQL_HANDLE_DBC, dbcHandle.getValue());

            // Clearing stmtHandle keeps cancel and the next query from reaching a statement that
            // was freed with the connection.
            dbcHandle = null;
            stmtHandle = null;
            isConnected = false;
        }
    }

    public boolean isConnected(){
        return isConnected;
    }
    
    /**
     * Shared by both query methods: on a success code it reads name, type name and nullability for
     * each column into metadataData and adds a TableColumn named after the column, then fetches
     * every row as text. The returned code is the last nullability or SQLGetData result, replaced
     * by the fetch result when fetching stopped on an error code.
     */
    private ODBCResultSet
    retrieveData(int ret, IntByReference columnCount, ObservableList<ObservableList<String>> metadataData, ArrayList<TableColumn> resultMetadata, ObservableList<ObservableList<String>> resultData, ODBCResultSet resultSet) {
        // If there is a result set...
        int rt = ret;
        // With columnCount at 0 the loop body never runs and no metadata is built.
        if (SQL_SUCCESS == rt || SQL_SUCCESS_WITH_INFO == rt) {
            // Loop through the columns.
            for (int i = 1; i <= columnCount.getValue(); i++) {
                // Get column name.
                byte[] output = new byte[512];
                IntByReference stringLength = new IntByReference();
                IntByReference numericAttribute = new IntByReference();

                int retColName =
                        DrillODBC.INSTANCE.SQLColAttributeW(stmtHandle.getValue(), i,
                                SQL_DESC_BASE_COLUMN_NAME, output, output.length, stringLength, numericAttribute);
                System.out.println("SQLColAttribute: " + retColName);

                TableColumn currentColumn = new TableColumn(toWideString(output));
                
                ObservableList<String> columnMetadata =
                        FXCollections.observableArrayList();

                columnMetadata.add(toWideString(output));

                // Get column type.
                int retColType =
                        DrillODBC.INSTANCE.SQLColAttributeW(stmtHandle.getValue(), i, SQL_DESC_TYPE_NAME, output,
                                output.length, stringLength, numericAttribute);
                System.out.println("SQLColAttribute: " + retColType);

                columnMetadata.add(toWideString(output));

                // ODBCResultSet uses ArrayList<TableColumn> as metadata, so the column
                // "nullability" is packed into the separate metadata row as well.

                // Get column nullability.
                int retColNullability =
                        DrillODBC.INSTANCE.SQLColAttributeW(stmtHandle.getValue(), i, SQL_DESC_NULLABLE, output,
                                output.length, stringLength, numericAttribute);

                // Only a numeric value of 1 shows as TRUE; every other value shows as FALSE.
                columnMetadata.add(numericAttribute.getValue() == 1 ? "TRUE" : "FALSE");
                resultMetadata.add(currentColumn);

                // Only the nullability call's code is kept in rt; the name and type codes are only
                // logged.
                rt = retColNullability;
                metadataData.add(columnMetadata);

            }
        }

        // Fetch the data.
        int fetchRet;
        // Each SQLFetch moves to the next row; the loop ends on SQL_NO_DATA, an error code or a
        // cancel.
        while ((fetchRet = DrillODBC.INSTANCE.SQLFetch(stmtHandle.getValue())) == SQL_SUCCESS
                || fetchRet == SQL_SUCCESS_WITH_INFO) {
            // Checked after SQLFetch, so on cancel the row just fetched is not added.
            if (m_isCanceled.get()) {
                System.out.println("Operation Cancelled (FETCH).");
                break;
            }

            ObservableList<String> row =
                    FXCollections.observableArrayList();

            // One buffer serves every column of the row; each value becomes a String before the
            // next SQLGetData overwrites it.
            byte[] output = new byte[32767];
            IntByReference output_bytes = new IntByReference();

            // Loop through the columns.

            for (int i = 1; i <= columnCount.getValue(); i++) {
                if (m_isCanceled.get()) {
                    System.out.println("Operation Cancelled (GET DATA).");
                    // The partial row is still added below, then the outer loop fetches once more
                    // and stops on the flag.
                    break;
                }

                rt =
                        DrillODBC.INSTANCE.SQLGetData(stmtHandle.getValue(), i, SQL_C_CHAR, output, output.length,
                                output_bytes);

                // A length of -1 marks a NULL value.
                String valHolder = null != output_bytes && -1 == output_bytes.getValue() ? "" : Native.toString(output);

                // Newlines are removed so each value stays on one line, for example "a\nb" becomes
                // "ab".
                row.add(valHolder.replace("\n", ""));

                System.out.println("SQLGetData: " + rt);

            }
            resultData.add(row);

        }

        // A fetch that fails partway through the result makes the result a failure.
        if (SQL_NO_DATA != fetchRet && SQL_SUCCESS != fetchRet && SQL_SUCCESS_WITH_INFO != fetchRet) {
            rt = fetchRet;
        }

        // After success or a cancel the cursor is closed so the statement can run again; after
        // other failures the statement is left as is, and getQueryErrorMessage reads its
        // diagnostics through stmtHandle.
        if (rt == SQL_SUCCESS || rt == SQL_SUCCESS_WITH_INFO || m_isCanceled.get()) {
            DrillODBC.INSTANCE.SQLFreeStmt(stmtHandle.getValue(), SQL_CLOSE);
            System.out.println("SQLFreeStmt: " + rt);
        }
        
        resultSet.setResultMetadata(resultMetadata);
        resultSet.setResultData(resultData);
        resultSet.setMetadataData(metadataData);
        resultSet.setReturnValue(rt);
        
        return resultSet;

    }

    // Decodes a UTF-32LE string up to its NUL character
    private static String toWideString(byte[] buffer) {
        // Each character takes four bytes; for example 41 00 00 00 00 00 00 00 decodes to A then
        // NUL, giving "A", and a buffer with no NUL is returned whole.
        String text = new String(buffer, Charset.forName("UTF-32LE"));
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    /**
     * Bound separately because getDSNProperty calls it when the iodbc binding throws
     * UnsatisfiedLinkError for SQLGetPrivateProfileString.
     */
    public static interface DrillODBCInst extends Library {
        DrillODBCInst INSTANCE = Native.loadLibrary("iodbcinst", DrillODBCInst.class);

        int SQLGetPrivateProfileString(byte[] Section, byte[] Entry, byte[] Default, byte[] ReturnBuffer, int BufferSize,
                byte[] FileName);
    }

    /**
     * JNA loads the library when INSTANCE is first used and maps each method by name to the C
     * function of the same name; byte arrays go as pointers to their contents, and IntByReference
     * and PointerByReference act as out-parameters the driver fills.
     */
    public static interface DrillODBC extends Library {
        DrillODBC INSTANCE = Native.loadLibrary("iodbc", DrillODBC.class);

        void printf(String format, Object... args);

        int SQLAllocHandle(int HandleType, Pointer InputHandle, PointerByReference OutputHandlePtr);

        int SQLDataSources(Pointer EnvironmentHandle, int Direction, byte[] ServerName, int BufferLength1,
                IntByReference NameLength, byte[] Description, int BufferLength2, IntByReference DescriptionLength);

        int SQLGetPrivateProfileString(byte[] Section, byte[] Entry, byte[] Default, byte[] ReturnBuffer, int BufferSize,
                byte[] FileName);

        int SQLSetEnvAttr(Pointer EnvironmentHandle, int Attribute, int Value, int StringLength);

        int SQLDriverConnect(Pointer ConnectionHandle, Pointer WindowHandle, byte[] InConnectionString,
                int StringLength1, byte[] OutConnectionString, int BufferLength, IntByReference StringLength2,
                int DriverCompletion);

        int SQLGetDiagRec(int HandleType, Pointer Handle, int RecNumber, byte[] SQLState, IntByReference NativeErrorPtr,
                byte[] MessageText, int BufferLength, IntByReference TextLengthPtr);

        int SQLExecDirectW(Pointer StatementHandle, byte[] StatementText, int TextLength);

        int SQLNumResultCols(Pointer StatementHandle, IntByReference ColumnCount);

        int SQLColAttributeW(Pointer StatementHandle, int ColumnNumber, int FieldIdentifier, byte[] CharacterAttribute,
                int BufferLength, IntByReference StringLength, IntByReference NumericAttribute);

        int SQLFetch(Pointer StatementHandle);

        int SQLGetData(Pointer StatementHandle, int ColumnNumber, int TargetType, byte[] TargetValue, int BufferLength,
                IntByReference StrLenOrInd);

        int SQLFreeStmt(Pointer StatementHandle, int Option);

        int SQLFreeHandle(int HandleType, Pointer InputHandle);

        int SQLDisconnect(Pointer ConnectionHandle);

        int SQLGetConnectAttr(Pointer ConnectionHandle, int Attribute, Pointer Value, int BufferLength, IntByReference StringLength);

        int SQLTables(Pointer stmtHandle, byte[] catalogName, int catalogNameLength, byte[] schemaName,
                int schemaNameLength, byte[] tableName, int tableNameLength, byte[] tableType, int tableTypeLength);
        
        int SQLCancel(Pointer stmtHandle);

        int SQLGetDiagFieldW(int HandleType, Pointer Handle, int RecNumber, int DiagIdentifier, byte[] DiagInfoPointer,
                int BufferLength, IntByReference StringLengthPointer);

        

    }
}
