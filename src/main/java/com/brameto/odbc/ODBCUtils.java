/*
 * Reads ODBC configuration through iODBC without opening a connection. getDataSources lists each
 * data source name the driver manager enumerates, using its own environment handle that it frees
 * before returning; getDSNProperty looks up one entry of one data source in odbc.ini. Both use the
 * JNA bindings declared in ODBCConnection.
 */
package com.brameto.odbc;

import static com.brameto.odbc.ODBCConstants.*;

import com.brameto.odbc.ODBCConnection.DrillODBC;
import com.brameto.odbc.ODBCConnection.DrillODBCInst;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * ODBC(iODBC) utility class.
 * 
 * 
 */
public class ODBCUtils {
    
    // Gets a list of available Data Source Names [DSN] from the ODBC
    // Registry

    public static ObservableList<String> getDataSources() {
        ObservableList<String> dataSources =
                FXCollections.observableArrayList();

        int ret = SQL_SUCCESS;

        PointerByReference pbr = new PointerByReference();
        // A separate environment from ODBCConnection's shared one, so listing sources leaves the
        // connection state alone.
        ret = DrillODBC.INSTANCE.SQLAllocHandle(SQL_HANDLE_ENV, Pointer.NULL, pbr);
        System.out.println("SQLAllocHandle: " + ret);
        if (ret == SQL_SUCCESS) {
            ret = DrillODBC.INSTANCE.SQLSetEnvAttr(pbr.getValue(), 200, 3, 0);
        }

        System.out.println("SQLSetEnvAttr: " + ret);

        if (ret == SQL_SUCCESS || ret == SQL_SUCCESS_WITH_INFO) {
            // 33 bytes for the name, the maximum DSN length plus a NUL; the description gets 32 *
            // 8 + 1 = 257.
            byte[] serverName = new byte[SQL_MAX_DSN_LENGTH + 1];
            IntByReference nameLength = new IntByReference();
            byte[] description = new byte[SQL_MAX_DSN_LENGTH * 8 + 1];
            IntByReference descriptionLength = new IntByReference();

            ret =
                    DrillODBC.INSTANCE.SQLDataSources(pbr.getValue(), SQL_FETCH_FIRST, serverName, SQL_MAX_DSN_LENGTH,
                            nameLength, description, SQL_MAX_DSN_LENGTH * 8, descriptionLength);

            // SQL_FETCH_FIRST starts the enumeration and SQL_FETCH_NEXT continues it; the loop
            // stops on the first code that is not a success, such as SQL_NO_DATA after the last
            // source.
            while (ret == SQL_SUCCESS || ret == SQL_SUCCESS_WITH_INFO) {

                dataSources.add(Native.toString(serverName));

                ret =
                        DrillODBC.INSTANCE.SQLDataSources(pbr.getValue(), SQL_FETCH_NEXT, serverName, SQL_MAX_DSN_LENGTH,
                                nameLength, description, SQL_MAX_DSN_LENGTH * 8, descriptionLength);
            }
        }

        // The environment is released on every path before the list is returned.
        DrillODBC.INSTANCE.SQLFreeHandle(SQL_HANDLE_ENV, pbr.getValue());

        for (int idx = 0; idx < dataSources.size(); idx++) {
            System.out.println(dataSources.get(idx).toString());
        }

        return dataSources;
    }

    // Retrieve the specific string of information for a specific dsn in a possible list of multiple dsn's
    // Example call "ODBCUtils.getDSNProperty("","")"
    // First value for DSN Name, second is for property to retrieve
    public static String getDSNProperty(String DSN, String PropertyToRetrieve) {

        int ret = SQL_SUCCESS;
        // 256-byte result buffer; the same size is passed as its length.
        byte[] inString = new byte[256];

        byte buffDSN[]= Native.toByteArray(DSN);
        byte buffPropertyToRetrieve[]= Native.toByteArray(PropertyToRetrieve);
        byte buffEmpty[]= Native.toByteArray("");
        // The lookup reads odbc.ini with the DSN as section, the property as entry and an empty
        // default.
        byte buffRegistry[]= Native.toByteArray("odbc.ini");

        try {
            ret =
                    DrillODBC.INSTANCE.SQLGetPrivateProfileString(buffDSN, buffPropertyToRetrieve, buffEmpty,
                            inString, 256, buffRegistry);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("iODBC SQLGetPrivateProfileStringsymbols not found, perform fallback logic. Details:"
                    + e);

            // The iodbc library may not export this symbol, so fall back to
            // the iodbcinst library.
            ret =
                    DrillODBCInst.INSTANCE.SQLGetPrivateProfileString(buffDSN, buffPropertyToRetrieve, buffEmpty,
                            inString, 256, buffRegistry);
        }

        // A return equal to SQL_SUCCESS gives the empty string; any other value gives the buffer
        // contents up to the first NUL.
        if (SQL_SUCCESS == ret) {
            return "";
        } else {
            return Native.toString(inString);
        }
    }
}
