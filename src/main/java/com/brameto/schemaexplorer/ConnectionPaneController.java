/*
 * Runs the modal connection dialog, where the user either picks an ODBC DSN from a list or types a
 * connection string on the advanced tab. populateDSNList fills the list from an SEConnection
 * before the dialog is shown. connect() checks the selected tab, has setConnectionString fill the
 * connection string and credential fields, and may open the authentication dialog; it then sets
 * connectClicked and closes its own window. The caller reads the getters once its showAndWait
 * returns. advancedTabClicked copies the selected DSN into the advanced text area.
 */
package com.brameto.schemaexplorer;

import com.brameto.connection.SEConnection;
import com.brameto.odbc.ODBCUtils;
import com.brameto.utils.DSNConfig;
import com.brameto.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ConnectionPaneController {
	@FXML private Button connectButton;
	@FXML private Button closeButton;
	@FXML private TabPane tabPane;
	@FXML private ListView<String> dsnList;
	@FXML private TextArea advancedTextArea;
	@FXML private Tab advancedTab;
	@FXML private Tab odbcDSNTab;
	/**
	 * Stays false unless connect() runs to its end; the caller checks it after the dialog closes
	 * to decide whether to connect.
	 */
	public boolean connectClicked = false;
	protected String connectionString;
	protected String username;
	protected String password;
    protected String authType;
    protected String dataSourceType;
    private String macUserODBCFile;
    private String macSystemODBCFile;
    private String linuxODBCFile;
    List<DSNConfig> dsns = new ArrayList<DSNConfig>();

    /**
     * Close the Connection Pane.
     */
    @FXML protected void closeConnectionDialog() {
       ((Stage)closeButton.getScene().getWindow()).close();
    }
 
    /**
     * Validates the input, builds the connection string and, if the
     * authentication type needs it, asks for username and password.
     */
    @FXML protected void connect() {
    	// Each check applies only to the tab that is selected, so an empty field on the other tab
    	// is ignored.
    	if (advancedTab.isSelected() && advancedTextArea.getText().isEmpty()) {
			Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), "Please enter a connection string.");
        	return;
        }
    	
        if (odbcDSNTab.isSelected() && dsnList.getSelectionModel().getSelectedItem() == null) {
			Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), "Please select a DSN.");
        	return;
        }
        
        // Must run before the check below, because that check reads the authType set here.
        setConnectionString();

        // Set to the same value whichever tab is used.
        dataSourceType = "DRILL";
        // The advanced tab sets authType to empty, so it never prompts; on Windows the DSN path
        // always prompts.
        if(authType != null && (authType.equalsIgnoreCase("Basic Authentication") || authType.equalsIgnoreCase("Plain"))) {
        	try {
        		// Dialog for username and password
        		FXMLLoader loader = new FXMLLoader(getClass().getResource("AuthenticationPane.fxml"));
        		Parent root = loader.load();

        		Scene scene = new Scene(root, 320, 200);
        		Stage stage = new Stage();

        		stage.initModality(Modality.APPLICATION_MODAL);
        		stage.initOwner(connectButton.getScene().getWindow());
        		stage.setTitle("Drill Explorer");
        		stage.setScene(scene);
        		stage.setResizable(true);
        		AuthenticationPaneController authController = loader.getController();
        		// Prefills the dialog with the UID and PWD read from the DSN on Mac or Linux, or
        		// with empty strings otherwise.
        		authController.setUsername(username);
        		authController.setPassword(password);
        		// Blocks until the authentication dialog closes.
        		stage.showAndWait();

        		// The credentials are copied back before the OK check, so they are kept even when
        		// the user cancels.
        		username = authController.getUsername();
        		password = authController.getPassword();

        		// Check what button was pressed
        		boolean okClicked = authController.isOKPressed();
        		// On cancel the connection dialog stays open, so the user can change the selection
        		// and try again.
        		if (!okClicked) {
        			connectClicked = false;
        			return;
        		}
        	} 
        	catch(Exception e) {
        		// A failure while loading or showing the authentication dialog is only printed;
        		// the method then goes on to connect with the credentials it already has.
        		System.out.print("Exception: ");
        		System.out.println(e.getMessage());
        		e.printStackTrace();
        	}
        }     
        System.out.println(getConnectionString());

    	connectClicked = true;
    	closeConnectionDialog();
    }

    /**
     * Reads in input from the connection pane and constructs the connection string.
     */
    private void setConnectionString() {
        // Text typed on the advanced tab is used as is, and the credential fields are cleared.
        if (advancedTab.isSelected()) {
            connectionString = advancedTextArea.getText();
            authType = "";
            username = "";
            password = "";
        } else {
            // For example, selecting the DSN MyDSN gives "DSN=MyDSN".
            connectionString = "DSN=" + dsnList.getSelectionModel().getSelectedItem();
            // Running on Mac or Linux
            String os = System.getProperty("os.name").toLowerCase();
            // On an operating system that is not Mac, Linux or Windows, the credential fields keep
            // their previous values.
            if (os.startsWith("mac") || os.startsWith("linux")) {
                authType = ODBCUtils.getDSNProperty(dsnList.getSelectionModel().getSelectedItem(), "AuthenticationType");
                username = ODBCUtils.getDSNProperty(dsnList.getSelectionModel().getSelectedItem(), "UID");
                password = ODBCUtils.getDSNProperty(dsnList.getSelectionModel().getSelectedItem(), "PWD");
            } else if (os.startsWith("windows")) {
            	authType = "Basic Authentication";
            	username = "";
                password = "";
            }
        }
    }

    /**
     * Constructs the ODBC DSN connection string.
     *
     * @param dsnName
     * @return    returns a properly formatted DSN string: DSN=dsnName.
     */
    private String getODBCDSNConnectionString(String dsnName) {
        return "DSN=" + dsnName;
    }

    /**
     * 
     * @return connection string.
     */
    public String getConnectionString() {
        return connectionString;
    }
    
    /**
     * @return username or empty String.
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * @return password or empty String.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return Simba data source type.
     */
    public String getDataSourceType() {
        return dataSourceType;
    }
    
    /**
     * Refreshes the ODBC DSN list with the currently available ODBC DSNs.
     */
    public void populateDSNList(SEConnection seConn) {
        // Replaces the list items with whatever data sources the connection reports.
        ObservableList<String> items = seConn.getDataSources();
        dsnList.setItems(items);
    }
    
    /**
     * Automatically fills in connection string when user clicks Advanced Tab.
     */
    public void advancedTabClicked() {
    	// Overwrites both connectionString and the text area, so any text typed there earlier is
    	// lost.
    	String selectedDSN = dsnList.getSelectionModel().getSelectedItem();
        if (selectedDSN != null && !selectedDSN.isEmpty()) {	
        	connectionString = getODBCDSNConnectionString(selectedDSN);
        } else {
        	connectionString = "";
        }
        advancedTextArea.setText(getConnectionString());
    }
}
