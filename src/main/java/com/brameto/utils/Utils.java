package com.brameto.utils;

import com.brameto.schemaexplorer.ErrorPaneController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class Utils {

	public Utils() {
	}

	/**
	 * Shows a modal error window.
	 * 
	 * @param messagePane FXML of the error pane
	 * @param message text to display
	 */
	public static void showErrorMessage(URL messagePane, String message){

		Parent root;
		FXMLLoader loader = null;
		try {
			loader = new FXMLLoader(messagePane);
			root = loader.load();
			// Opens at 500x250 and stays resizable.
			Scene scene = new Scene(root, 500, 250);
			Stage stage = new Stage(); // create a new stage
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setTitle("Drill Explorer");
			stage.setScene(scene);
			stage.setResizable(true);
			// get controller of load fxml
			ErrorPaneController errorPaneController = loader.getController(); 
			errorPaneController.setMessage(message);

			// Blocks until the window closes; like any showAndWait it must run on the JavaFX
			// application thread.
			stage.showAndWait();

		} catch (Exception e) {
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		} 
	}

	/**
	 * The message of the exception's cause at the given depth, or of the deepest one when the chain
	 * is shorter, so an exception without a cause gives its own message.
	 */
	public static String getCauseMessage(Throwable e, int depth) {
		for (int i = 0; i < depth && null != e.getCause(); i++) {
			e = e.getCause();
		}
		return e.getMessage();
	}

	public static ObservableList<String> getWindowsODBCDSNList(String filter){
		// Both the 64-bit and the Wow6432Node machine keys are searched, plus the user key; a DSN
		// found in more than one is added more than once.
		String[] ODBCLocations = {"HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI", 
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ODBC\\ODBC.INI", 
				"HKEY_CURRENT_USER\\Software\\ODBC\\ODBC.INI"};

		ObservableList<String> drillDSNList = FXCollections.observableArrayList();

		for (String ODBCLocation : ODBCLocations) {
			// reg.exe flags: /s recurses, /f searches for the filter text, and /d limits the
			// search to value data.
			String command = "reg query \""+ODBCLocation+"\" /s /f \""+filter+"\" /d";

			try {
				Process process = Runtime.getRuntime().exec(command);
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = "";
				String dsn = "";
				while ((line = reader.readLine())!= null) {
					// Value lines are indented four spaces. When a Driver value contains the
					// filter, the DSN of the key line read before it is what gets added.
					if (line.startsWith("Driver", 4) && line.indexOf(filter)!=-1){
						drillDSNList.add(dsn);
					}
					// A key line holds the full key path, whose last part is the DSN.
					if (line.startsWith("HKEY")) {
						dsn = line.substring(line.lastIndexOf("\\") + 1);
					}
				}	
			} 
			catch (IOException e) {
				System.out.print("Exception: ");
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return drillDSNList;
	}

	public static String getUserMacODBCFile(){
		// Lookup order is $ODBCINI, ~/.odbc.ini, then ~/Library/ODBC/odbc.ini; "" when none is a
		// regular file. new File("") never exists, so an unset ODBCINI falls through.
		String ODBCINI = System.getenv("ODBCINI");
		String HOME = System.getenv("HOME");

		File odbcini = new File("");

		if (ODBCINI != null && !ODBCINI.isEmpty() ) {
			odbcini = new File(ODBCINI);
		}

		if (odbcini.exists() && !odbcini.isDirectory()) {
			return ODBCINI;
		} else {
			odbcini = new File(HOME+"/.odbc.ini");
			if (odbcini.exists() && !odbcini.isDirectory()) {
				return HOME+"/.odbc.ini";
			} else {
				odbcini = new File(HOME+"/Library/ODBC/odbc.ini");
				if (odbcini.exists() && !odbcini.isDirectory()) {
					return HOME+"/Library/ODBC/odbc.ini";
				}
			}
		}
		return "";
	}

	public static String getSystemMacODBCFile(){

		// System-wide lookup tries /Library/ODBC/odbc.ini, then /etc/odbc.ini; "" when neither is
		// a regular file.
		File odbcini = new File("/Library/ODBC/odbc.ini");

		if (odbcini.exists() && !odbcini.isDirectory()) {
			return "/Library/ODBC/odbc.ini";
		} else {
			odbcini = new File("/etc/odbc.ini");
			if (odbcini.exists() && !odbcini.isDirectory()) {
				return "/etc/odbc.ini";
			}
		}

		return "";
	}
	
	/**
	 * One pass: names whose entry in [ODBC Data Sources] contains the filter are collected up to
	 * the first blank line. Only sections that come after that block are read, up to the next
	 * header, skipping ';' lines.
	 */
	public static List<DSNConfig> getMacODBCDSNList(String file, String filter, String type){

		List<DSNConfig> drillDSNList = new ArrayList<DSNConfig>();
		List<String> dsnNames = new ArrayList<String>();
		
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = "";
			while ((line = reader.readLine())!= null) {
				if (line.contains("[ODBC Data Sources]")) {
					while ((line = reader.readLine())!= null && !line.equals("")) {
						// The substring includes the '=' itself. A line with no '=' in this block,
						// such as a comment, is passed over.
						if (line.contains("=") && line.substring(line.indexOf("=")).contains(filter)) {
							dsnNames.add(line.substring(0, line.indexOf("=")).trim());
						}		
					}
				}
				if (line.startsWith("[")) {
					for (int i = 0; line != null && i < dsnNames.size(); i++) {
						String dsnName = dsnNames.get(i);
						if (line.contains("["+dsnName+"]")) {
							DSNConfig conf = new DSNConfig(dsnName);
							// type is lower-cased by setOwner.
							conf.setOwner(type);
							while ((line = reader.readLine())!= null && !line.startsWith("[")) {								
								if (!line.startsWith(";") && line.contains("=") ) {
									conf.setConfiguration(line.trim());
								}							
							}
							drillDSNList.add(conf);
							// The header that ended this section is checked against every name again.
							i = -1;
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

		return drillDSNList;
	}

	public static ObservableList<String> getMacDSNConfiguration(String file, String dsnName){
		ObservableList<String> dsnConfiguration = FXCollections.observableArrayList();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = "";
			boolean find = true;
			// Only the first matching section is read. Here comment lines start with '#', not ';',
			// and the raw trimmed "key=value" strings are returned.
			while ((line = reader.readLine())!= null && find) {
				if (line.contains("["+dsnName+"]")) {
					find = false;
					while ((line = reader.readLine())!= null && !line.startsWith("[")) {
						if (!line.startsWith("#") && line.contains("=")) {
							dsnConfiguration.add(line.trim());
						}							
					}
				}
			}
		} catch (Exception e) {
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

		return dsnConfiguration;
	}
	
	public static String getLinuxODBCFile(){
		// Returns null when ODBCINI is unset; on Linux no other paths are tried.
		return System.getenv("ODBCINI");
	}
	
	public static List<DSNConfig> getLinuxODBCDSNList(String file, String filter){

		List<DSNConfig> drillDSNList = new ArrayList<DSNConfig>();
		List<String> dsnNames = new ArrayList<String>();
		
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = "";
			while ((line = reader.readLine())!= null) {
				if (line.contains("[ODBC Data Sources]")) {
					while ((line = reader.readLine())!= null && !line.equals("")) {
						if (line.contains("=") && line.substring(line.indexOf("=")).contains(filter)) {
							dsnNames.add(line.substring(0, line.indexOf("=")).trim());
						}		
					}
				}
				if (line.startsWith("[")) {
					for (int i = 0; line != null && i < dsnNames.size(); i++) {
						String dsnName = dsnNames.get(i);
						if (line.contains("["+dsnName+"]")) {
							DSNConfig conf = new DSNConfig(dsnName);
							// Owner is always "user" here, unlike the Mac reader, which takes it
							// as a parameter.
							conf.setOwner("user");
							while ((line = reader.readLine())!= null && !line.startsWith("[")) {								
								if (!line.startsWith(";") && line.contains("=") ) {
									conf.setConfiguration(line.trim());
								}							
							}
							drillDSNList.add(conf);
							// The header that ended this section is checked against every name again.
							i = -1;
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

		return drillDSNList;
	}
	

	
	/**
	 * Appends a column showing each row's number.
	 * 
	 * @param tableColumns columns to extend
	 * @return the same list with the row number column added
	 */
	public static ArrayList<TableColumn> addRowNumbers(ArrayList<TableColumn> tableColumns) {

		// column showing the row number
		TableColumn cellNumber = new TableColumn("Row");
		// The minimum width is fixed to the width the column has at creation.
		cellNumber.setMinWidth(cellNumber.widthProperty().doubleValue());
		// Sorting is off because the number comes from the row's position, not its data.
		cellNumber.setSortable(false);
		cellNumber.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList,String>,ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList, String> param) {                                                
				// The number is looked up by position at render time, 1-based. Because indexOf
				// uses list equality, rows with equal contents all show the first one's number.
				return new SimpleStringProperty((cellNumber.getTableView().getItems().indexOf(param.getValue())+1)+"");
			}
		});

		// add cell number to table columns
		tableColumns.add(cellNumber);

		// The caller's list is changed in place; the row column is appended last, so it appears
		// after the existing columns.
		return tableColumns;
	}


}
