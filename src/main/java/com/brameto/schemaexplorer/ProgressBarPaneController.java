package com.brameto.schemaexplorer;

import java.sql.Statement;

import javafx.concurrent.Service;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

/**
 * ProgressBarPaneController closes statements and services.
 *
 */
public class ProgressBarPaneController {
	@FXML ProgressBar progressBar;
	@FXML Button cancelButton;
	@FXML Label progressLabel;
    Statement statement;
    Service service;

    /**
     * Cancels and closes the service if any is currently running.
     */
    public void cancel() {
    	// Exceptions from cancelling are printed and dropped, so the window always closes.
    	try {
    		if (null != service) {
    			service.cancel(); 
    		}
        }
        catch (Exception e) {
        	System.out.print("Exception: " + e);
        }
    	closeWindow();
    }

    /**
     * If a statement is set, cancels it and the service, then closes the window.
     */
    public void close() {
        // The service is cancelled only when a statement is set; with just a service, close() only
        // closes the window.
        if (statement != null) {
            try {
                if (statement != null) {
                    statement.cancel();
                }
                if (service != null) {
                	service.cancel();
                }
            } catch (Exception e) {
                 System.out.print("Exception: ");
                 System.out.println(e.getMessage());
                 e.printStackTrace();
            }
        }
        // Runs even if cancelling threw.
        closeWindow();
    }

    /**
     * Closes the progress window.
     */
    public void closeWindow() {
        // Requires the pane to be attached to a scene in a Stage; getScene() returns null before
        // that.
        Stage stage = (Stage) progressBar.getScene().getWindow();
        stage.close();
    }
    
    /**
     * Set the local statement to the passed in statement.
     *
     * @param statement
     */
    public void setStatement(Statement statement) {
        this.statement = statement;
    }

    /**
     * Set the label of the Progress Pane.
     *
     * @param label
     */
	public void setLabel(String label) {
		progressLabel.setText(label);
	}
	
	/**
	 * Returns the stage.
	 *
	 * @return the stage
	 */
	public Stage getStage() {
		return (Stage) progressBar.getScene().getWindow();
	}
	
	/**
	 * Set the local service to the passed in Service.
	 *
	 * @param service
	 */
	public void setService(Service service) {
		this.service = service;
	}
}
