package com.brameto.schemaexplorer;

import com.brameto.connection.SEConnection;
import com.brameto.utils.SETreeItem;

/**
 * Interface for controllers of panes shown in the workspace for a
 * selected SETreeItem.
 */
public interface WorkspacePaneController {
	/**
	 * Loads the data for the selected node.
	 * 
	 * @param con The connection that user wishes to use for loading data
	 * @param selectedNode The selected node
	 * @param progressController The progress window controller which will provide the user info 
	 * on what is currently being loaded and share access to it's service/statement elements.
	 */
    public void loadData(SEConnection con, SETreeItem selectedNode, ProgressBarPaneController progressController);
}
