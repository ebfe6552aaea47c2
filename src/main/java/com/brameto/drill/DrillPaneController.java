package com.brameto.drill;

import com.brameto.connection.SEConnection;
import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.schemaexplorer.WorkspacePaneController;
import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;
import com.brameto.utils.TreeNodeType;
import com.brameto.utils.Utils;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Controller for the Drill workspace pane. The browse tab shows the selected item's metadata and a
 * sample, and the SQL tab runs the user's text. Every query path calls closeStatement on the
 * DRConnection, on success and on failure.
 */
public class DrillPaneController implements WorkspacePaneController {

    @FXML private TextArea sqlTextArea;
    @FXML private TableView metadataTableView;
    @FXML private TableView browsePreviewTableView;
    @FXML private TableView sqlPreviewTableView;
    @FXML private Label browseNumRowsLabel;
    @FXML private Label sqlNumRowsLabel;
    @FXML private Button sampleButton;
    @FXML private Button previewButton;
    @FXML private TextField sampleSizeTextField;
    @FXML private TabPane drillTabPane;
    @FXML private Tab browseTab;
    @FXML private Tab sqlTab;
    
    private SEConnection connection;
    private SETreeItem lastSelectedItem;
    private String lastGeneratedQuery;
    
    /**
     * Opens the Create View/Table wizard
     */
    @FXML
    public void createAs(){
        // The wizard opens only when the SQL text area has text. showAndWait blocks until the
        // dialog is closed.
        if(!getQueryText().isEmpty()){
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("CreateViewPane.fxml"));

                Parent page  = loader.load();
                CreateViewPaneController cvpc = loader.getController();
                cvpc.setConnection((DRConnection)this.connection);
                cvpc.setDrillPaneController(this);
                // Writable schemas are loaded before the stage is shown, so the dialog opens with
                // them filled in.
                cvpc.getWritableSchemas();
                
                
                Scene scene = new Scene(page, 500, 250); 
                Stage stage = new Stage();
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Drill Explorer");
                stage.setScene(scene);
                stage.setResizable(true);
                stage.showAndWait();
            } catch(Exception e) {
                System.out.print("Exception: ");
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /*
     * Samples the file/table/resultset using the query and sample size, and renders the results in the metadata and preview table views
     */
    @FXML
    public void sample() {
        // With a blank or zero sample size, the generated query runs unwrapped and returns every
        // row.
        String query = lastGeneratedQuery;
        
        // Text that is not a sample size runs nothing; the field's own check shows the message.
        if(!sampleSizeTextField.getText().isEmpty() && !sampleSizeTextField.getText().matches("0*\\d{1,5}")){
            return;
        }

        //if the sample size is not blank or zero, use it in the query
        if(!sampleSizeTextField.getText().isEmpty() && Integer.parseInt(sampleSizeTextField.getText())!= 0){
            // Wrapping as a subquery lets LIMIT apply to any generated query, e.g. size 100 gives
            // SELECT * FROM (SELECT * FROM `s`.`t`) LIMIT 100.
            query = String.format("SELECT * FROM (%s) LIMIT %s", lastGeneratedQuery, sampleSizeTextField.getText());
        }
        
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/brameto/schemaexplorer/ProgressBarPane.fxml"));
            Parent page = loader.load();
            
            Scene scene = new Scene(page, 300, 155); 
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Drill Explorer");
            stage.setScene(scene);
            stage.setResizable(true);
            stage.initOwner(sampleButton.getScene().getWindow());
            
            // The progress controller is passed to executeQuery so it can report on this query.
            ProgressBarPaneController progress = loader.getController();
            
            ODBCResultSet results = connection.executeQuery(query, progress);
            // The metadata table is rebuilt from the sample result's columns, showing name, type
            // and nullability. This replaces the metadata shown when the item was loaded.
            renderMetadataTableFromResultSetMetadata(results);
            renderPreviewTable(results, this.browsePreviewTableView);
            
            if(results != null){
                // The row count is updated only for a non-null result; otherwise the label keeps
                // its previous count.
                setBrowseNumRows(Integer.toString(results.getResultData().size()));
            }
            
            ((DRConnection)connection).closeStatement();
        } catch(Exception e) {
            ((DRConnection)connection).closeStatement();
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * executes the user query in the query text area
     */
    @FXML
    public void preview() {
        // The text runs as typed, with no LIMIT added by the sample size.
        String query = sqlTextArea.getText();
        
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/brameto/schemaexplorer/ProgressBarPane.fxml"));
            Parent page = loader.load();
            
            Scene scene = new Scene(page, 300, 155); 
            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("Drill Explorer");
            stage.setScene(scene);
            stage.setResizable(true);
            stage.initOwner(sampleButton.getScene().getWindow());
            
            ProgressBarPaneController progress = loader.getController();
            
            ODBCResultSet results = connection.executeQuery(query, progress);
            // Only the SQL preview table changes; the metadata table is left as it was.
            renderPreviewTable(results, this.sqlPreviewTableView);
            
            if(results != null){
                setSQLNumRows(Integer.toString(results.getResultData().size()));
            }
            
            ((DRConnection)connection).closeStatement();
        } catch(Exception e) {
            ((DRConnection)connection).closeStatement();
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    public void loadData(SEConnection connection, SETreeItem treeItem, ProgressBarPaneController progress) {
        // The default of 100 is set before loading, so the first preview below uses LIMIT 100.
        this.sampleSizeTextField.setText("100");
        // The field is validated when it loses focus. Only digit strings from 0 to 10000 pass, and
        // 0 means no limit in sample().
        this.sampleSizeTextField.focusedProperty().addListener(new ChangeListener() {
            // When user leaves sample size field, check its input
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                // The focused value turns false when the user leaves the field.
                if (!(Boolean)observable.getValue()) {
                    // At most five digits after any leading zeros, so the number fits an int.
                    if (sampleSizeTextField.getText().matches("0*\\d{1,5}")) {
                        int input = Integer.parseInt(sampleSizeTextField.getText());
                        if (input >= 0 && input <= 10000) {
                            return;
                        }
                    }
                    // show error message if input is invalid
                    Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), "Sample size must be within 0 and 10000. 0 signifies no limit.");
                    //keeps the focus on this, until the user enters a valid sample size
                    sampleSizeTextField.requestFocus();
                }
            }
        });
        try {
            this.connection = connection;
            this.lastSelectedItem = treeItem;
            // The tree item's data source decides the metadata query, the generated SELECT and the
            // preview.
            DRDataSource dsObject = (DRDataSource)treeItem.getDataSource();
            ODBCResultSet metadataResultSet = dsObject.getMetadata(connection, treeItem, progress);
            // When metadata is null, the SQL text area and lastGeneratedQuery keep the values from
            // the previous item.
            if(metadataResultSet != null){
                // The metadata must be rendered first, because the parsed columns it returns are
                // passed to generateQuery.
                DRColumns parsedColumns = renderMetadataTableFromResultSet(metadataResultSet, treeItem);
                //SQL query
                String query = dsObject.generateQuery(treeItem, parsedColumns);
                // The query is kept unwrapped so sample() can apply a new LIMIT to it.
                this.lastGeneratedQuery = query;
                this.sqlTextArea.setText(query);
                // The first preview is always wrapped with the field's value, which is 100 at this
                // point.
                if(!query.isEmpty()){
                    //preview
                    ODBCResultSet previewResultSet = dsObject.getPreviewData(connection, String.format("SELECT * FROM (%s) LIMIT %s",
                                                                             query, sampleSizeTextField.getText()), progress);
                    renderPreviewTable(previewResultSet, this.browsePreviewTableView);

                    if(previewResultSet != null){
                        setBrowseNumRows(Integer.toString(previewResultSet.getResultData().size()));
                    }
                }
            }
            
            ((DRConnection)connection).closeStatement();
        } catch(Exception e) {
            ((DRConnection)connection).closeStatement();
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Gets the Resultset metadata
     * @param columnData the table columns of the result set
     * @return Returns a List<TableColumn> with the column metadata
     */
    private List<TableColumn> getResultSetMetadata(ArrayList<TableColumn> columnData){
        
        // Inserts a Row column at position 0 of the caller's list, so the list is changed in
        // place. A null list gives no columns.
        if(columnData != null){
            try{
                //row number column
                final TableColumn numberColumn = new TableColumn("Row");
                // The minimum width is pinned to the starting width so columns cannot be shrunk
                // below it.
                numberColumn.setMinWidth(numberColumn.widthProperty().doubleValue());
                numberColumn.setSortable(false);                
                
                numberColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList,String>,ObservableValue<String>>(){
                    /**
                     * Valuefactory for the number column
                     * @param p The params containing the list associated with each cell.
                     */
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList,String> p){
                        int row = numberColumn.getTableView().getItems().indexOf(p.getValue()) + 1;
                        return new SimpleStringProperty(row + "");
                    }
                    
                });
                columnData.add(0,numberColumn);

                
                // The loop starts at 0, so the Row column also reads element 0. That element is
                // the row number inserted by getResultSetData, and column i reads element i of
                // each row.
                for(int i = 0; i < columnData.size(); i++){
                    //added the index to a final int to use in innerclass
                    final int index = i;
                    TableColumn column = columnData.get(i);
                    column.setMinWidth(column.widthProperty().doubleValue());
                    column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList,String>,ObservableValue<String>>() {
                    /**
                     * Valuefactory for creating TableView columns
                     * @param p The params containing the list associated with each cell.
                     */
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList,String> p) {
                        return new SimpleStringProperty((p.getValue().get(index)).toString());
                    }
                    });
                    // An unbounded maximum width lets columns be widened freely.
                    column.setMaxWidth(Double.MAX_VALUE);
                }
                
                return columnData;
            }catch(Exception e){
                Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 1));
                System.out.print("Exception: ");
                System.out.println(e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
        else{ //no Data
            return new ArrayList<TableColumn>();
        }
    }
    
    /**
     * Gets the columns for the metadata table (row number, column name, data type and nullability)
     * @param columnData not used
     * @return Returns a List<TableColumn> with the column metadata
     */
    private List<TableColumn> getMetadataResultSetMetadata(ArrayList<TableColumn> columnData){
        
        //list of columns
        List<TableColumn> columns = new ArrayList<TableColumn>();
        
        
        
        // Fixed columns for the metadata table: Row, then name, type and nullability.
        ArrayList<String> metadata = new ArrayList<String>(3);
        
        //row number column
        final TableColumn numberColumn = new TableColumn("Row");
        numberColumn.setMinWidth(numberColumn.widthProperty().doubleValue());
        numberColumn.setSortable(false);                

        numberColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList,String>,ObservableValue<String>>(){
            /**
            * Valuefactory for the number column
            * @param p The params containing the list associated with each cell.
            */
        public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList,String> p){
            // Numbers are 1-based. indexOf matches rows by equality, so rows with equal contents
            // show the same number.
            int row = numberColumn.getTableView().getItems().indexOf(p.getValue()) + 1;
            return new SimpleStringProperty(row + "");
            }
            
        });
        columns.add(numberColumn);
        
        metadata.add("COLUMN_NAME");
        metadata.add("DATA_TYPE");
        metadata.add("IS_NULLABLE");
        for(int i = 0; i < metadata.size(); i++){
            //added the index to a final int to use in innerclass
            final int index = i + 1;
            TableColumn column = new TableColumn(metadata.get(i));
            column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList,String>,ObservableValue<String>>() {
                /**
                * Valuefactory for creating TableView columns
                * @param p The params containing the list associated with each cell.
                */
                public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList,String> p){
                    return new SimpleStringProperty((p.getValue().get(index)).toString());
                }
            });
            columns.add(column);
        }
        return columns;
    }
    
    
    /**
     * Gets the resultset data from the ObservableList<ObservableList<String>>
     * @param retrievedValues The Resultset that contains each row and column's value
     * @return Returns the ObservableLIst<ObservableLIst> tha contains the values of each cell
     */
    private ObservableList<ObservableList<String>> getResultSetData(ObservableList<ObservableList<String>> retrievedValues){
        // Rows are changed in place: a 1-based number string goes to element 0, e.g. ["a","b"]
        // becomes ["1","a","b"]. Each call adds another number, so call this once per result set.
        // A null list gives an empty list.
        if(retrievedValues != null){
            try{
                for(int i = 0; i < retrievedValues.size(); i++){   
                    //add the numbering at index 0, keeps it near the front of the table
                    retrievedValues.get(i).add(0,Integer.toString(i + 1));
                }
                return retrievedValues;
            }catch(Exception e){
                System.out.print("Exception: ");
                System.out.println(e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
        else{
            return FXCollections.observableArrayList();
        }
    }
    
    
    /**
     * Gets the resultset data from the ResultSetMetadata
     * @param retrievedValues The metadata of the result set's columns
     * @return Returns the ObservableLIst<ObservableLIst> with the name, type and nullability of each column
     */
    private ObservableList<ObservableList> getResultSetData(ResultSetMetaData retrievedValues){
        // One output row is built per result column. JDBC column indexes start at 1, hence i+1.
        ObservableList<ObservableList> data = FXCollections.observableArrayList();
        try{
            for(int i = 0; i < retrievedValues.getColumnCount(); i++){
                ObservableList<String> row = FXCollections.observableArrayList();
                
                String colName = retrievedValues.getColumnName(i+1);
                row.add(colName);
                
                String dataType = retrievedValues.getColumnTypeName(i+1);
                row.add(dataType);
                
                // Only columnNullable counts as YES; columnNoNulls and columnNullableUnknown both
                // show NO.
                boolean nullable = retrievedValues.isNullable(i+1) == ResultSetMetaData.columnNullable;
                row.add(nullable?"YES":"NO");
                
                data.add(row);
            }
            return data;
        }catch(Exception e){
            Utils.showErrorMessage(getClass().getResource("/com/brameto/schemaexplorer/ErrorPane.fxml"), Utils.getCauseMessage(e, 1));
            System.out.print("Exception: ");
            System.out.println(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    
    /**
     * renders the datatable based on the result of the query
     * @param resultSet The resultset from a drill query
     */
    public DRColumns renderMetadataTableFromResultSet(ODBCResultSet resultSet, SETreeItem treeItem){
        return this.renderMetadataTable(resultSet, treeItem, true);
    }
    
    /**
     * renders the datatable based on the result of the query
     * @param metadataResultSet The resultset from a drill query
     */
    public DRColumns renderMetadataTableFromResultSetMetadata(ODBCResultSet metadataResultSet){
        return this.renderMetadataTable(metadataResultSet, null, false);
    }    
    
    /**
     * Both table parts are cleared before the null check, so a null result leaves the table empty.
     * The returned columns are non-null only in the DFS file/CSV parse branch and the HBase column
     * family branch; every other path returns null.
     */
    private DRColumns renderMetadataTable(ODBCResultSet resultSet, SETreeItem treeItem, boolean fromResultSet){
        DRColumns retrievedColumns = null;
        //clear the data table
        this.metadataTableView.getColumns().clear();
        this.metadataTableView.getItems().clear();
        if(null == resultSet){
            return retrievedColumns;
        }
        if(fromResultSet){
            // DFS FILE and CSV nodes whose metadata has a single "columns" column are parsed into
            // the CSV layout. Other DFS results fall back to the plain metadata layout.
            if(treeItem != null && treeItem.getDataSource() instanceof DRDFS && (treeItem.getTreeNodeType() == TreeNodeType.FILE || treeItem.getTreeNodeType() == TreeNodeType.CSV)){
                //Check if the resultset metadata is for a file (i.e. only has a column "columns"). Parse the metadata so it is formatted the same as the parsed columns from the csv dr resultset
                if(resultSet.getResultMetadata().size() == 1 && resultSet.getResultMetadata().get(0).getText().equals("columns")){
                    DRDFS dsObject = (DRDFS)treeItem.getDataSource();
                    retrievedColumns = dsObject.parseCSVToMetadata(resultSet);

                    this.metadataTableView.getColumns().addAll(dsObject.getCSVResultSetMetadata());
                    this.metadataTableView.getItems().addAll(dsObject.getCSVResultSetData(retrievedColumns));
                    // isFileType separates FILE nodes from CSV nodes for the same parsed layout.
                    if(treeItem.getTreeNodeType() == TreeNodeType.FILE) {
                        retrievedColumns.isFileType = true;
                    } else {
                        retrievedColumns.isFileType = false;
                    }
                }
                else {//otherwise just the normal resuslttable metadata
                    this.metadataTableView.getColumns().addAll(getMetadataResultSetMetadata(resultSet.getMetadataMetadata()));
                    this.metadataTableView.getItems().addAll(getResultSetData(resultSet.getMetadataData()));                  
                }
            }
            else if(treeItem != null && treeItem.getDataSource() instanceof DRHBase && treeItem.getTreeNodeType() == TreeNodeType.COLUMNFAMILY){
                        DRHBase dsObject = (DRHBase)treeItem.getDataSource();
                        retrievedColumns = dsObject.parseJSONToColumnFamilyMetadata(resultSet);
                                
                        this.metadataTableView.getColumns().addAll(dsObject.getCFResultSetMetadata());
                        this.metadataTableView.getItems().addAll(dsObject.getCFResultSetData(retrievedColumns));
                        retrievedColumns.isFileType = false;
            }
            else {//otherwise just the normal resutlset metadata
                // This path changes the result set's column list and rows in place by adding row
                // numbering.
                this.metadataTableView.getColumns().addAll(getResultSetMetadata(resultSet.getResultMetadata()));
                this.metadataTableView.getItems().addAll(getResultSetData(resultSet.getResultData()));             
            }
        } else if(!fromResultSet){
            // Shows column metadata of a query result rather than rows describing a table.
            this.metadataTableView.getColumns().addAll(getMetadataResultSetMetadata(resultSet.getMetadataMetadata()));
            this.metadataTableView.getItems().addAll(getResultSetData(resultSet.getMetadataData()));            
        }

        return retrievedColumns;
    }
    
    
    /**
     * Clears and then refills the table; a null result leaves it empty. The result set's column
     * list and rows are changed in place, so render each result set only once.
     */
    public void renderPreviewTable(ODBCResultSet resultSet, TableView tableToUse){
        //clear the data table
        tableToUse.getColumns().clear();
        tableToUse.getItems().clear();
        if(resultSet != null){
                tableToUse.getColumns().addAll(getResultSetMetadata(resultSet.getResultMetadata()));
                tableToUse.getItems().addAll(getResultSetData(resultSet.getResultData()));
        }
    }
    
    public String getQueryText(){
        return this.sqlTextArea.getText();
    }
    
    
    public void setBrowseNumRows(String rows){
        this.browseNumRowsLabel.setText(rows);
    }
    
    public void setSQLNumRows(String rows){
        this.sqlNumRowsLabel.setText(rows);
    }
    
    public SEConnection getConnection(){
        return this.connection;
    }
}
