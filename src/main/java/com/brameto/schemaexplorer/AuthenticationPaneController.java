package com.brameto.schemaexplorer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller for AuthenticationPane.fxml; the caller fills the fields, shows the window and, once
 * it closes, reads them back and asks whether OK closed it.
 */
public class AuthenticationPaneController {
	@FXML
	private TextField usernameField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private Button okButton;
	@FXML
	private Button cancelButton;
	private boolean okPressed = false;

	/**
	 * Accepts the entered credentials and closes the window.
	 */
	@FXML
	public void ok() {
		okPressed = true;
		close();
	}

	/**
	 * Closes the window without accepting the credentials.
	 */
	@FXML
	public void cancel() {
		close();
	}

	private void close() {
		Stage stage = (Stage) okButton.getScene().getWindow();
		stage.close();
	}

	public void setUsername(String username) {
		usernameField.setText(username);
	}

	public void setPassword(String password) {
		passwordField.setText(password);
	}

	public String getUsername() {
		return usernameField.getText();
	}

	public String getPassword() {
		return passwordField.getText();
	}

	public boolean isOKPressed() {
		return okPressed;
	}
}
