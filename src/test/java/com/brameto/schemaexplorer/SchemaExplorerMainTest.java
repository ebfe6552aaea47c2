/*
 * Tests the main window: start and version, the connection dialog and its advanced tab, the login
 * window, how the tree is built and refreshed, disconnect, and the error window. Each test starts
 * a fresh main window and closes every window afterwards. Actions that open a modal window use
 * click and then wait with window, while the rest use press to wait for the action itself. Tree
 * contents are read by expanding an item and listing its children's values.
 */
package com.brameto.schemaexplorer;

import static com.brameto.FxSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brameto.utils.Constants;
import com.brameto.utils.SETreeItem;
import com.brameto.utils.TreeNodeType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchemaExplorerMainTest {

	private Stage main;

	@BeforeEach
	void start() throws Exception {
		main = startMain();
	}

	@AfterEach
	void close() throws Exception {
		closeWindows();
	}

	/**
	 * Expanding first is what fills the children; a collapsed item can hold just a placeholder
	 * node, as refreshRebuildsTheChosenNode shows.
	 */
	private static List<String> names(TreeItem<String> item) throws Exception {
		return fx(() -> {
			item.setExpanded(true);
			return item.getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList());
		});
	}

	@Test
	void startShowsTheVersion() throws Exception {
		// The expected version is the first line of Version.txt on the classpath.
		String version = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream("Version.txt"))).readLine();
		assertTrue(fx(main::isShowing));
		assertEquals(version, fx(() -> ((Label) main.getScene().lookup("#versionNumber")).getText()));

		// Disconnecting with no connection leaves the window open and the tree empty.
		press(main, "#disconnectButton");
		assertTrue(fx(main::isShowing));
		assertTrue(fx(() -> tree(main).getRoot().getChildren().isEmpty()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void connectionDialog() throws Exception {
		click(main, "#connectButton");
		Stage dialog = window("#dsnList");
		ListView<String> dsns = node(dialog, "#dsnList");
		// The DSNs are listed in the order of stubs/odbc.ini.
		assertEquals(List.of("Drill", "DrillAuth"), fx(() -> List.copyOf(dsns.getItems())));

		click(dialog, "#connectButton");
		assertEquals("Please select a DSN.", closeError());

		TabPane tabs = node(dialog, "#tabPane");
		fx(() -> {
			dsns.getSelectionModel().select("Drill");
			// Tab 1 is the advanced tab, whose text area is filled from the selected DSN as
			// DSN=name.
			tabs.getSelectionModel().select(1);
			return null;
		});
		assertEquals("DSN=Drill", text(dialog, "#advancedTextArea"));
		fx(() -> {
			((TextArea) dialog.getScene().lookup("#advancedTextArea")).setText("");
			return null;
		});
		click(dialog, "#connectButton");
		assertEquals("Please enter a connection string.", closeError());

		fx(() -> {
			((TextArea) dialog.getScene().lookup("#advancedTextArea")).setText("DSN=Drill");
			return null;
		});
		// A valid advanced string connects, closes the dialog and adds the DRILL node.
		click(dialog, "#connectButton");
		assertEquals("DRILL", awaitRoot(main).getValue());
		assertFalse(fx(dialog::isShowing));

		click(main, "#connectButton");
		Stage again = window("#dsnList");
		press(again, "#closeButton");
		assertFalse(fx(again::isShowing));
	}

	@Test
	void authentication() throws Exception {
		click(main, "#connectButton");
		Stage dialog = window("#dsnList");
		fx(() -> {
			((ListView<String>) dialog.getScene().lookup("#dsnList")).getSelectionModel().select("DrillAuth");
			return null;
		});
		click(dialog, "#connectButton");
		Stage login = window("#passwordField");
		// The login window is filled in with the DSN's UID.
		assertEquals("admin", text(login, "#usernameField"));
		// Cancel returns to the DSN dialog without connecting.
		press(login, "#cancelButton");
		assertTrue(fx(dialog::isShowing));
		assertFalse(fx(login::isShowing));

		click(dialog, "#connectButton");
		login = window("#passwordField");
		// OK with the empty password is refused, and the tree stays empty.
		click(login, "#okButton");
		String refused = closeError();
		assertTrue(refused.startsWith("Connection failed.\n"), refused);
		assertTrue(refused.contains("Authentication failed for user 'admin'"), refused);
		assertNull(root(main));

		click(main, "#connectButton");
		Stage advanced = window("#dsnList");
		fx(() -> {
			((TabPane) advanced.getScene().lookup("#tabPane")).getSelectionModel().select(1);
			((TextArea) advanced.getScene().lookup("#advancedTextArea")).setText("DSN=Nowhere");
			return null;
		});
		// An unknown DSN fails with the driver's own message after the common prefix.
		click(advanced, "#connectButton");
		String unknown = closeError();
		assertTrue(unknown.startsWith("Connection failed.\n"), unknown);
		assertTrue(unknown.contains("Data source name not found"), unknown);

		connect(main, "DrillAuth", "drill");
		assertEquals("DRILL", root(main).getValue());
	}

	@Test
	void treeListsSchemasAndTheirChildren() throws Exception {
		connect(main, "Drill", null);
		SETreeItem root = root(main);
		assertEquals(List.of("dfs.tmp", "hbase", "INFORMATION_SCHEMA"), names(root));

		SETreeItem dfs = child(root, "dfs.tmp");
		// The directory is listed before the files, which follow in name order.
		assertEquals(List.of("sales", "customers.csv", "events.json", "notes.txt", "products.tsv"), names(dfs));
		// The node type follows the extension: .tsv counts as CSV and .txt as a plain FILE.
		assertEquals(TreeNodeType.CSV, child(dfs, "products.tsv").getTreeNodeType());
		assertEquals(TreeNodeType.JSON, child(dfs, "events.json").getTreeNodeType());
		assertEquals(TreeNodeType.FILE, child(dfs, "notes.txt").getTreeNodeType());
		assertEquals(List.of("2026-q1.csv"), names(child(dfs, "sales")));

		SETreeItem hbase = child(root, "hbase");
		assertEquals(List.of("customers", "orders"), names(hbase));
		assertEquals(List.of("account", "info"), names(child(hbase, "customers")));
		assertEquals(List.of("COLUMNS", "SCHEMATA", "TABLES"), names(child(root, "INFORMATION_SCHEMA")));
	}

	@Test
	void refreshRebuildsTheChosenNode() throws Exception {
		connect(main, "Drill", null);
		// Refresh is fired once with nothing selected before the nodes are looked up.
		refresh(null);
		SETreeItem dfs = path(main, "dfs.tmp");
		SETreeItem hbase = path(main, "hbase");
		SETreeItem csv = child(dfs, "customers.csv");

		// Refreshing a leaf replaces it in its parent: dfs.tmp keeps its 5 children, but
		// customers.csv is a new item.
		refresh(csv);
		assertEquals(5, names(dfs).size());
		assertNotSame(csv, child(dfs, "customers.csv"));

		SETreeItem selected = child(dfs, "customers.csv");
		select(main, selected);
		// A right-click press around a refresh of the selected item must not stop a later
		// selection from loading its query.
		mousePress(MouseButton.SECONDARY);
		refresh(selected);
		mousePress(MouseButton.PRIMARY);
		select(main, child(dfs, "products.tsv"));
		assertEquals("SELECT columns[0] as column_0, columns[1] as column_1, columns[2] as column_2 FROM `dfs.tmp`.`./products.tsv`",
				text(main, "#sqlTextArea"));

		refresh(dfs);
		assertEquals(List.of("sales", "customers.csv", "events.json", "notes.txt", "products.tsv"), names(dfs));

		assertEquals(2, names(hbase).size());
		fx(() -> {
			// A collapsed node refreshed keeps only the placeholder node until expanded again,
			// after which its real children load.
			hbase.setExpanded(false);
			return null;
		});
		refresh(hbase);
		assertEquals(List.of(Constants.DummyNodeGuid), fx(() -> List.of(hbase.getChildren().get(0).getValue())));
		assertEquals(1, (int) fx(() -> hbase.getChildren().size()));
		// path with no names returns the DRILL node itself.
		assertEquals(List.of("customers", "orders"), names(child(path(main), "hbase")));

		SETreeItem root = root(main);
		// Refreshing the top node replaces the DRILL item and reloads its schemas.
		refresh(root);
		assertNotSame(root, root(main));
		assertEquals(List.of("dfs.tmp", "hbase", "INFORMATION_SCHEMA"), names(root(main)));
	}

	private void refresh(SETreeItem item) throws Exception {
		fx(() -> {
			if (item != null) {
				tree(main).getSelectionModel().select(item);
			}
			tree(main).getContextMenu().getItems().get(0).fire();
			return null;
		});
	}

	/** A press of the button on the tree that changes no selection. */
	private void mousePress(MouseButton button) throws Exception {
		fx(() -> {
			// The button-down flag matching the button is set and stillSincePress is true, so the
			// press changes no selection.
			Event.fireEvent(tree(main), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, button, 1, false, false, false, false,
					button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null));
			return null;
		});
	}

	@Test
	void disconnectRemovesTheTree() throws Exception {
		connect(main, "Drill", null);
		SETreeItem csv = path(main, "dfs.tmp", "customers.csv");
		fx(() -> {
			tree(main).getSelectionModel().select(csv);
			return null;
		});
		AnchorPane workspace = node(main, "#workspacePane");
		// Selecting a file loads exactly one pane into the workspace.
		assertEquals(1, fx(() -> workspace.getChildren().size()));

		press(main, "#disconnectButton");
		assertNull(root(main));
		assertTrue(fx(() -> workspace.getChildren().isEmpty()));

		connect(main, "Drill", null);
		fx(() -> {
			// Disconnect must also work with no item selected.
			tree(main).getSelectionModel().clearSelection();
			return null;
		});
		press(main, "#disconnectButton");
		assertNull(root(main));
	}

	@Test
	void errorWindowCopiesAndCloses() throws Exception {
		click(main, "#connectButton");
		Stage dialog = window("#dsnList");
		click(dialog, "#connectButton");
		Stage error = window("#errorMessage");
		// Copy puts the error text on the system clipboard.
		press(error, "#copyButton");
		assertEquals("Please select a DSN.", fx(() -> Clipboard.getSystemClipboard().getString()));
		press(error, "#okButton");
		assertFalse(fx(error::isShowing));
	}
}
