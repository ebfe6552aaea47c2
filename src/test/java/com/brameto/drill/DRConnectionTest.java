/*
 * Drives DRConnection against the DSNs of stubs/odbc.ini, running each connect and query on the FX
 * thread through later so the test thread stays free to answer the windows they open. A refused
 * connect or failing query blocks behind a modal error window, which closeError reads and
 * dismisses before the returned future completes.
 */
package com.brameto.drill;

import static com.brameto.FxSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brameto.utils.ODBCResultSet;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class DRConnectionTest {

	@Test
	void connectsAndIsRefusedWithTheDriversMessage() throws Exception {
		DRConnection connection = new DRConnection();
		// The Drill DSN needs no credentials, so empty user and password must connect and yield
		// true.
		assertEquals(true, later(() -> connection.connect("DSN=Drill", progress(), "", "")).get(30, TimeUnit.SECONDS));

		// The future is kept and read only after closeError has pressed OK, since the connect
		// cannot finish while its error window is open.
		CompletableFuture<Boolean> refused = later(() -> new DRConnection().connect("DSN=DrillAuth", progress(), "admin", "wrong"));
		assertEquals("Connection failed.\n[Drill stand-in] Authentication failed for user 'admin'.", closeError());
		assertEquals(false, refused.get(30, TimeUnit.SECONDS));

		// A non-ASCII password must be refused with the same message as a plain wrong one.
		CompletableFuture<Boolean> accented = later(() -> new DRConnection().connect("DSN=DrillAuth", progress(), "admin", "wrøng"));
		assertEquals("Connection failed.\n[Drill stand-in] Authentication failed for user 'admin'.", closeError());
		assertEquals(false, accented.get(30, TimeUnit.SECONDS));
	}

	@Test
	void failingQueryShowsItsCause() throws Exception {
		DRConnection connection = new DRConnection();
		later(() -> connection.connect("DSN=Drill", progress(), "", "")).get(30, TimeUnit.SECONDS);

		later(() -> connection.executeQuery("SELECT * FROM `dfs.tmp`.`./missing.csv`", progress()));
		String message = closeError();
		assertTrue(message.contains("no such table: dfs.tmp../missing.csv"), message);

		// The first row succeeds, but abs of the smallest 64-bit integer overflows, so the query
		// fails partway and still returns a result set whose return value is non-zero.
		CompletableFuture<ODBCResultSet> partway = later(() -> connection.executeQuery(
				"SELECT abs(n) FROM (SELECT 1 AS n UNION ALL SELECT -9223372036854775808)", progress()));
		message = closeError();
		assertTrue(message.contains("integer overflow"), message);
		assertNotEquals(0, partway.get(30, TimeUnit.SECONDS).getReturnValue());
	}

	@Test
	void cancelStopsALongQuery() throws Exception {
		DRConnection connection = new DRConnection();
		later(() -> connection.connect("DSN=Drill", progress(), "", "")).get(30, TimeUnit.SECONDS);

		// The recursive CTE has no stop condition, so only the cancel button ends it.
		CompletableFuture<ODBCResultSet> result = later(() -> connection.executeQuery(
				"WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n) SELECT count(*) FROM n", progress()));
		Stage progress = window("#progressBar");
		// The pause lets the query start running before cancel is pressed.
		Thread.sleep(500);
		click(progress, "#cancelButton");
		assertNull(result.get(30, TimeUnit.SECONDS));
		assertFalse(fx(progress::isShowing));

		// The same connection must still answer queries after a cancel.
		ODBCResultSet after = later(() -> connection.executeQuery("SELECT 7 AS seven", progress())).get(30, TimeUnit.SECONDS);
		assertEquals(List.of(List.of("7")), after.getResultData());
	}
}
