/*
 * getExtension takes the text after the last dot, ignores surrounding backticks, gives empty with
 * no dot and keeps view.drill whole.
 */
package com.brameto.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TreeViewUtilsTest {

	@Test
	void extensionTakesTheLastDotAndKnowsViews() {
		assertEquals("json", TreeViewUtils.getExtension("a.b.json"));
		assertEquals("csv", TreeViewUtils.getExtension("`data.csv`"));
		assertEquals("", TreeViewUtils.getExtension("customers"));
		assertEquals("view.drill", TreeViewUtils.getExtension("sales.view.drill"));
		assertEquals("drill", TreeViewUtils.getExtension("sales.drill"));
	}
}
