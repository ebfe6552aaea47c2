/*
 * Named group of nested columns, each carrying a maximum width that starts at 0 and is read or set
 * by column name. Name matching uses Objects.equals, so two null names match.
 */
package com.brameto.drill;

import java.util.ArrayList;
import java.util.Objects;

public class DRColumns {
    private String name;
    private ArrayList<DRNestedColumn> columns;
    public boolean isFileType;

    public DRColumns(String name) {
        this.name = name;
        columns = new ArrayList<DRNestedColumn>();
    }

    public String getName() {
        return name;
    }

    public ArrayList<DRNestedColumn> getColumns() {
        return columns;
    }

    public void addColumn(String colName) {
        columns.add(new DRNestedColumn(colName));
    }

    /**
     * Returns the width of the first column with that name; an unknown name gives 0, the same as a
     * column whose width was never set.
     */
    public int getMaxWidthOfColumn(String colName) {
        for(DRNestedColumn c : columns) {
            if(Objects.equals(c.getName(), colName)) {
                return c.getMaxWidth();
            }
        }
        return 0;
    }

    /**
     * Sets the width on every column with that name, so duplicates stay equal; an unknown name
     * changes nothing.
     */
    public void setMaxWidthOfColumn(String colName, int width) {
        for(DRNestedColumn c : columns) {
            if(Objects.equals(c.getName(), colName)) {
                c.setMaxWidth(width);
            }
        }
    }

    /**
     * Inner rather than static, so each instance needs an enclosing DRColumns.
     */
    public class DRNestedColumn {
        private String name;
        private int maxWidth;

        public DRNestedColumn(String name) {
            maxWidth = 0;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(int width) {
            maxWidth = width;
        }
    }
}
