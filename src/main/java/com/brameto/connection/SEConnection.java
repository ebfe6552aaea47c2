/*
 * Abstract connection contract for the explorer: connect with a connection string and credentials,
 * run SQL or a table catalog lookup that each return an ODBCResultSet, list available data
 * sources, and disconnect. Methods taking a ProgressBarPaneController let an implementation show
 * progress while the work runs.
 */
package com.brameto.connection;

import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.ODBCResultSet;

import javafx.collections.ObservableList;

public abstract class SEConnection {

    public abstract Boolean connect(String connectionString,
                                    ProgressBarPaneController progressBarPaneController,
                                    String username,
                                    String password);

    public abstract ODBCResultSet executeQuery(String query,
                                               ProgressBarPaneController progressBarPaneController);

    public abstract ObservableList<String> getDataSources();

    public abstract ODBCResultSet getTables(String catalogName,
                                            String schemaName,
                                            String tableName,
                                            String tableType,
                                            ProgressBarPaneController progressBarPaneController);

    public abstract void disconnect();
}
