package com.brameto.schemaexplorer;

import com.brameto.odbc.ODBCConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Main class for the Schema Explorer GUI. Loads the GUI and exits the
 * application when the main window is closed.
 */
public class SchemaExplorerMain extends Application {

	/**
	 * Launches the whole JavaFX program.
	 */
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Entry point for the GUI.
	 */
	public void start(Stage primaryStage) throws Exception {
		// Initialize ODBC access.
		new ODBCConnection();
		
		// Load the main scene.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("SchemaExplorer.fxml"));
		Parent root = loader.load();

		Scene scene = new Scene(root, 1000, 600);
		primaryStage.setTitle("Drill Explorer");
		primaryStage.setScene(scene);
		primaryStage.setResizable(true);
		primaryStage.show();

		// The controller exists only after load() has run.
		final SchemaExplorerController mainController = loader.getController();
		
		// Show version number.
		BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("Version.txt")));
		// Version.txt must be on the classpath, and only its first line is shown.
		mainController.setVersionNumber(br.readLine());
		br.close();

		// Add dummy root node for tree view.
		mainController.addDummyRootNode();

		// Add tree view listener.
		mainController.addTreeViewListener();
		
		System.out.println("Java Classpath: " + System.getProperty("java.class.path"));

        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
            	 // Exits the JVM when the main window closes, ending any remaining threads and
            	 // windows.
            	 System.exit(0);
            }
        });
	}
}
