/*
 * ODBC-backed connection for the drill explorer that connects, runs SQL and table catalog lookups,
 * and disconnects. With a progress controller, each operation runs in a JavaFX Service on a worker
 * thread while the progress stage is shown with showAndWait, which blocks the caller until a
 * success or failure handler closes it; without one the ODBC call runs on the calling thread.
 * Query and lookup failure handlers pass their cause back through the shared exception field, and
 * a non-success driver code on a query or lookup shows the driver's error and disconnects, so the
 * next call reconnects with the stored credentials.
 */
package com.brameto.drill;

import static com.brameto.odbc.ODBCConstants.*;

import com.brameto.connection.SEConnection;
import com.brameto.odbc.ODBCConnection;
import com.brameto.odbc.ODBCUtils;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.Utils;

import java.sql.SQLException;
import java.sql.Statement;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

public class DRConnection extends SEConnection {

    /**
     * Created on first connect or getDataSources and then reused; executeQuery and getTables call
     * it without a null check, so one of those must run first.
     */
    private ODBCConnection odbcConnection;
    /**
     * Only closeStatement touches this field.
     */
    private Statement currentStatement;
    /**
     * The last connection string and credentials passed to connect, reused when executeQuery or
     * getTables finds the link down.
     */
    private String connectionString;
    private String username;
    private String password;
    /**
     * Set by a service's failure handler on the JavaFX thread and read by the same method once
     * showAndWait returns; it is reset after being reported so each failure is shown once.
     */
    private Throwable exception;

    /**
     * Returns true only for a driver code of SQL_SUCCESS or SQL_SUCCESS_WITH_INFO. Errors,
     * including an exception thrown on the worker, are shown in the error pane and end in false
     * rather than propagating.
     */
    @Override
    public Boolean connect(String connectionString,
                           ProgressBarPaneController progressBarPaneController,
                           final String username,
                           final String password) {
        // Stored before the attempt, so even a failed connect replaces the credentials later
        // reconnects use.
        this.connectionString = connectionString;
        this.username = username;
        this.password = password;

        try {
            // An existing object is reused, so a reconnect after disconnect goes through the same
            // instance.
            if (odbcConnection == null) {
                odbcConnection = new ODBCConnection();
            }

            final ConnectionService connectionService = new ConnectionService();
            connectionService.setConnectionString(connectionString);
            connectionService.setUsername(username);
            connectionService.setPassword(password);
            connectionService.setODBCConnection(odbcConnection);

            // Both handlers close the progress stage, which is what releases the showAndWait
            // below.
            connectionService.setOnSucceeded(
                    new EventHandler<WorkerStateEvent>() {
                        public void handle(WorkerStateEvent t) {
                            if (progressBarPaneController != null) {
                                progressBarPaneController.close();
                            }
                        }
                    }
            );

            connectionService.setOnFailed(
                    new EventHandler<WorkerStateEvent>() {
                        public void handle(WorkerStateEvent t) {
                            if (progressBarPaneController != null) {
                                progressBarPaneController.close();
                            }
                        }
                    }
            );

            if (progressBarPaneController != null) {
                progressBarPaneController.setService(connectionService);
                progressBarPaneController.setLabel("Connecting to database...");

                // start runs the task on a worker thread; showAndWait keeps processing events and
                // returns once a handler closes the stage.
                connectionService.start();
                progressBarPaneController.getStage().showAndWait();

                // A connect that threw or was cancelled leaves no value: the connection object is
                // kept, and the connect fails.
                if (connectionService.getValue() == null) {
                    if (connectionService.getException() != null) {
                        // A worker exception is wrapped and rethrown so the catch below shows its
                        // cause; a cancel with no exception returns false without a message.
                        throw new Exception(connectionService.getException());
                    }
                    return false;
                }
                // The task returns the same object it was given, so this keeps the field pointing
                // at the connected instance.
                odbcConnection = connectionService.getValue();
            } else {
                // Without a controller the connect runs on the calling thread, as a query does.
                connectionService.sqlReturn = odbcConnection.connect(connectionString, username, password);
            }

            // Printed before the return code is checked, so it also appears when the connect
            // failed.
            System.out.println("Connected to database");
            // Any code other than the two success values shows the driver's connection error text
            // and returns false without throwing.
            if (connectionService.getSQLReturn() != SQL_SUCCESS && connectionService.getSQLReturn() != SQL_SUCCESS_WITH_INFO) {
                Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), "Connection failed.\n" + odbcConnection.getConnectionErrorMessage());
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Exceptions from the direct connect or rethrown from the worker end here and produce
            // false.
            Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), "Connection failed.\n" + Utils.getCauseMessage(e, 2));
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the connect on a worker thread and yields the ODBCConnection; the driver's return code
     * is kept in sqlReturn for connect to inspect after the stage closes.
     */
    protected class ConnectionService extends Service<ODBCConnection> {
        private String connectionString;
        private String username;
        private String password;
        private ODBCConnection odbcConnection;
        /**
         * Written on the worker thread, or directly by connect when there is no progress
         * controller, and read through getSQLReturn afterwards.
         */
        private int sqlReturn;

        protected void setConnectionString(String connectionString) {
            this.connectionString = connectionString;
        }

        protected void setUsername(String username) {
            this.username = username;
        }

        protected void setPassword(String password) {
            this.password = password;
        }

        protected void setODBCConnection(ODBCConnection odbcConnection) {
            this.odbcConnection = odbcConnection;
        }

        protected int getSQLReturn() {
            return sqlReturn;
        }

        protected Task<ODBCConnection> createTask() {
            return new Task<ODBCConnection>() {
                protected ODBCConnection call() throws Exception {
                    // Cleared before the call so a connect that throws leaves 0 rather than an
                    // earlier code.
                    sqlReturn = 0;
                    sqlReturn = odbcConnection.connect(connectionString, username, password);
                    return odbcConnection;
                }
            };
        }
    }

    /**
     * Reconnects first when the link is down and returns null if that fails. A result set with an
     * error code is still returned after the error is shown; null also comes back when the worker
     * failed or was cancelled, or an exception was caught.
     */
    @Override
    public ODBCResultSet executeQuery(String query,
                                      ProgressBarPaneController progressBarPaneController) {
        // Reconnecting passes the same controller, so with one the user sees a connect stage
        // before the query stage.
        if (!odbcConnection.isConnected()) {
            if (!connect(connectionString, progressBarPaneController, username, password)) {
                return null;
            }
        }

        ODBCResultSet resultSet = null;
        Statement statement = null;
        try {
            System.out.println("Executing Query: " + query);

            // With a controller the query runs in ExecuteQueryService while the progress stage
            // blocks this thread; otherwise it runs here directly.
            if (progressBarPaneController != null) {
                final ExecuteQueryService executeQueryService = new ExecuteQueryService();
                executeQueryService.setConnection(odbcConnection);
                executeQueryService.setQuery(query);
                executeQueryService.setOnSucceeded(
                        new EventHandler<WorkerStateEvent>() {
                            public void handle(WorkerStateEvent t) {
                                if (progressBarPaneController != null) {
                                    progressBarPaneController.close();
                                }
                            }
                        }
                );

                executeQueryService.setOnFailed(
                        new EventHandler<WorkerStateEvent>() {
                            public void handle(WorkerStateEvent t) {
                                if (progressBarPaneController != null) {
                                    progressBarPaneController.close();
                                }

                                // The cause is only stored here; executeQuery reports it after
                                // showAndWait returns.
                                ReadOnlyObjectProperty<Throwable> ex = executeQueryService.exceptionProperty();
                                if (ex.getValue() != null) {
                                    exception = ex.getValue();
                                }
                            }
                        }
                );

                // Cancelling asks the driver to stop the running statement and logs its reply; the
                // service value stays null.
                executeQueryService.setOnCancelled(
                        new EventHandler<WorkerStateEvent>() {
                            public void handle(WorkerStateEvent t) {
                                System.err.println("SQLCancel: " + odbcConnection.cancel());
                            }
                        }
                );

                progressBarPaneController.setStatement(statement);
                progressBarPaneController.setService(executeQueryService);
                progressBarPaneController.setLabel("Processing Query...");

                executeQueryService.start();
                progressBarPaneController.getStage().showAndWait();

                // Null after a failure or cancel, in which case the method returns null.
                resultSet = executeQueryService.getValue();
                if (exception != null) {
                    Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(exception, 2));
                    System.out.print("Exception: ");
                    System.out.println(exception.getMessage());
                    exception.printStackTrace();
                    exception = null;
                }
            } else {
                System.out.println("Executing query on thread: " + query);
                // The direct path blocks the calling thread for the whole fetch.
                resultSet = odbcConnection.execDirectAndFetch(query);
            }

            // Any other code shows the driver's query error and closes the connection. The result
            // set is still returned to the caller.
            if (resultSet != null && resultSet.getReturnValue() != SQL_SUCCESS && resultSet.getReturnValue() != SQL_SUCCESS_WITH_INFO) {
                Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), odbcConnection.getQueryErrorMessage());
                disconnect();
            }
            return resultSet;
        } catch (Exception e) {
            Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 2));
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs execDirectAndFetch on a worker thread; a thrown SQLException fails the service and
     * reaches the failure handler.
     */
    protected class ExecuteQueryService extends Service<ODBCResultSet> {

        private ODBCConnection odbcConnection;
        private String query;

        protected void setConnection(ODBCConnection odbcConnection) {
            this.odbcConnection = odbcConnection;
        }

        protected void setQuery(String query) {
            this.query = query;
        }

        protected Task<ODBCResultSet> createTask() {
            return new Task<ODBCResultSet>() {
                protected ODBCResultSet call() throws SQLException {
                    ODBCResultSet resultSet = odbcConnection.execDirectAndFetch(query);
                    System.out.println("Executed query on thread: " + query);
                    return resultSet;
                }
            };
        }
    }

    /**
     * Ensures the ODBCConnection object exists before returning the data source names from
     * ODBCUtils; no connection is opened here.
     */
    @Override
    public ObservableList<String> getDataSources() {
        if (odbcConnection == null) {
            odbcConnection = new ODBCConnection();
        }

        return ODBCUtils.getDataSources();
    }

    /**
     * Same flow as executeQuery but for a catalog table lookup with catalog, schema, table and
     * type filters; a failed reconnect also shows a No Connection error, and there is no cancel
     * handler.
     */
    @Override
    public ODBCResultSet getTables(final String catalogName,
                                   final String schemaName,
                                   final String tableName,
                                   final String tableType,
                                   final ProgressBarPaneController progressBarPaneController) {
        if (!odbcConnection.isConnected()) {
            if (!connect(connectionString, progressBarPaneController, username, password)) {
                Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), "ERROR: No Connection.");
                return null;
            }
        }

        ODBCResultSet resultSet = null;
        Statement statement = null;

        try {
            System.out.println("Executing SQLTables(" + catalogName + ", " + schemaName + ", " + tableName + ", " + tableType + ")");

            if (null != progressBarPaneController) {
                final GetTablesService getTableService = new GetTablesService();
                getTableService.setConnection(odbcConnection);
                getTableService.setCatalogName(catalogName);
                getTableService.setSchemaName(schemaName);
                getTableService.setTableName(tableName);
                getTableService.setTableTypeName(tableType);

                getTableService.setOnSucceeded(
                        new EventHandler<WorkerStateEvent>() {
                            public void handle(WorkerStateEvent t) {
                                if (null != progressBarPaneController) {
                                    progressBarPaneController.close();
                                }
                            }
                        }
                );

                getTableService.setOnFailed(
                        new EventHandler<WorkerStateEvent>() {
                            public void handle(WorkerStateEvent t) {
                                if (null != progressBarPaneController) {
                                    progressBarPaneController.close();
                                }

                                // Stored for the caller, which reports and clears it below.
                                ReadOnlyObjectProperty<Throwable> ex = getTableService.exceptionProperty();
                                if (null != ex.getValue()) {
                                    exception = ex.getValue();
                                }
                            }
                        }
                );

                progressBarPaneController.setStatement(statement);
                progressBarPaneController.setService(getTableService);
                progressBarPaneController.setLabel("Processing Query...");

                getTableService.start();
                progressBarPaneController.getStage().showAndWait();

                resultSet = getTableService.getValue();

                if (null != exception) {
                    Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(exception, 2));
                    System.out.print("Exception: ");
                    System.out.println(exception.getMessage());
                    exception.printStackTrace();
                    exception = null;
                }
            } else {
                System.out.println("Executing SQLTables(" + catalogName + ", " + schemaName + ", " + tableName + ", " + tableType + ") on thread");
                resultSet = odbcConnection.getTables(catalogName, schemaName, tableName, tableType);
            }

            // Lookup return codes get the same error display and disconnect as query results.
            if (null != resultSet && SQL_SUCCESS != resultSet.getReturnValue() && SQL_SUCCESS_WITH_INFO != resultSet.getReturnValue()) {
                Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), odbcConnection.getQueryErrorMessage());
                disconnect();
            }
            return resultSet;
        } catch (Exception e) {
            Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 2));
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs the table lookup on a worker thread with the four filters set beforehand; a thrown
     * SQLException fails the service.
     */
    protected class GetTablesService extends Service<ODBCResultSet> {
        private ODBCConnection odbcConnection;
        private String catalogName;
        private String schemaName;
        private String tableName;
        private String tableType;

        protected void setCatalogName(String catalogName) {
            this.catalogName = catalogName;
        }

        protected void setConnection(ODBCConnection odbcConnection) {
            this.odbcConnection = odbcConnection;
        }

        protected void setSchemaName(String schemaName) {
            this.schemaName = schemaName;
        }

        protected void setTableName(String tableName) {
            this.tableName = tableName;
        }

        protected void setTableTypeName(String tableType) {
            this.tableType = tableType;
        }

        protected Task<ODBCResultSet> createTask() {
            return new Task<ODBCResultSet>() {
                protected ODBCResultSet call() throws SQLException {
                    ODBCResultSet resultSet = odbcConnection.getTables(catalogName, schemaName, tableName, tableType);
                    // Logged after the lookup returns, with the same text the direct path prints
                    // before it.
                    System.out.println("Executing SQLTables(" + catalogName + ", " + schemaName + ", " + tableName + ", " + tableType + ") on thread");
                    return resultSet;
                }
            };
        }
    }

    /**
     * Does nothing before any ODBCConnection exists; a failure is shown in the error pane instead
     * of being thrown.
     */
    @Override
    public void disconnect() {
        try {
            if (odbcConnection != null) {
                odbcConnection.disconnect();
            }
        } catch (Exception e) {
            Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 2));
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes the tracked statement only when one is set and still open; an SQLException is printed
     * and swallowed.
     */
    public void closeStatement() {
        try {
            if (currentStatement != null && !currentStatement.isClosed())
                currentStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
