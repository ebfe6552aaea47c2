/*
 * Drill data source whose every operation returns null: metadata and preview lookups, query
 * generation for a file item with its columns, and listing the children of a tree node. Callers
 * get null from each of these calls rather than an empty result.
 */
package com.brameto.drill;

import com.brameto.connection.SEConnection;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.Constants;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;

import java.util.ArrayList;
import java.util.List;

public class DRClasspath extends DRDataSource {

    @Override
    public ODBCResultSet getMetadata(SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progressBarPaneController) {
        return null;
    }

    @Override
    public ODBCResultSet getPreviewData(SEConnection connection, String query, ProgressBarPaneController progressBarPaneController) {
        return null;
    }

    @Override
    public String generateQuery(SETreeItem file, DRColumns columns) { return null; }

    @Override
    public List<SETreeItem> getChildren(SEConnection connection,
                                        SETreeItem parent,
                                        ProgressBarPaneController progressBarPaneController) {
        List<SETreeItem> aList = new ArrayList<SETreeItem>();

        aList.add(new SETreeItem(Constants.DummyNodeGuid, null, null, null, null));

        return null;
    }

}
