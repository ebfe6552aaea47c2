/*
 * Lets the schema tree browse a Drill file-system workspace and describe the files in it.
 * getChildren lists a directory with SHOW FILES and turns each row into a folder, typed file or
 * view node. Folders load their own children lazily when expanded. For a chosen node, getMetadata
 * runs DESCRIBE or a whole-file SELECT, and parseCSVToMetadata reduces the rows (each a JSON array
 * in the first column) to positional columns with maximum value widths. generateQuery turns those
 * columns into a SELECT of columns[i] aliases, and getCSVResultSetMetadata and getCSVResultSetData
 * build the table columns and rows that display the metadata.
 */
package com.brameto.drill;

import com.brameto.connection.SEConnection;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.Constants;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;
import com.brameto.utils.SETreeItem.SETreeItemIcon;
import com.brameto.utils.TreeNodeType;
import com.brameto.utils.TreeViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.util.Callback;

import org.json.JSONArray;

public class DRDFS extends DRDataSource
{
	

	@Override
	public ODBCResultSet getMetadata (SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progressBarPaneController) 
	{
		String sql;
    	
    	// CSV and FILE nodes get a full SELECT of the file, whose rows parseCSVToMetadata can
    	// scan. Every other node type gets DESCRIBE. Both branches take the namespace from the
    	// tree via getSchemaName.
    	if ((treeItem.getTreeNodeType() == TreeNodeType.CSV) || (treeItem.getTreeNodeType() == TreeNodeType.FILE))
    	{
    		String namespace = TreeViewUtils.getSchemaName(treeItem);
    		String tableName = TreeViewUtils.getFilePath(treeItem);
    		sql = String.format("SELECT * FROM `%s`.`%s`", namespace,tableName);
    	}
    	else
    	{
    		String namespace = TreeViewUtils.getSchemaName(treeItem);
        	
			// For VIEW nodes the file path loses its first two characters, the same trimming
			// generateQuery applies, so both queries name the same object.
			String tableName = (treeItem.getTreeNodeType() == TreeNodeType.VIEW) ? (TreeViewUtils.getFilePath(treeItem)).substring(2):TreeViewUtils.getFilePath(treeItem); 
    		sql = String.format("DESCRIBE `%s`.`%s`", namespace, tableName);	
    	}
    	
    	return connection.executeQuery(sql, progressBarPaneController);
	}
	
	/**
	 * Preview runs the SQL it is given unchanged on the connection, with no rewriting for file
	 * paths.
	 */
	@Override
	public ODBCResultSet getPreviewData (SEConnection connection, String sql, ProgressBarPaneController progressBarPaneController) 
	{
    	return connection.executeQuery(sql, progressBarPaneController);
	}
	
	
	
	@Override
	public String generateQuery(SETreeItem treeItem, DRColumns metadataResultSetData) 
	{
		String namespace = TreeViewUtils.getSchemaName(treeItem);
		
		String tableName = (treeItem.getTreeNodeType() == TreeNodeType.VIEW) ? (TreeViewUtils.getFilePath(treeItem)).substring(2):TreeViewUtils.getFilePath(treeItem);
		
		String sql;
    	  	
		// Positional aliases are used only when metadata is present and either the node is CSV or
		// the metadata is flagged as a file type. A null metadata argument always falls through to
		// a plain SELECT *.
		if ((metadataResultSetData != null) && ((treeItem.getTreeNodeType() == TreeNodeType.CSV) || (metadataResultSetData.isFileType)))
    	{
			int i =0;
    		String columns = "SELECT";
            // With three columns the loop yields "SELECT columns[0] as column_0, columns[1] as
            // column_1, columns[2] as column_2,". The column_i aliases match the names
            // parseCSVToMetadata gives the same positions.
            for(i=0; i<metadataResultSetData.getColumns().size(); ++i)
            	columns += String.format(" columns[%s] as column_%s", i, i) + ",";

            // Cuts the comma left after the last alias so the FROM clause follows a valid select
            // list.
            columns = columns.substring(0, columns.length()-1);
            
            sql = columns + String.format(" FROM `%s`.`%s`", namespace, tableName);
    	}
    	else
    	{
    		sql = String.format("SELECT * FROM `%s`.`%s`", namespace, tableName);
    	}

        return sql;
	}
	
	
	

	
	
	@Override
	@SuppressWarnings("unchecked")
	public List<SETreeItem> getChildren (SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progressBarPaneController) 
	{
		String sql = "";
		
		// A schema node lists the workspace root "./". Directory nodes pass their own path, so
		// each level queries only its own folder.
		if(treeItem.getTreeNodeType() == TreeNodeType.SCHEMA)
		{
			sql = String.format("SHOW FILES IN `%s`.`%s`", treeItem.getValue(), "./");
			return getChildren(connection, treeItem, sql, progressBarPaneController);
		}
		
		else if(treeItem.getTreeNodeType() == TreeNodeType.DIRECTORY)
		{
			String dir = TreeViewUtils.getFilePath(treeItem); 
			String schema = TreeViewUtils.getSchemaName(treeItem);
			{
				sql   = String.format("SHOW FILES IN `%s`.`%s`", schema, dir);

				return getChildren(connection, treeItem, sql, progressBarPaneController);
			}
		}
		// Node types other than SCHEMA and DIRECTORY have no child query and return null rather
		// than an empty list.
		return null;
	}
	
	
	/**
	 * Reads each result row as a name in column 0 and a directory flag in column 1. A null result
	 * gives an empty list, while any exception is printed and gives null.
	 */
	@SuppressWarnings("unchecked")
	private List<SETreeItem> getChildren (SEConnection connection, SETreeItem treeItem, String sqlStatement, ProgressBarPaneController progressBarPaneController) 
	{
		List<SETreeItem> subTree = new ArrayList<SETreeItem>();
		
		try
		{
			ODBCResultSet rs = connection.executeQuery(sqlStatement, progressBarPaneController);
			
			if (null == rs)
			{
				return subTree;
			}
			else
			{
				String itemName = "";
				for (int i = 0; i < rs.getResultData().size(); i++)
				{
					TreeNodeType nodeType;
					SETreeItemIcon treeItemIcon;
					
					itemName = rs.getResultData().get(i).get(0);
					System.out.println(itemName);
                    String isDirectory = rs.getResultData().get(i).get(1);  

                    
                    // Only the flag "0" makes a file node; any other value, including a different
                    // spelling, is treated as a directory.
                    if(isDirectory.equals("0"))
                    {
                    	String namespace = TreeViewUtils.getSchemaName(treeItem);
                    	String tableName = rs.getResultData().get(i).get(0);
                    	// csv, tsv and psv all map to the CSV node type so they get the positional
                    	// columns[i] query, differing only in icon. Unlisted extensions become
                    	// plain FILE nodes.
                    	switch((TreeViewUtils.getExtension(tableName)))
                    	{
                    	case "csv":
                    		nodeType = TreeNodeType.CSV;
                    		treeItemIcon = SETreeItemIcon.CSV;
                    		break;
                    	case "tsv":
                    		nodeType = TreeNodeType.CSV;
                    		treeItemIcon = SETreeItemIcon.TSV;
                    		break;
                    	case "psv":
                    		nodeType = TreeNodeType.CSV;
                    		treeItemIcon = SETreeItemIcon.FILE;
                    		break;
                    	case "json":
                    		nodeType = TreeNodeType.JSON;
                    		treeItemIcon = SETreeItemIcon.JSON;
                    		break;
                    	case "parquet":
                    		nodeType = TreeNodeType.PARQUET;
                    		treeItemIcon = SETreeItemIcon.PARQUET;
                    		break;
                    	case "view.drill":
                           	nodeType = TreeNodeType.VIEW;
                           	treeItemIcon = SETreeItemIcon.VIEW;
                    		// Drops the last 11 characters, the length of ".view.drill", so the
                    		// node shows just the view name.
                    		tableName = tableName.substring(0, tableName.length() - 11);
                    		break;
                    	default:
                    		nodeType = TreeNodeType.FILE;
                    		treeItemIcon = SETreeItemIcon.FILE; 
                    		break;
                    	}
                    	
                    	// File and view nodes take the possibly trimmed name, while folders keep
                    	// the raw listing name.
                    	itemName = tableName;
                    }
                    else
                    {
                    	nodeType = TreeNodeType.DIRECTORY;
                    	treeItemIcon = SETreeItemIcon.FOLDER; 
                    }
                    
					// The node carries this data source and the parent's connection ID, so later
					// expansion and metadata calls route back to this class.
					final SETreeItem item = new SETreeItem(itemName, this, nodeType, treeItem.getConnectionID(), treeItemIcon);
					
					if (nodeType == TreeNodeType.DIRECTORY)
					{
						
						// The placeholder child makes JavaFX show an expand arrow before the
						// folder's real contents are fetched.
						item.getChildren().add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));
						// The listener runs createSubTree whenever the expanded property changes,
						// which fills the folder on demand through getChildren.
						item.expandedProperty().addListener(new ChangeListener()
						{
		                    public void changed(ObservableValue ov, Object t, Object t1)
		                    {
		                        System.out.println("Expanding object: " + item.getValue());
		                        TreeViewUtils.createSubTree(connection, item, progressBarPaneController);
		                    }
						});
					}
					
					subTree.add(item);
				}
				return subTree;
			}
		}
		catch(Exception e)
		{
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}	
	
		return null;
	}	
	
	


	/**
	 * Builds a 1-based Row column plus three columns whose cells read index 0, 1 and 2 of each row
	 * list, the layout getCSVResultSetData produces.
	 */
	public List<TableColumn> getCSVResultSetMetadata()
	{
		List<TableColumn> columnList = new ArrayList<TableColumn>();

		final List<String> listMetadata = new ArrayList<String>(3);
		
		TableColumn rowNumber = new TableColumn("Row");
		// The minimum width is fixed at the column's current width, so the Row column cannot be
		// shrunk below its initial size.
		rowNumber.setMinWidth(rowNumber.widthProperty().doubleValue());
		rowNumber.setSortable(false);
		rowNumber.setCellValueFactory(new Callback<CellDataFeatures<ObservableList,String>,ObservableValue<String>>()
	        {
	            @Override
	            public ObservableValue<String> call(CellDataFeatures<ObservableList, String> p)
	            {
	                // The row number is the row's position in the table's items plus one. For
	                // example, the third item shows "3".
	                return new SimpleStringProperty(rowNumber.getTableView().getItems().indexOf(p.getValue()) + 1 + "");
	            }
	        });
		
		columnList.add(rowNumber);
		
		
		listMetadata.add("COLUMN_NAME");
		listMetadata.add("DATA_TYPE");
		listMetadata.add("VALUE_WIDTH");
		
		for (int i = 0; i < listMetadata.size(); i++)
		{
			// The loop index is copied to a final local because the anonymous callback must
			// capture a value that does not change.
			final int j = i;
			TableColumn col = new TableColumn(listMetadata.get(i));
			
			col.setCellValueFactory(new Callback<CellDataFeatures<ObservableList, String>, ObservableValue<String>>()
			{
				@Override
				public ObservableValue<String> call(CellDataFeatures<ObservableList, String> param)
				{
					return new SimpleStringProperty(param.getValue().get(j).toString());
				}
			});

			columnList.add(col);
		}
		
		
		return columnList;
	}	
	
	public DRColumns parseCSVToMetadata(ODBCResultSet rs)
	{
		try
		{
			// The DRColumns name comes from the text of the first result-metadata column.
			DRColumns columns = new DRColumns(rs.getResultMetadata().get(0).getText()); 
			
			if(rs.getResultData() != null)
			{
				// The first row fixes the column count: an array of three values creates column_0
				// to column_2, each starting at its value's length.
				String rowString = rs.getResultData().get(0).get(0);
				
				JSONArray rowObject = new JSONArray(rowString);
				
				int i=0;
				
				for(i=0; i < rowObject.length(); i++)
				{
					String value = rowObject.getString(i);
					columns.addColumn("column_" + String.valueOf(i));
					columns.setMaxWidthOfColumn("column_" + String.valueOf(i), value.length());
				}
			}
		
			final int MAX_DATA_PREVIEW_ROWS = 100;

			
			// Scans up to 100 rows, re-reading the first, and keeps each position's longest value.
			// For example, rows ["ab","x"] and ["abcd","yz"] give widths 4 and 2.
			for(int rowNum = 0; rowNum < rs.getResultData().size() && rowNum < MAX_DATA_PREVIEW_ROWS; rowNum++)
			{
				String rowString = rs.getResultData().get(rowNum).get(0);
				
				JSONArray rowObject = new JSONArray(rowString);
				
				int i=0;
				
				for(i=0; i < rowObject.length(); i++)
				{
					String value = rowObject.getString(i);
					int width = value.length();

					if(width > columns.getMaxWidthOfColumn("column_" + String.valueOf(i)))
					{
						columns.setMaxWidthOfColumn("column_" + String.valueOf(i), width);
					}
				}				
			}
			return columns;
		}
		catch(Exception e)
		{
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}	
		
		return null;
	}

    /**
     * Produces one row per column as [name, "VARCHAR(width)", width]. For example, column_0 with
     * width 4 gives ["column_0", "VARCHAR(4)", 4]. Null metadata gives an empty list.
     */
    public ObservableList<ObservableList> getCSVResultSetData(DRColumns metadata)
    {
       ObservableList<ObservableList> dataSet = FXCollections.observableArrayList();
       
       if(metadata != null)
       {
	       for (Iterator<DRColumns.DRNestedColumn> iterator = metadata.getColumns().iterator(); iterator.hasNext();)
	       {
	    	   DRColumns.DRNestedColumn col = iterator.next();
	    	   
	    	   ObservableList row = FXCollections.observableArrayList();
		       row.add(col.getName());
		       row.add("VARCHAR("+ col.getMaxWidth()+")");
		       row.add(col.getMaxWidth());
		       dataSet.add(row);
	       }
       }

       return dataSet;
    }
}
