/*
 * Fallback data source whose methods all return null, so callers get no metadata, preview,
 * generated query or children for an item of this kind.
 */
package com.brameto.drill;

import com.brameto.connection.SEConnection;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.Constants;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;

import java.util.ArrayList;
import java.util.List;

public class DRUnknownDataSource extends DRDataSource{

    public DRUnknownDataSource() {
    }

    public ODBCResultSet getMetadata(SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progress) {
        // DrillPaneController.loadData skips rendering and query generation when this is null.
        return null;
    }

    public ODBCResultSet getPreviewData(SEConnection connection, String query, ProgressBarPaneController progress) {
        return null;
    }


    public String generateQuery(SETreeItem treeItem, DRColumns parsedColumns) {
        return null;
    }


    public List<SETreeItem> getChildren(SEConnection connection, SETreeItem parent, ProgressBarPaneController progress) {
        ArrayList<SETreeItem> children = new ArrayList<SETreeItem>();
        children.add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));
        return null;
    }

}
