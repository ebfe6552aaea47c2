/*
 * Abstract source of explorer tree content, answered through an SEConnection passed in on every
 * call: metadata for one tree item, preview rows for a query, and the child items beneath a parent
 * node. Each method also takes a ProgressBarPaneController so long-running work can report
 * progress.
 */
package com.brameto.datasource;

import com.brameto.connection.SEConnection;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;

import java.util.List;

public abstract class SEDataSource {

    public abstract ODBCResultSet getMetadata(SEConnection connection,
                                              SETreeItem treeItem,
                                              ProgressBarPaneController progressBarPaneController);

    public abstract ODBCResultSet getPreviewData(SEConnection connection,
                                                 String query,
                                                 ProgressBarPaneController progressBarPaneController);

    public abstract List<SETreeItem> getChildren(SEConnection connection,
                                                 SETreeItem parent,
                                                 ProgressBarPaneController progressBarPaneController);

}
