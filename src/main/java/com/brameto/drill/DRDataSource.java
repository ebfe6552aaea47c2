/*
 * Drill data source base that adds building a node's SELECT from parsed column metadata.
 */
package com.brameto.drill;

import com.brameto.datasource.SEDataSource;
import com.brameto.utils.SETreeItem;

public abstract class DRDataSource extends SEDataSource
{
		public abstract String generateQuery(SETreeItem treeItem, DRColumns metadataResultSetData);
}
