/*
 * Lets the schema tree browse a Drill HBase namespace as schema, table and column-family levels
 * read from INFORMATION_SCHEMA. For a column family, getMetadata selects that family, and
 * parseJSONToColumnFamilyMetadata turns the JSON map in each row into qualifier names with maximum
 * value widths. generateQuery turns those into a SELECT that casts row_key and each qualifier to
 * VARCHAR. getCFResultSetMetadata and getCFResultSetData build the table columns and rows that
 * display the metadata.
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
import com.brameto.utils.Utils;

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

import org.json.JSONObject;

public class DRHBase extends DRDataSource
{
	

	@Override
	public ODBCResultSet getMetadata (SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progressBarPaneController) 
	{
		String sql;
    	    	
    	// Tables are described; a column family is selected from its parent table so its JSON rows
    	// can be parsed. Other node types return null without querying.
    	if (treeItem.getTreeNodeType() == TreeNodeType.TABLE)
    	{
    		String namespace = TreeViewUtils.getSchemaName(treeItem);
        	String tableName = treeItem.getValue();
    		sql = String.format("DESCRIBE `%s`.`%s`", namespace, tableName);
    	}
    	else if (treeItem.getTreeNodeType() == TreeNodeType.COLUMNFAMILY)
    	{
    		String namespace = TreeViewUtils.getSchemaName(treeItem);
        	// A column-family node's parent is the table node, so the family's table name comes
        	// from one level up.
        	String tableName = treeItem.getParent().getValue();
        	String columnFamily = treeItem.getValue();
    		sql = String.format("SELECT `%s` FROM `%s`.`%s`", columnFamily, namespace, tableName);
    	}
    	else
    	{
    		return null;
    	}
    	
		return connection.executeQuery(sql, progressBarPaneController);
	}
	
	@Override
	public ODBCResultSet getPreviewData (SEConnection connection, String sql, ProgressBarPaneController progressBarPaneController) 
	{
    	return connection.executeQuery(sql, progressBarPaneController);
	}
	
	@Override
	public String generateQuery(SETreeItem treeItem, DRColumns metadataResultSetData) 
	{
		String namespace = TreeViewUtils.getSchemaName(treeItem);
    	
		// Tables get a plain SELECT *, column families get per-qualifier casts, and other node
		// types return null.
		if (treeItem.getTreeNodeType() == TreeNodeType.TABLE)
		{
			String tableName = treeItem.getValue();
			
			return String.format("SELECT * FROM `%s`.`%s`", namespace, tableName);
		}
    	else if (treeItem.getTreeNodeType() == TreeNodeType.COLUMNFAMILY)
    	{
    		try
    		{
    			String sql = "";
    			
    			// Without metadata the result is an empty string, not null, which differs from the
    			// unsupported-type case.
    			if(metadataResultSetData != null)
    			{
    				String tableName = treeItem.getParent().getValue();
    				String columns = "";
    				
    				for(DRColumns.DRNestedColumn column : metadataResultSetData.getColumns())
    				{
    					// Uses the DRColumns name, taken from the first result column of the
    					// family SELECT, as the map to index. For example, family cf with
    					// qualifier a of width 5 adds ", CAST(`cf`['a'] AS VARCHAR(5)) `a`".
    					columns += String.format(", CAST(`%s`['%s'] AS %s) `%s`", metadataResultSetData.getName(), column.getName(), "VARCHAR(" + column.getMaxWidth() + ")", column.getName());
    				}
    				
    				// The row key is always cast to VARCHAR(255) and aliased Row_Key ahead of the
    				// qualifier columns.
    				sql = "SELECT CAST(row_key as VARCHAR(255)) Row_Key" + columns + String.format(" FROM `%s`.`%s`", namespace, tableName);	
    			}
    				
    			return sql;
    		}
    		catch(Exception e)
    		{
    			// A failure is shown in the error pane and yields an empty string.
    			Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 1));
    			System.out.print("Exception: ");
    			System.out.println(e.getMessage());
    			e.printStackTrace();
    			return "";
    		}
    		

     	}
		return null;
	}

	

	
	@Override
	public List<SETreeItem> getChildren (SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progressBarPaneController) 
	{
		
		String sql = "";
		
		if(treeItem.getTreeNodeType() == TreeNodeType.SCHEMA)
		{
			// Table names come from column index 2 of each INFORMATION_SCHEMA.TABLES row for this
			// schema.
			sql = String.format("SELECT * FROM INFORMATION_SCHEMA.`TABLES` WHERE TABLE_SCHEMA='%s' ORDER BY TABLE_TYPE, TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME", treeItem.getValue());	
			return getChildren(connection, treeItem, sql, 2, TreeNodeType.TABLE, SETreeItemIcon.CFTABLE, progressBarPaneController);
		}
		else if(treeItem.getTreeNodeType() == TreeNodeType.TABLE)
		{
			// The table's parent value is used as TABLE_SCHEMA, so this relies on table nodes
			// sitting directly under their schema node. Rows with ORDINAL_POSITION of 0 or less
			// are filtered out.
			sql   = String.format("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA='%s' AND TABLE_NAME='%s' AND ORDINAL_POSITION > 0 ORDER BY TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION, COLUMN_NAME", treeItem.getParent().getValue(), treeItem.getValue());
			// Column families are read from column index 3 of each INFORMATION_SCHEMA.COLUMNS row.
			return getChildren(connection, treeItem, sql, 3, TreeNodeType.COLUMNFAMILY, SETreeItemIcon.CFTABLE2, progressBarPaneController);
		}
		else
		{
			return null;
		}
	}
	
	
	
	/**
	 * valueIndex selects which result column names each node, and treeNodeType and treeItemIcon
	 * apply to every node built. A null result gives an empty list, while an exception shows the
	 * error pane and gives null.
	 */
	@SuppressWarnings("unchecked")
	private List<SETreeItem> getChildren (SEConnection connection, SETreeItem treeItem, String sqlStatement, int valueIndex, TreeNodeType treeNodeType, SETreeItemIcon treeItemIcon, ProgressBarPaneController progressBarPaneController) 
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
				for (int i = 0; i < rs.getResultData().size(); i++)
				{
					final SETreeItem item = new SETreeItem(rs.getResultData().get(i).get(valueIndex), this, treeNodeType, treeItem.getConnectionID(), treeItemIcon);
					
					// Only TABLE nodes get a placeholder and expand listener; column-family nodes
					// are leaves with no further query.
					if (treeNodeType == TreeNodeType.TABLE)
					{
						item.getChildren().add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));
						item.expandedProperty().addListener(new ChangeListener()
						{
							
		                    public void changed(ObservableValue ov, Object t, Object t1)
		                    {
		                        System.out.println("Expanding object: " + item.getValue());
		                        // Runs on every change of the expanded property and loads the
		                        // table's column families through getChildren.
		                        TreeViewUtils.createSubTree(connection, item, progressBarPaneController);
		                    }
						});	
					}
					subTree.add(item);
				}
				
    			((DRConnection)connection).closeStatement();
    			
				return subTree;
			}
		}
		catch(Exception e)
		{
			((DRConnection)connection).closeStatement();
			Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 1));
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}	
	
		return null;
	}	
	





	/**
	 * The first row's JSON keys define the columns, and its values give the starting widths. Up to
	 * 100 rows then widen each key to its longest value. Null or empty result data gives a set with
	 * no columns, and errors return null.
	 */
	public DRColumns parseJSONToColumnFamilyMetadata(ODBCResultSet rs)
	{
		try
		{
			// The DRColumns name comes from the first result-metadata column, which for a family
			// SELECT is the family; generateQuery later uses it as the map name.
			DRColumns columns = new DRColumns(rs.getResultMetadata().get(0).getText()); 
			
			if(rs.getResultData() != null && !rs.getResultData().isEmpty())
			{
				String rowString = rs.getResultData().get(0).get(0);
				
				JSONObject rowObject = new JSONObject(rowString); 
			
				Iterator<String> iterator = rowObject.keys();
				
				String key = null;
				
				while(iterator.hasNext())
		      	{  
					key = iterator.next();
					columns.addColumn(key);
					String value = rowObject.get(key).toString();
					columns.setMaxWidthOfColumn(key, value.length());
		      	} 
				
				
				final int MAX_DATA_PREVIEW_ROWS = 100;

				
				// Starts again at row 0, so the first row's values are compared once more. For
				// example, widths 3 and then 7 for key q leave q at 7.
				for(int rowNum = 0; rowNum < rs.getResultData().size() && rowNum < MAX_DATA_PREVIEW_ROWS; rowNum++)
				{
					rowString = rs.getResultData().get(rowNum).get(0);
					
					rowObject = new JSONObject(rowString);
					
					Iterator<String> it = rowObject.keys();
					
					while(it.hasNext())
			      	{  
				        key = it.next();
						int width = rowObject.get(key).toString().length();

						if(width > columns.getMaxWidthOfColumn(key))
						{
							columns.setMaxWidthOfColumn(key, width);
						}
			      	} 
				}

			}
			return columns;
		}
		catch(Exception e)
		{
			Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 1));
			System.out.print("Exception: ");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}	
		
		return null;
	}	
	
	/**
	 * Builds a 1-based Row column plus three columns reading index 0, 1 and 2 of each row list,
	 * matching what getCFResultSetData produces.
	 */
	public List<TableColumn> getCFResultSetMetadata()
	{
		List<TableColumn> columnList = new ArrayList<TableColumn>();

		final List<String> listMetadata = new ArrayList<String>(3);
		
		TableColumn rowNumber = new TableColumn("Row");
		rowNumber.setMinWidth(rowNumber.widthProperty().doubleValue());
		rowNumber.setSortable(false);
		rowNumber.setCellValueFactory(new Callback<CellDataFeatures<ObservableList,String>,ObservableValue<String>>()
	        {
	            @Override
	            public ObservableValue<String> call(CellDataFeatures<ObservableList, String> p)
	            {
	                // Shows the row's position in the table's items plus one, so the first item
	                // reads "1".
	                return new SimpleStringProperty(rowNumber.getTableView().getItems().indexOf(p.getValue()) + 1 + "");
	            }
	        });
		
		columnList.add(rowNumber);
		
		
		listMetadata.add("COLUMN_NAME");
		listMetadata.add("DATA_TYPE");
		listMetadata.add("VALUE_WIDTH");
		
		for (int i = 0; i < listMetadata.size(); i++)
		{
			// The loop index is copied to a final local so each anonymous callback captures its
			// own index.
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
	
    /**
     * Produces one row per qualifier as [name, "VARCHAR(width)", width], the same types
     * generateQuery casts to. Null metadata gives an empty list.
     */
    public ObservableList<ObservableList> getCFResultSetData(DRColumns metadata)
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
