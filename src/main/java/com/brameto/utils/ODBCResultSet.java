package com.brameto.utils;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;

/**
 * Carries two tables, each as JavaFX columns plus rows of strings: one for metadata and one for
 * the query result. It also carries an int return value.
 */
public class ODBCResultSet {


	/* metadata metadata */
	private ArrayList<TableColumn> metadataMetadata;

	/* metadata data */
	private ObservableList<ObservableList<String>> metadataData;

	/* result set metadata */
	private ArrayList<TableColumn> resultMetadata;

	/* result set data */
	private ObservableList<ObservableList<String>> resultData;

	/* return value */
	private int returnValue;

	/**
	 * @return the metadataMetadata
	 */
	public ArrayList<TableColumn> getMetadataMetadata() {
		return metadataMetadata;
	}

	/**
	 * @param metadataMetadata the metadataMetadata to set
	 */
	public void setMetadataMetadata(ArrayList<TableColumn> metadataMetadata) {
		// The list is stored by reference, so later changes made by the caller show through this
		// object. The other list setters behave the same way.
		this.metadataMetadata = metadataMetadata;
	}

	/**
	 * @return the metadataData
	 */
	public ObservableList<ObservableList<String>> getMetadataData() {
		return metadataData;
	}

	/**
	 * @param metadataData the metadataData to set
	 */
	public void setMetadataData(ObservableList<ObservableList<String>> metadataData) {
		this.metadataData = metadataData;
	}

	/**
	 * @return the resultMetadata
	 */
	public ArrayList<TableColumn> getResultMetadata() {
		return resultMetadata;
	}

	/**
	 * @param resultMetadata the resultMetadata to set
	 */
	public void setResultMetadata(ArrayList<TableColumn> resultMetadata) {
		this.resultMetadata = resultMetadata;
	}

	/**
	 * @return the resultData
	 */
	public ObservableList<ObservableList<String>> getResultData() {
		return resultData;
	}

	/**
	 * @param resultData the resultData to set
	 */
	public void setResultData(ObservableList<ObservableList<String>> resultData) {
		this.resultData = resultData;
	}

	/**
	 * @return the returnValue
	 */
	public int getReturnValue() {
		return returnValue;
	}

	/**
	 * @param returnValue the returnValue to set
	 */
	public void setReturnValue(int returnValue) {
		this.returnValue = returnValue;
	}	

}
