/*
 * Hive-backed data source for the explorer tree, which builds and runs the queries that describe a
 * table, preview it and list a schema's tables. getMetadata and generateQuery both address the
 * table as a backtick-quoted schema.table pair, taking the schema from the tree via TreeViewUtils
 * and the table from the item's own value. getChildren queries INFORMATION_SCHEMA for one schema
 * and turns each returned row into a table node.
 */
package com.brameto.drill;

import com.brameto.connection.SEConnection;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;
import com.brameto.utils.TreeNodeType;
import com.brameto.utils.TreeViewUtils;
import com.brameto.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DRHive extends DRDataSource {

    public DRHive() {
    }

    public ODBCResultSet getMetadata(SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progress) {
        String schema = TreeViewUtils.getSchemaName(treeItem);
        String table = treeItem.getValue();
        
        // For schema sales and table orders this sends DESCRIBE `sales`.`orders`.
        String columnQuery = String.format("DESCRIBE `%s`.`%s`", schema, table);
        return connection.executeQuery(columnQuery, progress);
    }

    public ODBCResultSet getPreviewData(SEConnection connection, String query, ProgressBarPaneController progress) {
        // The query runs exactly as given, so any LIMIT must already be part of it.
        return connection.executeQuery(query, progress);
    }

    public String generateQuery(SETreeItem treeItem, DRColumns parsedColumns) {
        String schema = TreeViewUtils.getSchemaName(treeItem);
        String table = treeItem.getValue();
        
        return String.format("SELECT * FROM `%s`.`%s`", schema, table);
    }

    public List<SETreeItem> getChildren(SEConnection connection, SETreeItem parent, ProgressBarPaneController progress) {
        ArrayList<SETreeItem> children = new ArrayList<SETreeItem>();
        ODBCResultSet result;
        
        try {
            // escape single quotes so the schema name stays inside the string literal
            String schemaLiteral = String.valueOf(parent.getValue()).replace("'", "''");
            // Sorting by TABLE_TYPE first groups the nodes by type, then by name within each type.
            String query = String.format("SELECT * FROM INFORMATION_SCHEMA.`TABLES` WHERE TABLE_SCHEMA='%s' " +
                                         "ORDER BY TABLE_TYPE, TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME", schemaLiteral);
            
            result = connection.executeQuery(query, progress);
            
            // A null result gives an empty list; null is returned only after an exception.
            if(null == result) {
                return children;
            }
            
            for(int i = 0; i < result.getResultData().size(); i++) {
                // The third field of each row labels the node, and the new node keeps this data
                // source and the parent's connection ID.
                children.add(new SETreeItem(result.getResultData().get(i).get(2), this, TreeNodeType.TABLE, parent.getConnectionID(), SETreeItem.SETreeItemIcon.TABLE));
            }
            
            ((DRConnection)connection).closeStatement();
        } catch(Exception e) {
            ((DRConnection)connection).closeStatement();
            // The caller gets null here, which sets a failure apart from a schema with no tables.
            Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 1));
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();

            return null;
        }

        return children;
    }
}
