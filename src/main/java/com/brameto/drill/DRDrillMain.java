/*
 * Ties the Drill side of the schema explorer together. It creates the connection, builds the
 * tree's top level from the connection's getTables call, and loads the detail pane for a selected
 * node. Each top-level schema gets a data source picked by getDataSourceType from its type column,
 * and that source then handles the schema's lazily loaded children, metadata and queries.
 */
package com.brameto.drill;

import com.brameto.connection.SEConnection;
import com.brameto.datasource.SEDataSource;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.Constants;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;
import com.brameto.utils.SETreeItem.SETreeItemIcon;
import com.brameto.utils.TreeNodeType;
import com.brameto.utils.TreeViewUtils;
import com.brameto.utils.TreeViewUtils.DrillTreeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;

public class DRDrillMain
{

	public SEConnection createDrillConnection()
	{
		return new DRConnection();
	}
	
	/**
	 * The anchor pane is not used here; the result is whatever the connection's own connect
	 * reports.
	 */
	public boolean connect(String connString, SEConnection connection, AnchorPane seAnchorPane, ProgressBarPaneController progressBarPaneController, String user, String password)
	{
		return connection.connect(connString, progressBarPaneController, user, password);
	}
	
	public Boolean isDrillDataSource(SEDataSource datasource)
	{
		return datasource instanceof DRDataSource;
	}

	public void loadDrillPane(SEConnection connection, AnchorPane outerAnchorPane, AnchorPane anchorPane, SETreeItem treeItem, ProgressBarPaneController msgProgressBarPaneController)
	{
		// The outer pane is cleared before loading, so a failed load leaves it empty instead of
		// showing the previous node.
		outerAnchorPane.getChildren().clear();
		
		Node paneToDisplay = loadPane(connection, anchorPane, treeItem, msgProgressBarPaneController);
		if(paneToDisplay!=null)
		  outerAnchorPane.getChildren().add(paneToDisplay);
		else
			return;
		
		// Fills the pane except for a 10-pixel margin on the top, left and right.
		AnchorPane.setBottomAnchor(paneToDisplay, 0.0);
		AnchorPane.setTopAnchor(paneToDisplay, 10.0);
		AnchorPane.setRightAnchor(paneToDisplay, 10.0);
		AnchorPane.setLeftAnchor(paneToDisplay, 10.0);
	}
	
	public  Node loadPane(SEConnection connection, AnchorPane anchorPane, SETreeItem treeItem, ProgressBarPaneController msgProgressBarPaneController) 
	{
    	try
    	{
    		// The controller must exist before loadData runs, so the FXML is loaded first and its
    		// controller fetched from the same loader.
    		FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/brameto/drill/DrillPane.fxml"));
        	
    		Node widget = loader.load();
        	
    		DrillPaneController controller = loader.getController();
    		
    		controller.loadData(connection, treeItem, msgProgressBarPaneController);

    		return widget;
    	}
    	catch(Exception e)
    	{
    		System.out.print("Exception: ");
    		System.out.println(e.getMessage());
    		e.printStackTrace();
    		return null;
    	}
	}
	
	
	@SuppressWarnings("unchecked")
	public SETreeItem createRootTree(String driver, SEConnection connection, TreeView<String> treeView, ProgressBarPaneController progressBarPaneController) 
	{
		DRConnection seConnection = (DRConnection)connection;
    	
    	SETreeItem root = new SETreeItem(driver, null, TreeNodeType.ROOT, driver, SETreeItemIcon.DATABASE);
    	    	
    	List<SETreeItem> subTree = new ArrayList<SETreeItem>();
    	
    	root.setExpanded(true);
    
        //Shows first level
		try
		{
			// Fetches all schemas with the "%" pattern. A null result leaves the root without
			// children rather than failing.
			ODBCResultSet rs = connection.getTables("", "%", "", null, progressBarPaneController);
			if(null != rs)
			{
	    		for (int i = 0; i < rs.getResultData().size(); i++)
	    		{
					// Each row's table-type column picks the data source, and its schema column
					// becomes the node name.
					final DRDataSource dataSource = getDataSourceType(rs.getResultData().get(i).get(Constants.SCHEMA_TABLE_TYPE));
					final SETreeItem item = new SETreeItem(rs.getResultData().get(i).get(Constants.SCHEMA_TABLE_SCHEMA), dataSource, TreeNodeType.SCHEMA, driver, SETreeItemIcon.DATABASE);
					
					// A placeholder child gives the schema an expand arrow until createSubTree
					// replaces it with real children.
					item.getChildren().add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));
					item.expandedProperty().addListener(new ChangeListener()
					{
	                    
						public void changed(ObservableValue ov, Object t, Object t1)
	                    {
	                    	
	                    	// Expanding clears the selection and loads the subtree; collapsing
	                    	// clears the selection and keeps the node collapsed.
	                    	if(true == (Boolean) t1)
	                    	{
		                        treeView.getSelectionModel().clearSelection();
		                        System.out.println("Expanding object: " + item.getValue());
		                        TreeViewUtils.createSubTree(connection, item, progressBarPaneController);
	                    	}
	                    	else
	                    	{
	                    		treeView.getSelectionModel().clearSelection();
	                    		item.setExpanded(false);
	                    	}
	                    		
	                    	
	                    }
					});
									
					subTree.add(item);
	    		}    		
			}
    		
			// Children are sorted by name before being attached, so the top level is ordered
			// regardless of the order getTables returns.
			Collections.sort(subTree, DrillTreeComparator.getComparator(DrillTreeComparator.NAME_SORT));
    		root.getChildren().addAll(subTree);
            return root;
			
		}
		catch(Exception e)
		{
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		// Reached only after an exception, which is printed; callers get null instead of a partial
		// root.
		return null;		
	}	
	
	/**
	 * Maps a namespace to its handler: "hbase" goes to DRHBase and "file" to DRDFS. "hive",
	 * "ischema" and "system-tables" share DRHive, and any other value gets DRUnknownDataSource.
	 */
	public static DRDataSource getDataSourceType(String namespace)
	{
		switch(namespace)
		{
		case "hbase": 
			return new DRHBase(); 			
		case "file": 
			return new DRDFS();			 			
		case "hive": 
		case "ischema": 
		case "system-tables": 
			return new DRHive();
		default: 
			return new DRUnknownDataSource();
		}
	}
}
