/*
 * Tests the Drill panes of the main window: browsing a tree node, sampling, running typed SQL and
 * saving it with Create As, each test starting the program and connecting to the Drill DSN without
 * a password. Nodes are selected through FxSupport, and the private helpers read the query area,
 * row count labels and tables back as text on the FX thread. View files written under
 * stubs/data/dfs.tmp are deleted after each test so no view carries over to the next one. The last
 * test calls DRHBase directly with a hand-built result set.
 */
package com.brameto.drill;

import static com.brameto.FxSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brameto.utils.ODBCResultSet;
import com.brameto.utils.SETreeItem;
import com.brameto.utils.TreeNodeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DrillPaneTest {

	/**
	 * A view file one test writes; it is listed in the tree as paris, without its .view.drill
	 * suffix.
	 */
	private static final Path VIEW = Path.of("stubs/data/dfs.tmp/paris.view.drill");
	/**
	 * The file Create As writes for the view names; deleting it lets the create, refuse and
	 * overwrite sequence start from no view.
	 */
	private static final Path SAVED = Path.of("stubs/data/dfs.tmp/names.view.drill");

	private Stage main;

	@BeforeEach
	void start() throws Exception {
		main = startMain();
		connect(main, "Drill", null);
	}

	@AfterEach
	void close() throws Exception {
		Files.deleteIfExists(VIEW);
		Files.deleteIfExists(SAVED);
		closeWindows();
	}

	private void set(String id, String text) throws Exception {
		fx(() -> {
			((TextInputControl) main.getScene().lookup(id)).setText(text);
			return null;
		});
	}

	/**
	 * Reads a Label by id from the main window, such as the row count labels.
	 */
	private String label(String id) throws Exception {
		return fx(() -> ((Label) main.getScene().lookup(id)).getText());
	}

	/** The table's column titles, then its rows as text. */
	@SuppressWarnings("unchecked")
	private List<List<String>> table(String id) throws Exception {
		// Row 0 holds the column titles, so a table with n rows gives n + 1 lists, and each row
		// starts with its Row number.
		return fx(() -> {
			TableView<List<Object>> table = (TableView<List<Object>>) main.getScene().lookup(id);
			List<List<String>> shown = new java.util.ArrayList<>();
			shown.add(table.getColumns().stream().map(TableColumn::getText).collect(Collectors.toList()));
			for (List<Object> row : table.getItems()) {
				// String.valueOf renders a null cell as "null" instead of failing.
				shown.add(row.stream().map(String::valueOf).collect(Collectors.toList()));
			}
			return shown;
		});
	}

	/**
	 * Checks the query generated for the node, the row count label and that the preview holds that
	 * many rows plus its title row; the node's name is each assertion's message.
	 */
	private void browse(SETreeItem item, String query, int rows) throws Exception {
		select(main, item);
		assertEquals(query, text(main, "#sqlTextArea"), item.getValue());
		assertEquals(String.valueOf(rows), label("#browseNumRowsLabel"), item.getValue());
		assertEquals(rows + 1, table("#browsePreviewTableView").size(), item.getValue());
	}

	@Test
	void browseShowsMetadataQueryAndPreview() throws Exception {
		// The view file must exist before dfs.tmp is expanded for it to be listed as a child.
		Files.writeString(VIEW, "SELECT columns[1] AS name FROM `dfs.tmp`.`./customers.csv` WHERE columns[2] = 'Paris'");
		SETreeItem dfs = path(main, "dfs.tmp");

		// Delimited files are queried by their first three columns[] positions, aliased column_0
		// to column_2.
		browse(child(dfs, "customers.csv"), "SELECT columns[0] as column_0, columns[1] as column_1, columns[2] as column_2"
				+ " FROM `dfs.tmp`.`./customers.csv`", 3);
		// On first browse a delimited file's metadata shows VARCHAR widths with a VALUE_WIDTH
		// column, e.g. VARCHAR(11) with 11, while the JSON file below gets IS_NULLABLE instead.
		assertEquals(List.of(List.of("Row", "COLUMN_NAME", "DATA_TYPE", "VALUE_WIDTH"), List.of("column_0", "VARCHAR(1)", "1"),
				List.of("column_1", "VARCHAR(11)", "11"), List.of("column_2", "VARCHAR(6)", "6")), table("#metadataTableView"));
		assertEquals(List.of("1", "1", "Alice Smith", "Berlin"), table("#browsePreviewTableView").get(1));

		browse(child(dfs, "products.tsv"), "SELECT columns[0] as column_0, columns[1] as column_1, columns[2] as column_2"
				+ " FROM `dfs.tmp`.`./products.tsv`", 3);
		browse(child(dfs, "events.json"), "SELECT * FROM `dfs.tmp`.`./events.json`", 3);
		assertEquals(List.of("Row", "COLUMN_NAME", "DATA_TYPE", "IS_NULLABLE"), table("#metadataTableView").get(0));
		assertEquals(List.of("Row", "id", "type", "user", "ok", "note"), table("#browsePreviewTableView").get(0));
		browse(child(dfs, "notes.txt"), "SELECT columns[0] as column_0, columns[1] as column_1, columns[2] as column_2"
				+ " FROM `dfs.tmp`.`./notes.txt`", 2);
		browse(child(dfs, "sales"), "SELECT * FROM `dfs.tmp`.`./sales`", 2);
		SETreeItem view = child(dfs, "paris");
		assertEquals(TreeNodeType.VIEW, view.getTreeNodeType());
		// A view is queried by its bare name, without the file suffix, and returns only the one
		// row matching its WHERE clause.
		browse(view, "SELECT * FROM `dfs.tmp`.`paris`", 1);
		assertEquals(List.of("1", "Bob Jones"), table("#browsePreviewTableView").get(1));

		browse(path(main, "INFORMATION_SCHEMA", "SCHEMATA"), "SELECT * FROM `INFORMATION_SCHEMA`.`SCHEMATA`", 3);
		browse(path(main, "hbase", "customers"), "SELECT * FROM `hbase`.`customers`", 3);
		// An HBase column family is browsed by casting the row key and each qualifier to VARCHAR,
		// each qualifier with its own width.
		browse(path(main, "hbase", "customers", "info"), "SELECT CAST(row_key as VARCHAR(255)) Row_Key,"
				+ " CAST(`info`['city'] AS VARCHAR(6)) `city`, CAST(`info`['name'] AS VARCHAR(10)) `name` FROM `hbase`.`customers`", 3);
		assertEquals(List.of("3", "c3", "Madrid", "Carla Ruiz"), table("#browsePreviewTableView").get(3));
	}

	@Test
	void sampleRerunsTheQueryWithTheSize() throws Exception {
		select(main, path(main, "dfs.tmp", "customers.csv"));
		set("#sampleSizeTextField", "2");
		// press waits for the sample to rerun, so the label is current when read.
		press(main, "#sampleButton");
		assertEquals("2", label("#browseNumRowsLabel"));
		List<List<String>> metadata = table("#metadataTableView");
		// After sampling, the metadata takes the IS_NULLABLE form with a plain VARCHAR type,
		// unlike the first browse.
		assertEquals(List.of("Row", "COLUMN_NAME", "DATA_TYPE", "IS_NULLABLE"), metadata.get(0));
		assertEquals(List.of("1", "column_0", "VARCHAR", "TRUE"), metadata.get(1));

		set("#sampleSizeTextField", "0");
		press(main, "#sampleButton");
		assertEquals("3", label("#browseNumRowsLabel"));

		// Focus goes into the field first so that moving it away triggers the range check.
		fx(() -> {
			main.getScene().lookup("#sampleSizeTextField").requestFocus();
			return null;
		});
		set("#sampleSizeTextField", "10001");
		// Moving focus to the button rejects 10001, one above the 10000 limit; later is used
		// because the check opens a modal error window.
		later(() -> {
			main.getScene().lookup("#sampleButton").requestFocus();
			return null;
		});
		assertEquals("Sample size must be within 0 and 10000. 0 signifies no limit.", closeError());
	}

	@Test
	void sqlTabRunsTheTypedQuery() throws Exception {
		select(main, path(main, "dfs.tmp", "customers.csv"));
		set("#sqlTextArea", "SELECT columns[1] AS name FROM `dfs.tmp`.`./customers.csv` WHERE columns[2] = 'Paris'");
		press(main, "#previewButton");
		assertEquals("1", label("#sqlNumRowsLabel"));
		assertEquals(List.of(List.of("Row", "name"), List.of("1", "Bob Jones")), table("#sqlPreviewTableView"));

		set("#sqlTextArea", "SELECT * FROM nowhere");
		// click, not press: the failing query opens a modal error window that press would wait
		// behind.
		click(main, "#previewButton");
		String message = closeError();
		assertTrue(message.contains("no such table: nowhere"), message);

		set("#sqlTextArea", "SELECT count(*) AS n FROM `hbase`.`orders`");
		press(main, "#previewButton");
		assertEquals(List.of(List.of("Row", "n"), List.of("1", "2")), table("#sqlPreviewTableView"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void createAsSavesTheQueryAsAView() throws Exception {
		select(main, path(main, "dfs.tmp", "customers.csv"));
		set("#sqlTextArea", "SELECT * FROM nowhere");
		// A failed preview comes before Create As to show that an earlier error does not block it.
		click(main, "#previewButton");
		closeError();
		set("#sqlTextArea", "SELECT columns[1] AS name FROM `dfs.tmp`.`./customers.csv`");
		click(main, "#createAsButton");
		Stage dialog = window("#schemaDropdown");
		assertEquals(List.of("dfs.tmp"), fx(() -> List.copyOf(((ComboBox<String>) dialog.getScene().lookup("#schemaDropdown")).getItems())));
		fx(() -> {
			((TextInputControl) dialog.getScene().lookup("#viewNameTextfield")).setText("names");
			return null;
		});
		TextFlow messages = node(dialog, "#messageBox");
		// The first save creates the view, the second is refused because it exists, and the third,
		// with overwrite checked, replaces it.
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				press(dialog, "#overwriteCheckbox");
			}
			press(dialog, "#saveButton");
		}
		List<Node> lines = fx(() -> List.copyOf(messages.getChildren()));
		// Each save writes its own lines, seven in all; successes are green, errors red, and the
		// overwrite runs CREATE OR REPLACE VIEW.
		assertEquals(7, lines.size());
		assertEquals("SUCCESS: View dfs.tmp.names created successfully.\n", ((Text) lines.get(1)).getText());
		assertEquals(Color.GREEN, ((Text) lines.get(1)).getFill());
		assertEquals("ERROR: Failed to create view dfs.tmp.names\n", ((Text) lines.get(3)).getText());
		assertEquals("A view with given name [names] already exists in schema [dfs.tmp]\n", ((Text) lines.get(4)).getText());
		assertEquals(Color.RED, ((Text) lines.get(4)).getFill());
		assertTrue(((Text) lines.get(5)).getText().startsWith("Executing query: CREATE OR REPLACE VIEW `dfs.tmp`.`names` AS"));
		assertEquals(Color.GREEN, ((Text) lines.get(6)).getFill());

		// Copy puts the text of every message line, joined in order, on the system clipboard.
		press(dialog, "#copyButton");
		assertEquals(lines.stream().map(n -> ((Text) n).getText()).collect(Collectors.joining()),
				fx(() -> Clipboard.getSystemClipboard().getString()));
		fx(() -> {
			dialog.close();
			return null;
		});

		SETreeItem dfs = path(main, "dfs.tmp");
		fx(() -> {
			tree(main).getSelectionModel().select(dfs);
			// The first context menu item, the refresh, rebuilds dfs.tmp so the saved view is
			// listed.
			tree(main).getContextMenu().getItems().get(0).fire();
			return null;
		});
		browse(child(dfs, "names"), "SELECT * FROM `dfs.tmp`.`names`", 3);
	}

	@Test
	void cancelledCreateAsShowsAnError() throws Exception {
		select(main, path(main, "dfs.tmp", "customers.csv"));
		set("#sqlTextArea", "WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n) SELECT count(*) FROM n");
		click(main, "#createAsButton");
		Stage dialog = window("#schemaDropdown");
		fx(() -> {
			((TextInputControl) dialog.getScene().lookup("#viewNameTextfield")).setText("names");
			return null;
		});
		click(dialog, "#saveButton");
		Stage progress = window("#progressBar");
		Thread.sleep(500);
		click(progress, "#cancelButton");
		// Cancelling the save must show an error and leave no view file behind.
		assertFalse(closeError().isEmpty());
		assertFalse(Files.exists(SAVED));
	}

	@Test
	void columnFamilyRowsThatAreEmptyOrNotJson() throws Exception {
		ODBCResultSet rs = new ODBCResultSet();
		// A result set with a single info column and no rows.
		rs.setResultMetadata(new ArrayList<>(List.of(new TableColumn<>("info"))));
		rs.setResultData(FXCollections.observableArrayList());
		DRColumns empty = new DRHBase().parseJSONToColumnFamilyMetadata(rs);
		assertEquals("info", empty.getName());
		assertTrue(empty.getColumns().isEmpty());

		// One row whose only cell is an empty string, which is not a JSON object.
		rs.getResultData().add(FXCollections.observableArrayList(""));
		// later is needed because the parse opens a modal error window; the parse then returns
		// null.
		CompletableFuture<DRColumns> unparsed = later(() -> new DRHBase().parseJSONToColumnFamilyMetadata(rs));
		assertTrue(closeError().contains("JSONObject"));
		assertNull(unparsed.get(30, TimeUnit.SECONDS));
	}
}
