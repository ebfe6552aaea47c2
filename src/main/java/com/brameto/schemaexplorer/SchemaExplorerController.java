package com.brameto.schemaexplorer;

import com.brameto.connection.SEConnection;
import com.brameto.drill.DRDrillMain;
import com.brameto.utils.Constants;
import com.brameto.utils.SETreeItem;
import com.brameto.utils.TreeNodeType;
import com.brameto.utils.TreeViewUtils;
import com.brameto.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Controller class for the Schema Explorer GUI.
 */
public class SchemaExplorerController {
	@FXML
	private AnchorPane menuPane;
	@FXML
	private Button connectButton;
	@FXML
	private Button disconnectButton;
	@FXML
	private AnchorPane workspacePane;
	@FXML
	private TreeView<String> treeView;
	@FXML
	private Label versionNumber;
	/**
	 * Keyed by connection ID. A root tree item's value must equal its key, because disconnect and
	 * Refresh look connections up by root value. connect() always uses "DRILL", so a new connect
	 * replaces the earlier entry.
	 */
	private Map<String, SEConnection> connectionMap;
	/**
	 * Set by the mouse filter on every press: true for the secondary button, false for any other.
	 * The selection listener also clears it, so selecting with a right click loads no workspace pane.
	 */
	private boolean isRightClick = false;

	public SchemaExplorerController() {
		connectionMap = new HashMap<String, SEConnection>();
	}

	/**
	 * Called when connect button is clicked.
	 */
	@FXML
	protected void connect() {
		try {
			// Create the Drill connection
			DRDrillMain drillMain = new DRDrillMain();
			// Created before the dialog, because the DSN list is filled from this connection.
			SEConnection seConn = drillMain.createDrillConnection();
			
			// Load connectionPane GUI
			FXMLLoader loader = new FXMLLoader(getClass().getResource("ConnectionPane.fxml"));
			Parent root = loader.load();

			Scene scene = new Scene(root, 400, 250);
			Stage stage = new Stage();

			stage.initModality(Modality.APPLICATION_MODAL);
			stage.initOwner(connectButton.getScene().getWindow());
			stage.setTitle("Drill Explorer");
			stage.setScene(scene);
			stage.setResizable(true);

			ConnectionPaneController connPaneController = loader.getController();
			connPaneController.populateDSNList(seConn);
			stage.showAndWait();
			
			// If not connected, stop execution
			if(!connPaneController.connectClicked || connPaneController.getConnectionString().isEmpty()) {
				return;
			}
			
			String connectionString = connPaneController.getConnectionString();
			String dataSourceType = connPaneController.getDataSourceType();
			String username = connPaneController.getUsername();
			String password = connPaneController.getPassword();

			// The tree below is replaced, so the connections it showed are closed first.
			for (SEConnection oldConnection : connectionMap.values()) {
				oldConnection.disconnect();
			}

			// Set up tree view
			SETreeItem treeRootDummy = new SETreeItem("SCHEMAEXPLORER", null, TreeNodeType.ROOT, null, null);
			treeRootDummy.setExpanded(true);

			treeView.setRoot(treeRootDummy);
			treeView.setShowRoot(false);
            
        	// Create progress bar pane for progress popup
			FXMLLoader progPaneLoader = new FXMLLoader(getClass().getResource("/com/brameto/schemaexplorer/ProgressBarPane.fxml"));
    		Parent progPaneRoot = progPaneLoader.load();

    		Scene progPaneScene = new Scene(progPaneRoot, 300, 155);
    		Stage progPaneStage = new Stage();

    		progPaneStage.initModality(Modality.APPLICATION_MODAL);
    		progPaneStage.setTitle("Drill Explorer");
    		progPaneStage.setScene(progPaneScene);
    		progPaneStage.setResizable(true);
       		// This method never shows the progress stage; only its controller is passed on.
       		progPaneStage.initOwner(connectButton.getScene().getWindow());
       		
    		// Initialize progress pane
    		ProgressBarPaneController progressBarController = progPaneLoader.getController();
    		
    		// The connection is recorded, and the tree, menu and mouse filter added, only when
    		// connect succeeds.
    		if(drillMain.connect(connectionString, seConn, menuPane, progressBarController, username, password)) {
    			String connID = "DRILL";
    			connectionMap.put(connID, seConn);
    			treeView.getRoot().getChildren().add(drillMain.createRootTree(connID, seConn, treeView, progressBarController));
    			
    			ContextMenu contextMenu = createContextMenu(drillMain, progressBarController);
    			// Add context menu for treeview
    			treeView.setContextMenu(contextMenu);
    			
    			EventHandler<MouseEvent> rightClick = new EventHandler<MouseEvent>() {
    		    	public void handle(MouseEvent mouseEvent) {
    		    		if (mouseEvent.getButton() == MouseButton.SECONDARY) {
    		    			System.out.println("isRightClick = true");
    		    			isRightClick = true;
    		    		} else {
    		    			isRightClick = false;
    		    		}
    		    	}
    			};
    			
    			// An event filter runs before the press changes the selection, so the flag is
    			// already set when the selection listener fires.
    			treeView.addEventFilter(MouseEvent.MOUSE_PRESSED, rightClick);	    			
    		}
    		
		} catch (Exception e) {
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
			Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), e.getMessage());
		}
	}

	/**
	 * Method called when Disconnect button is clicked. Removes current tree item
	 * from tree view and clears workspace pane.
	 */
	@FXML
	protected void disconnect() {
		// Disconnect selected connection
		if (null != treeView) {
			// With an item selected, only that item's connection is closed; with none, every
			// connection in the map is closed.
			SETreeItem treeItem = (SETreeItem) treeView.getSelectionModel().getSelectedItem();
			if (treeItem != null) {
				SETreeItem rootNode = TreeViewUtils.getRootNode(treeItem);
				connectionMap.get(rootNode.getValue()).disconnect();
				treeView.getRoot().getChildren().remove(rootNode);
			} else {
				for (String key : connectionMap.keySet()) {
					connectionMap.get(key).disconnect();
				}
				treeView.getRoot().getChildren().clear();
			}
		}

		// Clear the workspace pane
		if (workspacePane.getChildren().size() != 0) {
			workspacePane.getChildren().clear();
		}
	}

	/**
	 * Listener for what happens when a tree item is clicked upon.
	 */
	public void addTreeViewListener() {
		// A new DRDrillMain and a new progress window are created on each selection change.
		treeView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {

				DRDrillMain drillMain = new DRDrillMain();

				SETreeItem treeItem = (SETreeItem) newValue;

				// Null check of treeItem
				if (treeItem != null) {
					if (!isRightClick) {
						// Test if drill is data source, otherwise do nothing.
						System.out.println("Node clicked: " + treeItem.getValue());
						
						// Schema nodes load no workspace pane.
						if (drillMain.isDrillDataSource(treeItem.getDataSource()) && 
							treeItem.getTreeNodeType() != TreeNodeType.SCHEMA) {
			            	// Create progress bar pane for progress popup
			            	FXMLLoader progPaneLoader;
			            	Parent progPaneRoot;
			            	try {
			            		progPaneLoader = new FXMLLoader(getClass().getResource("/com/brameto/schemaexplorer/ProgressBarPane.fxml"));
								progPaneRoot = progPaneLoader.load();
								Scene progPaneScene = new Scene(progPaneRoot, 300, 155);
								Stage progPaneStage = new Stage();
			
								progPaneStage.initModality(Modality.APPLICATION_MODAL);
								progPaneStage.setTitle("Drill Explorer");
								progPaneStage.setScene(progPaneScene);
								progPaneStage.setResizable(true);
					       		progPaneStage.initOwner(connectButton.getScene().getWindow());
					       		
					    		// Initialize progress pane
					    		ProgressBarPaneController progressBarController = progPaneLoader.getController();
			
								// Load drill's load method and pass treeItem in so it can determine what datasource/pane it is going to load.
								drillMain.loadDrillPane(connectionMap.get(treeItem.getConnectionID()), workspacePane, menuPane, treeItem, progressBarController);
							} catch (IOException e) {
								e.printStackTrace();
							}
			            }
			                        	
					}
					
					// Reset only for a non-null selection; a cleared selection leaves the flag as
					// it was.
					isRightClick = false;	
				}
			}
		});
	}

	/**
	 * Adds a dummy root node for the tree view.
	 */
	public void addDummyRootNode() {
		// Plain placeholder root; connect() replaces it with an SETreeItem root.
		TreeItem<String> dummyRoot = new TreeItem<String>();
		treeView.setRoot(dummyRoot);
		treeView.setShowRoot(false);
	}
	
	/**
	 * Creates a context menu for the tree view for refreshing schemas, 
	 * tables, and columns.
	 * @param drillMain
	 * @param progressBarController
	 * @return the context menu
	 */
	public ContextMenu createContextMenu(DRDrillMain drillMain, ProgressBarPaneController progressBarController) {
		ContextMenu menu = new ContextMenu();
		MenuItem refreshItem = new MenuItem("Refresh");
		refreshItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Determine what type of tree item it is
				SETreeItem selectedItem = (SETreeItem)treeView.getSelectionModel().getSelectedItem();
				// With nothing selected there is nothing to refresh.
				if (null == selectedItem) {
					return;
				}
				// Clearing fires the selection listener with null, which the listener ignores.
				treeView.getSelectionModel().clearSelection();
				SETreeItem root = TreeViewUtils.getRootNode(selectedItem);
				SEConnection connection = connectionMap.get(root.getValue());
				
				SETreeItem parent = (SETreeItem)selectedItem.getParent();
				
				// For a root item this value is the connection ID, reused for the rebuilt root.
				String connectionID = selectedItem.getValue();
				// If it is a root node (i.e. Drill source node) 
				if(selectedItem == root) {
					// The rebuilt root is appended at the end, so it moves to the last position.
					parent.getChildren().remove(selectedItem);
					parent.getChildren().add(drillMain.createRootTree(connectionID, connection, treeView, progressBarController));
				}
				// If it is a catalog/schema/table
				else if(!selectedItem.isLeaf()) {
					// An expanded node is rebuilt now; a collapsed node is only reset to the
					// single marker child. The marker value must match in all three branches.
					if(selectedItem.isExpanded()) {
						System.out.println("Refresh this node: " + selectedItem.getValue());
						selectedItem.getChildren().remove(0, selectedItem.getChildren().size());
						selectedItem.getChildren().add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));
						TreeViewUtils.createSubTree(connection, selectedItem, progressBarController);
					}
					else {
						selectedItem.getChildren().remove(0, selectedItem.getChildren().size());
						selectedItem.getChildren().add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));
					}
				}
				else {
					// A leaf is refreshed by rebuilding its parent's children.
					System.out.println("Refresh this node: " + selectedItem.getParent().getValue());
					parent.getChildren().remove(0, parent.getChildren().size());
					parent.getChildren().add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));
					TreeViewUtils.createSubTree(connection, parent, progressBarController);
					
				}
			}
		});
		menu.getItems().add(refreshItem);
		return menu;
	}

	/**
	 * Method for showing the version number.
	 */
	public void setVersionNumber(String versionNumber) {
		this.versionNumber.setText(versionNumber);
	}

}
