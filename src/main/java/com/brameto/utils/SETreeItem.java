/*
 * A JavaFX tree node whose shown value is a name and which also carries the data source that lists
 * its children, its TreeNodeType, a connection ID and an icon choice. The constructor stores these
 * and then calls setGraphic(), which turns the icon choice into a 16x16 image read from the
 * classpath. TreeViewUtils reads the node type to walk up to schema or root ancestors and to order
 * children, and asks the data source for children when a node is first expanded.
 */
package com.brameto.utils;

import com.brameto.datasource.SEDataSource;
import com.brameto.drill.DRDataSource;

import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Tree item that carries its data source, node type, connection and icon.
 */
public class SETreeItem extends TreeItem<String> {

	/**
	 * TreeViewUtils.createSubTree calls getChildren on this to fill the node, so it must be set
	 * before that call.
	 */
	private SEDataSource dataSource;
	/**
	 * Decides where path and schema lookups stop, and where the node falls in FILE_TYPE_SORT
	 * ordering.
	 */
	private TreeNodeType treeNodeType;
	private String connectionID;
	/**
	 * Set only by the constructor and read only by setGraphic(), so it cannot be changed after
	 * construction.
	 */
	private SETreeItemIcon icon;
	
	public SETreeItem(String v, DRDataSource dataSource, TreeNodeType treeNodeType, String connectionID, SETreeItemIcon icon) {
		super();
		setValue(v);
		this.dataSource = dataSource;
		this.treeNodeType = treeNodeType;
		this.connectionID = connectionID;
		this.icon = icon;
		// Must come after the fields are assigned, since setGraphic() reads icon.
		setGraphic();
	}

	/**
	 * Each case calls the inherited setGraphic(Node) with an image loaded at 16x16, keeping its
	 * aspect ratio and without smoothing. A null icon, or UNKNOWN through the default branch,
	 * leaves the graphic unset.
	 */
	public void setGraphic(){
		if (icon != null) {
			switch (icon) {
			case DATABASE:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/database.png"),16,16,true,false)));
				break;
			case FOLDER:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/folder.ico"),16,16,true,false)));
				break;
			case FILE:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/file.ico"),16,16,true,false)));
				break;
			case TABLE:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/table.ico"),16,16,true,false)));
				break;
			case CFTABLE:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/cftable.ico"),16,16,true,false)));
				break;
			case CFTABLE2:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/cftable2.png"),16,16,true,false)));
				break;
			case VIEW:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/view.ico"),16,16,true,false)));
				break;
			case TSV:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/tsv.png"),16,16,true,false)));
				break;
			case CSV:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/csv.png"),16,16,true,false)));
				break;
			case PARQUET:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/parquet.png"),16,16,true,false)));
				break;
			case JSON:
				this.setGraphic(new ImageView(new Image(
						this.getClass().getClassLoader().getResourceAsStream("images/json.png"),16,16,true,false)));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Accepts any SEDataSource, while the constructor only accepts a DRDataSource.
	 */
	public void setDataSource(SEDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setTreeNodeType(TreeNodeType treeNodeType) {
		this.treeNodeType = treeNodeType;
	}

	public void setConnectionID(String connectionID) {
		this.connectionID = connectionID;
	}

	public SEDataSource getDataSource() {
		return dataSource;
	}
	
	public TreeNodeType getTreeNodeType() {
		return treeNodeType;
	}
	
	public String getConnectionID() {
		return connectionID;
	}
	
	// icons for drill tree
	public enum SETreeItemIcon {
		/**
		 * UNKNOWN has no case in setGraphic(), so such nodes show no image.
		 */
		DATABASE, FOLDER, FILE, TABLE, CFTABLE, CFTABLE2, VIEW, TSV, CSV, PARQUET, JSON, UNKNOWN;
	};
}
