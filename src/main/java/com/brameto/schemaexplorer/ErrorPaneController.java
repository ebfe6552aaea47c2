package com.brameto.schemaexplorer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

/**
 * Controller for ErrorPane.fxml; setMessage fills the text area that copyToClipboard later copies
 * in full.
 */
public class ErrorPaneController {
	@FXML
	private TextArea errorMessage;
	@FXML
	private Button copyButton;
	@FXML
	private Button okButton;
	
	/**
	 * Closes the error window.
	 */
	@FXML
	public void close() {
		// Any node in the scene leads to the window; the OK button is used only to reach it.
	    Stage stage = (Stage) okButton.getScene().getWindow();
		stage.close();
	}
	
	/**
	 * Copy the contents of the error message pane to clipboard.
	 */
	@FXML
	public void copyToClipboard() {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(errorMessage.getText());
		clipboard.setContent(content);
	}
	
	/**
	 * Set the contents of the error message pane.
	 * @param message
	 */
	public void setMessage(String message) {
		errorMessage.setText(message);
	}
}
