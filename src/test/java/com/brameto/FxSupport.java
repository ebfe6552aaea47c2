package com.brameto;

import com.brameto.schemaexplorer.ProgressBarPaneController;
import com.brameto.schemaexplorer.SchemaExplorerMain;
import com.brameto.utils.SETreeItem;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs the program's windows on the JavaFX thread for the tests and answers them as a user would:
 * actions that open a modal window are fired later, and the test waits for the window to show.
 */
public class FxSupport {

	private static boolean started;

	public static synchronized void startFx() {
		if (!started) {
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	/** Runs the call on the FX thread and waits for its result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		if (Platform.isFxApplicationThread()) {
			return call.call();
		}
		return later(call).get(60, TimeUnit.SECONDS);
	}

	/** Runs the action on the FX thread without waiting, for actions that open a modal window. */
	public static <T> CompletableFuture<T> later(Callable<T> action) {
		startFx();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	public static void click(Stage stage, String id) throws Exception {
		later(() -> {
			((ButtonBase) stage.getScene().lookup(id)).fire();
			return null;
		});
	}

	/** Presses a button and waits until its action is done. */
	public static void press(Stage stage, String id) throws Exception {
		fx(() -> {
			((ButtonBase) stage.getScene().lookup(id)).fire();
			return null;
		});
	}

	/** Waits for a showing window whose scene holds a node with the given id. */
	public static Stage window(String id) throws Exception {
		for (int i = 0; i < 300; i++) {
			Stage stage = fx(() -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && window.getScene() != null && window.getScene().lookup(id) != null) {
						return (Stage) window;
					}
				}
				return null;
			});
			if (stage != null) {
				return stage;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + id);
	}

	public static boolean showing(String id) throws Exception {
		return fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().lookup(id) != null));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(Stage stage, String id) throws Exception {
		return fx(() -> (T) stage.getScene().lookup(id));
	}

	public static String text(Stage stage, String id) throws Exception {
		return fx(() -> ((TextInputControl) stage.getScene().lookup(id)).getText());
	}

	/** Waits for the error window, reads its message and closes it with OK. */
	public static String closeError() throws Exception {
		Stage error = window("#errorMessage");
		String message = text(error, "#errorMessage");
		press(error, "#okButton");
		return message;
	}

	/** A progress window's controller, loaded and staged as the program does it. */
	public static ProgressBarPaneController progress() throws Exception {
		return fx(() -> {
			FXMLLoader loader = new FXMLLoader(FxSupport.class.getResource("/com/brameto/schemaexplorer/ProgressBarPane.fxml"));
			Stage stage = new Stage();
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setScene(new Scene((Parent) loader.load(), 300, 155));
			return (ProgressBarPaneController) loader.getController();
		});
	}

	public static void closeWindows() throws Exception {
		fx(() -> {
			for (Window window : List.copyOf(Window.getWindows())) {
				((Stage) window).close();
			}
			return null;
		});
	}

	/** Starts the program's main window through its own start. */
	public static Stage startMain() throws Exception {
		return fx(() -> {
			Stage stage = new Stage();
			new SchemaExplorerMain().start(stage);
			return stage;
		});
	}

	/** Connects the main window to a DSN of stubs/odbc.ini through the connection dialog. */
	@SuppressWarnings("unchecked")
	public static void connect(Stage main, String dsn, String password) throws Exception {
		click(main, "#connectButton");
		Stage dialog = window("#dsnList");
		fx(() -> {
			((ListView<String>) dialog.getScene().lookup("#dsnList")).getSelectionModel().select(dsn);
			return null;
		});
		click(dialog, "#connectButton");
		if (password != null) {
			Stage login = window("#passwordField");
			fx(() -> {
				((TextInputControl) login.getScene().lookup("#passwordField")).setText(password);
				return null;
			});
			click(login, "#okButton");
		}
		awaitRoot(main);
	}

	/** Waits for the tree's DRILL node after a connect. */
	public static SETreeItem awaitRoot(Stage main) throws Exception {
		for (int i = 0; i < 300 && root(main) == null; i++) {
			Thread.sleep(100);
		}
		return root(main);
	}

	@SuppressWarnings("unchecked")
	public static TreeView<String> tree(Stage main) {
		return (TreeView<String>) main.getScene().lookup("#treeView");
	}

	/** The DRILL node of the tree, or null while there is none. */
	@SuppressWarnings("unchecked")
	public static SETreeItem root(Stage main) throws Exception {
		return fx(() -> {
			TreeItem<String> top = ((TreeView<String>) main.getScene().lookup("#treeView")).getRoot();
			return top == null || top.getChildren().isEmpty() ? null : (SETreeItem) top.getChildren().get(0);
		});
	}

	/** The child of item with the given name; expands item first. */
	public static SETreeItem child(TreeItem<String> item, String name) throws Exception {
		return fx(() -> {
			item.setExpanded(true);
			for (TreeItem<String> c : item.getChildren()) {
				if (c.getValue().equals(name)) {
					return (SETreeItem) c;
				}
			}
			return null;
		});
	}

	/** Selects the tree item, as a click does, and lays out the pane it loads. */
	public static void select(Stage main, SETreeItem item) throws Exception {
		fx(() -> {
			tree(main).getSelectionModel().select(item);
			main.getScene().getRoot().applyCss();
			return null;
		});
	}

	public static SETreeItem path(Stage main, String... names) throws Exception {
		SETreeItem item = root(main);
		for (String name : names) {
			item = child(item, name);
		}
		return item;
	}
}
