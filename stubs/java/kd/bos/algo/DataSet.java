package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's DataSet: rows held in memory, read once with hasNext/next;
 * join(..).on(..).select(..).finish() joins two of them.
 */
public class DataSet implements AutoCloseable {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** Stand-in plumbing: reads a JDBC result into a DataSet, column labels lower-cased, dates as java.util.Date. */
    public static DataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                Object value = rs.getObject(i + 1);
                row[i] = value instanceof java.util.Date ? new java.util.Date(((java.util.Date) value).getTime()) : value;
            }
            rows.add(row);
        }
        return new DataSet(columns, rows);
    }

    public List<String> getColumns() { return columns; }

    public List<Object[]> getRows() { return rows; }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(columns, rows.get(cursor++));
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    @Override
    public void close() {
    }

    /** The join in progress: on(left, right), select(fields), finish(). */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private String[] fields;

        JoinDataSet(DataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[]{leftField.toLowerCase(Locale.ROOT), rightField.toLowerCase(Locale.ROOT)});
            return this;
        }

        public JoinDataSet select(String[] selectFields) {
            this.fields = selectFields;
            return this;
        }

        public DataSet finish() {
            List<String> names = new ArrayList<>();
            List<int[]> sources = new ArrayList<>();
            for (String field : fields) {
                String name = field.trim().toLowerCase(Locale.ROOT);
                int index = left.columns.indexOf(name);
                sources.add(index >= 0 ? new int[]{0, index} : new int[]{1, right.columns.indexOf(name)});
                if (sources.get(sources.size() - 1)[1] < 0) {
                    throw new IllegalArgumentException("no field " + field + " in " + left.columns + " or " + right.columns);
                }
                names.add(name);
            }
            List<Object[]> joined = new ArrayList<>();
            for (Object[] l : left.rows) {
                boolean matched = false;
                for (Object[] r : right.rows) {
                    if (matches(l, r)) {
                        matched = true;
                        joined.add(pick(sources, l, r));
                    }
                }
                if (!matched && type == JoinType.LEFT) {
                    joined.add(pick(sources, l, new Object[right.columns.size()]));
                }
            }
            return new DataSet(names, joined);
        }

        private boolean matches(Object[] l, Object[] r) {
            for (String[] key : keys) {
                Object a = l[left.columns.indexOf(key[0])];
                Object b = r[right.columns.indexOf(key[1])];
                if (a == null || b == null || !a.toString().equals(b.toString())) {
                    return false;
                }
            }
            return true;
        }

        private static Object[] pick(List<int[]> sources, Object[] l, Object[] r) {
            Object[] row = new Object[sources.size()];
            for (int i = 0; i < row.length; i++) {
                int[] source = sources.get(i);
                row[i] = (source[0] == 0 ? l : r)[source[1]];
            }
            return row;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(columns.toString());
        for (Object[] row : rows) {
            sb.append('\n').append(Arrays.toString(row));
        }
        return sb.toString();
    }
}
