package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for SAP JCo (the SAP Java Connector): the function, parameter list, structure and
 * table shapes the modules use to call BAPIs. There is no SAP system behind it; a function is
 * built with the fields, structures and tables it declares and is run by the host's SAPService.
 * Every field holds a value, text by default; an unset or null field reads as "". Naming a field,
 * structure or table the function does not declare throws IllegalArgumentException, as the real
 * connector rejects unknown names.
 */
public final class JCO {

    private JCO() {
    }

    /**
     * A named set of fields. For a table the fields are those of its current row.
     */
    public abstract static class Record {

        private final String name;

        private final List<String> fieldNames;

        protected Record(String name, String... fieldNames) {
            this.name = name;
            this.fieldNames = Collections.unmodifiableList(Arrays.asList(fieldNames));
        }

        public String getName() {
            return name;
        }

        /**
         * The declared field names, in order.
         */
        protected List<String> getFieldNames() {
            return fieldNames;
        }

        /**
         * The field values the accessors read and write.
         */
        protected abstract Map<String, Object> currentValues();

        public Object getValue(String field) {
            checkField(field);
            return currentValues().get(field);
        }

        /**
         * The field's value as text, "" when it is empty.
         */
        public String getString(String field) {
            Object value = getValue(field);
            return value == null ? "" : value.toString();
        }

        public void setValue(String value, String field) {
            setValue((Object) value, field);
        }

        /**
         * Sets the field; a null value empties it.
         */
        public void setValue(Object value, String field) {
            checkField(field);
            // Stores the value as given, with no conversion. The real JCo converts it to the
            // field's declared type and throws when it cannot.
            currentValues().put(field, value == null ? "" : value);
        }

        protected void checkField(String field) {
            if (!fieldNames.contains(field)) {
                throw new IllegalArgumentException("Field " + field + " is not a member of " + name);
            }
        }

        /**
         * A map with every declared field empty.
         */
        protected Map<String, Object> emptyValues() {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fieldNames) {
                values.put(field, "");
            }
            return values;
        }

        /**
         * Copies the fields this record shares with the source record's current values.
         */
        protected void copyFields(Map<String, Object> from, Map<String, Object> to) {
            for (String field : fieldNames) {
                if (from.containsKey(field)) {
                    to.put(field, from.get(field));
                }
            }
        }
    }

    /**
     * A structure: one set of named fields.
     */
    public static class Structure extends Record {

        private final Map<String, Object> values;

        public Structure(String name, String... fieldNames) {
            super(name, fieldNames);
            values = emptyValues();
        }

        @Override
        protected Map<String, Object> currentValues() {
            return values;
        }

        @Override
        public String toString() {
            return getName() + " " + values;
        }
    }

    /**
     * A table: rows of the same fields and a cursor on the current row, which the field accessors
     * read and write. appendRow adds an empty row and moves the cursor onto it.
     */
    public static class Table extends Record {

        private final List<Map<String, Object>> rows = new ArrayList<>();

        private int row = -1;

        public Table(String name, String... fieldNames) {
            super(name, fieldNames);
        }

        public int getNumRows() {
            return rows.size();
        }

        public void setRow(int row) {
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException("Row " + row + " of table " + getName() + " does not exist; it has " + rows.size() + " rows");
            }
            this.row = row;
        }

        public void appendRow() {
            rows.add(emptyValues());
            row = rows.size() - 1;
        }

        public void deleteAllRows() {
            rows.clear();
            row = -1;
        }

        @Override
        protected Map<String, Object> currentValues() {
            if (row < 0) {
                throw new IllegalStateException("Table " + getName() + " has no current row");
            }
            return rows.get(row);
        }

        /**
         * Replaces the rows with copies of the other table's rows, field by field for the fields
         * both declare; the cursor goes to the first row.
         */
        void replaceRows(Table other) {
            List<Map<String, Object>> copies = new ArrayList<>();
            for (Map<String, Object> source : other.rows) {
                Map<String, Object> copy = emptyValues();
                copyFields(source, copy);
                copies.add(copy);
            }
            rows.clear();
            rows.addAll(copies);
            row = rows.isEmpty() ? -1 : 0;
        }

        /**
         * The table name and its rows, one a line.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Table ").append(getName()).append(" ").append(getFieldNames())
                    .append(", ").append(rows.size()).append(" rows");
            for (int i = 0; i < rows.size(); i++) {
                sb.append("\n").append(i).append(": ").append(rows.get(i).values());
            }
            return sb.toString();
        }
    }

    /**
     * The import, export or table parameters of a function: simple fields plus named structures
     * and tables, each declared when the list is built and created empty.
     */
    public static class ParameterList extends Record {

        private final Map<String, Object> values;

        private final Map<String, Structure> structures = new LinkedHashMap<>();

        private final Map<String, Table> tables = new LinkedHashMap<>();

        public ParameterList(String name, String... fieldNames) {
            super(name, fieldNames);
            values = emptyValues();
        }

        /**
         * Declares a structure parameter.
         */
        public ParameterList addStructure(Structure structure) {
            structures.put(structure.getName(), structure);
            return this;
        }

        /**
         * Declares a table parameter.
         */
        public ParameterList addTable(Table table) {
            tables.put(table.getName(), table);
            return this;
        }

        public Structure getStructure(String name) {
            Structure structure = structures.get(name);
            if (structure == null) {
                throw new IllegalArgumentException("Structure " + name + " is not a member of " + getName());
            }
            return structure;
        }

        public Table getTable(String name) {
            Table table = tables.get(name);
            if (table == null) {
                throw new IllegalArgumentException("Table " + name + " is not a member of " + getName());
            }
            return table;
        }

        /**
         * Sets a simple field; for a table parameter the value must be a table, whose rows replace
         * the parameter's rows; for a structure parameter the value must be a structure, whose
         * fields are copied.
         */
        @Override
        public void setValue(Object value, String field) {
            if (tables.containsKey(field)) {
                if (!(value instanceof Table)) {
                    throw new IllegalArgumentException("Parameter " + field + " of " + getName() + " takes a table");
                }
                tables.get(field).replaceRows((Table) value);
            } else if (structures.containsKey(field)) {
                if (!(value instanceof Structure)) {
                    throw new IllegalArgumentException("Parameter " + field + " of " + getName() + " takes a structure");
                }
                Structure target = structures.get(field);
                target.copyFields(((Structure) value).currentValues(), target.currentValues());
            } else {
                super.setValue(value, field);
            }
        }

        @Override
        protected Map<String, Object> currentValues() {
            return values;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(getName());
            if (!values.isEmpty()) {
                sb.append("\n").append(values);
            }
            for (Structure structure : structures.values()) {
                sb.append("\n").append(structure);
            }
            for (Table table : tables.values()) {
                sb.append("\n").append(table);
            }
            return sb.toString();
        }
    }

    /**
     * A remote function (BAPI): its name and its import and table parameters.
     */
    public static class Function {

        private final String name;

        private final ParameterList importParameterList;

        private final ParameterList tableParameterList;

        /**
         * Unlike JCo's Function, this one has no export parameter list and no
         * getExportParameterList.
         */
        public Function(String name, ParameterList importParameterList, ParameterList tableParameterList) {
            this.name = name;
            this.importParameterList = importParameterList;
            this.tableParameterList = tableParameterList;
        }

        public String getName() {
            return name;
        }

        public ParameterList getImportParameterList() {
            return importParameterList;
        }

        public ParameterList getTableParameterList() {
            return tableParameterList;
        }

        /**
         * The function name and every parameter, table rows included.
         */
        @Override
        public String toString() {
            return "Function " + name + "\nImport " + importParameterList + "\nTables " + tableParameterList;
        }
    }
}
