/*
 * Tree-walking helpers for SETreeItem nodes. createSubTree fills a node's children on demand by
 * swapping a placeholder child for the list its data source returns, sorted by
 * DrillTreeComparator. The other methods climb parent links to find the schema name, a "./"-style
 * path below the schema, or the root node, and getExtension parses a file name's extension.
 */
package com.brameto.utils;

import com.brameto.connection.SEConnection;
import com.brameto.schemaexplorer.ProgressBarPaneController;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods
 *
 */
public class TreeViewUtils {
	
	/*custom sub tree creation*/
	public static void createSubTree(SEConnection sourceConnection, SETreeItem item, ProgressBarPaneController progressBarPaneController) {
		// The first child's value being Constants.DummyNodeGuid marks a node not loaded yet;
		// removing it means later calls skip loading. Only the child at index 0 is checked.
		if (!item.isLeaf() && item.getChildren().get(0).getValue().equals(Constants.DummyNodeGuid)) { 
			// we have the dummy node, so need to load
			item.getChildren().remove(0);
			// A null or empty list leaves the node with no children at all, since the placeholder
			// is already gone.
			List<SETreeItem> seTrees = item.getDataSource().getChildren(sourceConnection, item, progressBarPaneController);
			
			if (null != seTrees && !seTrees.isEmpty()) {
				// Collections.sort is stable, so sorting by name and then by type keeps names
				// ordered within each type group; e.g. b(FILE), A(DIRECTORY), v(VIEW), a(FILE)
				// becomes A, a, b, v, then v, A, a, b.
				Collections.sort(seTrees, DrillTreeComparator.getComparator(DrillTreeComparator.NAME_SORT));
				Collections.sort(seTrees, DrillTreeComparator.getComparator(DrillTreeComparator.FILE_TYPE_SORT));

				// set children nodes of tree 
				for (SETreeItem treeElement : seTrees) {
					item.getChildren().add(treeElement);
				}
				
			}

		} 
	}

	/**
	 * The node itself counts if it is a SCHEMA; with no SCHEMA ancestor the result is "".
	 */
	public static String getSchemaName(SETreeItem treeItem){
		
		while (treeItem != null && treeItem.getTreeNodeType() != TreeNodeType.SCHEMA) {
			treeItem = (SETreeItem) treeItem.getParent();
		}
		
		return treeItem == null ? "" : treeItem.getValue();
	}
	
	/**
	 * Nodes below the schema are prepended as the walk climbs: schema > "logs" > "a.csv" gives
	 * "./logs/a.csv". A SCHEMA node gives ".", and with no schema above, every ancestor is
	 * included.
	 */
	public static String getFilePath(SETreeItem treeItem) {
		
		String path = "";
		
		while (treeItem != null && treeItem.getTreeNodeType() != TreeNodeType.SCHEMA) {
			path = "/" + treeItem.getValue() + path;
			treeItem = (SETreeItem) treeItem.getParent();
		}
		
		return "." + path;
	}
	
	/**
	 * Returns null when neither the node nor any ancestor is a ROOT.
	 */
	public static SETreeItem getRootNode(SETreeItem treeItem){

		while (treeItem != null && treeItem.getTreeNodeType() != TreeNodeType.ROOT) {
			treeItem = (SETreeItem) treeItem.getParent();
		}
		
		return treeItem;
	}
	
	// works only for filenames
	public static String getExtension(String fileNameAlias){
		// The greedy group 1 takes everything up to the last dot, group 2 the extension, and an
		// optional trailing backquote is allowed, so "a.csv`" gives "csv". No match leaves the
		// extension "".
		String regexp = "(.*)\\.([a-zA-Z0-9-_]*)`?$";
		
		Pattern pattern = Pattern.compile(regexp);
		Matcher matcher = pattern.matcher(fileNameAlias);
		String match = "";
		String extension = "";
		
		if (matcher.matches()) {
			extension = matcher.group(2);
			match = matcher.group(1);
		}
		
		// verify if extension is '.drill' and the file has '.view' extension too
		if(extension.toUpperCase().equals("DRILL")){
			pattern = Pattern.compile(".*\\.view");
			matcher = pattern.matcher(match);
			if (matcher.matches()) 
				extension = "view.drill";
		}
		return extension;
	}
	
	public static enum DrillTreeComparator implements Comparator<SETreeItem> {
		// View >> Folder >> File
		FILE_TYPE_SORT {
			// VIEW before everything, then DIRECTORY; any other pair compares equal, so a stable
			// sort keeps their earlier order.
			public int compare(SETreeItem o1, SETreeItem o2) {
				if(o1.getTreeNodeType() == TreeNodeType.VIEW && o2.getTreeNodeType() != TreeNodeType.VIEW)
					return -1;
				if(o1.getTreeNodeType() != TreeNodeType.VIEW && o2.getTreeNodeType() == TreeNodeType.VIEW)
					return 1;
				if(o1.getTreeNodeType() == TreeNodeType.DIRECTORY && o2.getTreeNodeType() != TreeNodeType.DIRECTORY)
					return -1;
				if(o1.getTreeNodeType() != TreeNodeType.DIRECTORY && o2.getTreeNodeType() == TreeNodeType.DIRECTORY)
					return 1;
				return 0;				
			}
		}, 
		
		// Case insensitive sort
		NAME_SORT {
			@Override
		    public int compare(SETreeItem o1, SETreeItem o2) {
				return o1.getValue().toLowerCase().compareTo(o2.getValue().toLowerCase());
			}
		};

		/**
		 * Tries each option in the given order and returns the first non-zero result; with no
		 * options every pair compares equal.
		 */
		public static Comparator<SETreeItem> getComparator(final DrillTreeComparator... multipleOptions) {
			return new Comparator<SETreeItem>() {
				@Override
				public int compare(SETreeItem o1, SETreeItem o2) {
					for (DrillTreeComparator option : multipleOptions) {
						int result = option.compare(o1, o2);
						if (result != 0) {
							return result;
						}
					}
					return 0;
				}
			};
		}
	}
	
}
