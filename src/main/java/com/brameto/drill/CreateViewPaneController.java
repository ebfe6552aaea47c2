/*
 * Controller for a dialog that saves the drill pane's current query as a view. getWritableSchemas
 * fills the schema dropdown from a table catalog lookup, createView builds and runs a CREATE VIEW
 * statement through the DRConnection, and each attempt's outcome is appended to a message log that
 * copyToClipboard can copy. setConnection and setDrillPaneController must be called before the
 * other methods, which use both without null checks.
 */
package com.brameto.drill;

import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.Constants;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.Utils;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CreateViewPaneController {

    @FXML private Button copyButton;
    @FXML private Button saveButton;
    /**
     * Raw ComboBox holding schema name strings; createView reads the selection through toString.
     */
    @FXML private ComboBox schemaDropdown;
    @FXML private TextField viewNameTextfield;
    @FXML private CheckBox overwriteCheckbox;
    /**
     * Grows with each createView attempt and is never cleared here, so a copy includes every
     * attempt so far.
     */
    @FXML private TextFlow messageBox;

    private String query;
    private DRConnection connection;
    private DrillPaneController drillPaneController;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setConnection(DRConnection connection) {
        this.connection = connection;
    }

    /**
     * Joins the text of every child of the message log in order; each child is cast to Text, so
     * the log must hold only Text nodes. An empty log copies an empty string.
     */
    @FXML
    public void copyToClipboard() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        ObservableList<Node> nodeList = messageBox.getChildren();
        String message = "";

        for(Node n : nodeList) {
            message += ((Text)n).getText();
        }
        content.putString(message);
        clipboard.setContent(content);
    }

    /**
     * Does nothing when no schema is selected; the view name is used exactly as typed.
     */
    @FXML
    public void createView() {
        String viewQuery = "";

        if (null != schemaDropdown && null != schemaDropdown.getValue()) {
            final String schemaName = schemaDropdown.getValue().toString();
            final String viewName = viewNameTextfield.getText();

            // Names are quoted with backticks, so schema dfs.tmp and view v1 give CREATE OR
            // REPLACE VIEW `dfs.tmp`.`v1` AS followed by the drill pane's query text.
            if(overwriteCheckbox.isSelected()) {
                viewQuery = String.format("CREATE OR REPLACE VIEW `%s`.`%s` AS %s", schemaName, viewName, drillPaneController.getQueryText());
            } else {
                viewQuery = String.format("CREATE VIEW `%s`.`%s` AS %s", schemaName, viewName, drillPaneController.getQueryText());
            }

            try {
                // executeQuery shows this progress pane modally and waits, so the call below
                // returns only after the statement finishes or fails.
                final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/brameto/schemaexplorer/ProgressBarPane.fxml"));
                final Parent root = fxmlLoader.load();
                final Scene scene = new Scene(root, 300, 155);
                final Stage subStage = new Stage();

                subStage.initModality(Modality.APPLICATION_MODAL);
                subStage.setTitle("Drill Explorer");
                subStage.setScene(scene);
                subStage.setResizable(true);
                subStage.initOwner(saveButton.getScene().getWindow());
                ProgressBarPaneController progressBarPaneController = fxmlLoader.getController();

                ODBCResultSet resultSet = connection.executeQuery(viewQuery, progressBarPaneController);

                //Now determine if success or failure
                Text queryLabel = new Text("Executing query: " + viewQuery + "\n");
                messageBox.getChildren().add(queryLabel);

                ObservableList<ObservableList<String>> dataList = resultSet.getResultData();

                // A first cell of "1" in the first row means success; otherwise the second cell of
                // that row carries the error text. A null result or empty rows throw here and are
                // reported by the catch block.
                if(dataList.get(0).get(0).equals("1")) {
                    Text successMessage = new Text("SUCCESS: View " + schemaName + "." + viewName + " created successfully.\n");
                    successMessage.setFill(Color.GREEN);
                    messageBox.getChildren().add(successMessage);
                } else {
                    Text errorMessage = new Text("ERROR: Failed to create view " + schemaName + "." + viewName + "\n");
                    errorMessage.setFill(Color.RED);
                    Text errorResults = new Text(dataList.get(0).get(1) + "\n");
                    errorResults.setFill(Color.RED);
                    messageBox.getChildren().addAll(errorMessage, errorResults);
                }
            } catch (Exception e) {
                Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 2));
                System.out.print("Exception: ");
                System.out.println(e.getMessage());
                e.printStackTrace();
            }

        }
    }

    /**
     * Lists schemas with an empty catalog, schema pattern "%" and no progress controller, so the
     * lookup runs on the calling thread; a null result leaves the dropdown untouched.
     */
    public void getWritableSchemas() {
        ODBCResultSet connectionMetaData = connection.getTables("", "%", "", null, null);
        final ObservableList<String> writableSchemas;

        if (null != connectionMetaData) {
            writableSchemas = FXCollections.observableArrayList();
            try {
                int i;
                String isWritable;
                for (i = 0; i < connectionMetaData.getResultData().size(); i++) {
                    // column 6 holds the writable flag, column 1 the schema name
                    isWritable = connectionMetaData.getResultData().get(i).get(Constants.SCHEMA_IS_MUTABLE);

                    // The flag is compared case-insensitively, so yes and YES both count, and a
                    // missing value is skipped.
                    if(null != isWritable && isWritable.equalsIgnoreCase("YES")) {
                        writableSchemas.add(connectionMetaData.getResultData().get(i).get(Constants.SCHEMA_TABLE_SCHEMA));
                    }
                }

                // Old entries are cleared first; when schemas were found the list is replaced and
                // the first one preselected.
                schemaDropdown.getItems().clear();
                if(null != writableSchemas && !writableSchemas.isEmpty()) {
                    schemaDropdown.setItems(writableSchemas);
                    schemaDropdown.setValue(writableSchemas.get(0));
                }
            } catch (Exception e) {
                Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 2));
                System.out.print("Exception: ");
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void setDrillPaneController(DrillPaneController drillPaneController) {
        this.drillPaneController = drillPaneController;
    }
}
