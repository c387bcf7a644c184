package kd.bos.orm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Stand-in for the platform's ORM, and the storage engine behind the stand-in's service helpers:
 * entities are stored in H2 tables laid out by their metadata (column f+field, pk fid, basedata
 * f+field+id, multi-basedata and entry rows in their own tables). Queries return flat rows named
 * by the selected strings; loads return whole objects.
 */
public class ORM {
    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?(\\w+)$");
    private static final Pattern FUNCTION = Pattern.compile("^(\\w+)\\s*\\((.*)\\)$");
    private static final int LOAD_DEPTH = 2;

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public Object insert(DynamicObject obj) {
        save(obj);
        return obj.getPkValue();
    }

    public void update(DynamicObject obj) {
        save(obj);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return toPlainDynamicObjectCollection(queryDataSet(null, entityName, selectFields, filters, null));
    }

    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return query(entityName, "*", filters);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        return queryOne(entityName, "*", filters);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !queryIds(entityName, filters, null, -1).isEmpty();
    }

    public DataSet queryDataSet(String algoKey, String entityName, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, "*", filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return select(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("", null, false);
        for (String column : dataSet.getColumns()) {
            type.addProperty(new DynamicProperty(column, "object", null, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : dataSet.getRows()) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(dataSet.getColumns().get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    // ---- the engine, shared by the stand-in's helpers ----

    /** Flat query: one row per SQL row, columns named by the selected strings (or their aliases). */
    public static DataSet select(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Query query = new Query(type);
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String field : splitFields(selectFields)) {
            if ("*".equals(field)) {
                for (DynamicProperty p : type.getProperties().values()) {
                    if (!p.isCollection()) {
                        names.add(p.getName());
                        columns.add(query.resolve(p.getName()));
                    }
                }
                continue;
            }
            Matcher as = AS.matcher(field);
            String expr = as.matches() ? as.group(1).trim() : field;
            names.add((as.matches() ? as.group(2) : field).toLowerCase(Locale.ROOT));
            columns.add(query.expression(expr));
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" AS c").append(i);
        }
        List<Object> params = new ArrayList<>();
        String where = query.where(filters, params);
        sql.append(query.from()).append(where).append(query.orderBy(orderBy));
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        try (PreparedStatement ps = DB.prepare(sql.toString(), params.toArray())) {
            DataSet raw = DataSet.of(ps.executeQuery());
            return new DataSet(names, raw.getRows());
        } catch (SQLException e) {
            throw new IllegalStateException(sql.toString(), e);
        }
    }

    /** The pks of the entity's rows that pass the filters, in order. */
    public static List<Object> queryIds(String entityName, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Query query = new Query(type);
        List<Object> params = new ArrayList<>();
        String where = query.where(filters, params);
        String order = query.orderBy(orderBy);
        String sql = "SELECT DISTINCT a.fid" + (order.isEmpty() ? "" : ", " + order.substring(" ORDER BY ".length()).replaceAll("(?i) (asc|desc)", ""))
                + query.from() + where + order + (top >= 0 ? " LIMIT " + top : "");
        List<Object> ids = new ArrayList<>();
        try (PreparedStatement ps = DB.prepare(sql, params.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getObject(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return ids;
    }

    /** Whole objects of the entity that pass the filters. */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : queryIds(entityName, filters, orderBy, top)) {
            result.add(loadById(type, id, LOAD_DEPTH));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The whole object with that pk, or null. */
    public static DynamicObject loadById(DynamicObjectType type, Object pk, int depth) {
        try {
            Map<String, Object> row = readRow("SELECT * FROM " + type.getTable() + " WHERE fid = ?", pk);
            if (row == null) {
                return null;
            }
            DynamicObject obj = new DynamicObject(type);
            fill(obj, type, row, depth);
            for (DynamicProperty p : type.getProperties().values()) {
                if (p.isCollection()) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                    String order = "entry".equals(p.getType()) ? " ORDER BY fseq" : " ORDER BY fpkid";
                    for (Map<String, Object> itemRow : readRows("SELECT * FROM " + p.getTable() + " WHERE fid = ?" + order, obj.getPkValue())) {
                        DynamicObject item = new DynamicObject(p.getItemType());
                        fill(item, p.getItemType(), itemRow, depth);
                        rows.add(item);
                    }
                }
            }
            obj.getDataEntityState().setFromDatabase(true);
            return obj;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> row, int depth) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection()) {
                continue;
            }
            String column = "id".equals(p.getName()) ? type.getPkColumn() : p.getColumn();
            Object value = row.get(column);
            if ("basedata".equals(p.getType())) {
                obj.set(p.getName() + "_id", value);
                value = reference(p.getRefEntity(), value, depth - 1);
            } else if ("multilang".equals(p.getType()) && value != null) {
                value = new LocaleString(value.toString());
            } else if (value == null) {
                continue;
            }
            obj.set(p.getName(), value);
        }
    }

    private static DynamicObject reference(String entity, Object pk, int depth) {
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            return null;
        }
        boolean known = entity != null && EntityMetadataCache.exists(entity);
        DynamicObjectType refType = known ? EntityMetadataCache.getDataEntityType(entity) : new DynamicObjectType(entity, null, false);
        if (!known) {
            refType.addProperty(new DynamicProperty("id", "long", null, null, null));
        }
        if (depth <= 0 || !known) {
            DynamicObject ref = new DynamicObject(refType);
            ref.set("id", pk);
            return ref;
        }
        return loadById(refType, pk, depth);
    }

    /**
     * Inserts or updates the object with its collections; a new object gets a pk first. An object read
     * from the database whose row is gone since is not written again (the update finds no row).
     */
    public static void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        Object pk = obj.getPkValue();
        boolean isNew = pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk);
        if (isNew) {
            pk = type.isTextPk() ? DBServiceHelper.genStringId() : DBServiceHelper.genGlobalLongId();
            obj.set("id", pk);
        }
        try {
            if (!isNew && readRow("SELECT fid FROM " + type.getTable() + " WHERE fid = ?", pk) == null) {
                if (obj.getDataEntityState().getFromDatabase()) {
                    return;
                }
                isNew = true;
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            columnsOf(obj, type, columns, values);
            if (isNew) {
                columns.add("fid");
                values.add(pk);
                insert(type.getTable(), columns, values);
            } else {
                StringBuilder sql = new StringBuilder("UPDATE " + type.getTable() + " SET ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
                }
                values.add(pk);
                execute(sql.append(" WHERE fid = ?").toString(), values.toArray());
            }
            for (DynamicProperty p : type.getProperties().values()) {
                if (!p.isCollection()) {
                    continue;
                }
                execute("DELETE FROM " + p.getTable() + " WHERE fid = ?", new Object[]{pk});
                int seq = 0;
                for (DynamicObject item : obj.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    List<String> itemColumns = new ArrayList<>();
                    List<Object> itemValues = new ArrayList<>();
                    columnsOf(item, p.getItemType(), itemColumns, itemValues);
                    Object itemPk = item.get("entry".equals(p.getType()) ? "id" : "pkid");
                    if (itemPk == null || Long.valueOf(0L).equals(itemPk)) {
                        itemPk = DBServiceHelper.genGlobalLongId();
                        item.set("entry".equals(p.getType()) ? "id" : "pkid", itemPk);
                    }
                    if ("entry".equals(p.getType()) && item.getInt("seq") == 0) {
                        itemValues.set(itemColumns.indexOf("fseq"), seq);
                    }
                    itemColumns.add(p.getItemType().getPkColumn());
                    itemValues.add(itemPk);
                    itemColumns.add("fid");
                    itemValues.add(pk);
                    insert(p.getTable(), itemColumns, itemValues);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("saving " + type.getName() + " failed", e);
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void columnsOf(DynamicObject obj, DynamicObjectType type, List<String> columns, List<Object> values) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection() || "id".equals(p.getName()) || "pkid".equals(p.getName())) {
                continue;
            }
            Object value = obj.get(p.getName());
            if ("basedata".equals(p.getType())) {
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : (value == null ? obj.get(p.getName() + "_id") : value);
            } else if (value instanceof LocaleString) {
                value = value.toString();
            } else if ("text".equals(p.getType()) && value != null && !(value instanceof String)) {
                value = value.toString();
            }
            columns.add(p.getColumn());
            values.add(value);
        }
    }

    /** Deletes the entity's rows that pass the filters, with their collections; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> ids = queryIds(entityName, filters, null, -1);
        for (Object id : ids) {
            for (DynamicProperty p : type.getProperties().values()) {
                if (p.isCollection()) {
                    execute("DELETE FROM " + p.getTable() + " WHERE fid = ?", new Object[]{id});
                }
            }
            execute("DELETE FROM " + type.getTable() + " WHERE fid = ?", new Object[]{id});
        }
        return ids.size();
    }

    /** Creates the tables of an entity from its metadata, when they are not there yet. */
    public static void createTables(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (fid " + (type.isTextPk() ? "VARCHAR(100)" : "BIGINT")
                + " PRIMARY KEY" + columnDefinitions(type) + ")", null);
        for (DynamicProperty p : type.getProperties().values()) {
            if ("entry".equals(p.getType())) {
                execute("CREATE TABLE IF NOT EXISTS " + p.getTable() + " (fentryid BIGINT PRIMARY KEY, fid "
                        + (type.isTextPk() ? "VARCHAR(100)" : "BIGINT") + columnDefinitions(p.getItemType()) + ")", null);
            } else if ("mulbasedata".equals(p.getType())) {
                execute("CREATE TABLE IF NOT EXISTS " + p.getTable() + " (fpkid BIGINT PRIMARY KEY, fid "
                        + (type.isTextPk() ? "VARCHAR(100)" : "BIGINT") + ", fbasedataid " + refColumnType(p.getRefEntity()) + ")", null);
            }
        }
    }

    private static String columnDefinitions(DynamicObjectType type) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.isCollection() || "id".equals(p.getName())) {
                continue;
            }
            sb.append(", ").append(p.getColumn()).append(' ');
            switch (p.getType()) {
                case "int": sb.append("INT"); break;
                case "long": sb.append("BIGINT"); break;
                case "decimal": sb.append("DECIMAL(23,10)"); break;
                case "boolean": sb.append("BOOLEAN"); break;
                case "date": sb.append("TIMESTAMP"); break;
                case "basedata": sb.append(refColumnType(p.getRefEntity())); break;
                default: sb.append("VARCHAR");
            }
        }
        return sb.toString();
    }

    private static String refColumnType(String entity) {
        return entity != null && EntityMetadataCache.exists(entity) && EntityMetadataCache.getDataEntityType(entity).isTextPk()
                ? "VARCHAR(100)" : "BIGINT";
    }

    private static void insert(String table, List<String> columns, List<Object> values) throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        execute(sql.append(')').toString(), values.toArray());
    }

    private static void execute(String sql, Object[] params) {
        try (PreparedStatement ps = DB.prepare(sql, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static Map<String, Object> readRow(String sql, Object pk) throws SQLException {
        List<Map<String, Object>> rows = readRows(sql, pk);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<Map<String, Object>> readRows(String sql, Object pk) throws SQLException {
        DataSet ds;
        try (PreparedStatement ps = DB.prepare(sql, new Object[]{pk})) {
            ds = DataSet.of(ps.executeQuery());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] values : ds.getRows()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                row.put(ds.getColumns().get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    static List<String> splitFields(String fields) {
        List<String> result = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty()) {
            result.add("*");
            return result;
        }
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : fields.toCharArray()) {
            if (c == ',' && depth == 0) {
                result.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : (c == ')' ? -1 : 0);
            current.append(c);
        }
        if (current.toString().trim().length() > 0) {
            result.add(current.toString().trim());
        }
        return result;
    }

    /** Turns property paths into columns of the root table and of the tables joined for them. */
    static class Query {
        private final MainEntityType root;
        private final Map<String, String> aliases = new LinkedHashMap<>();
        private final StringBuilder joins = new StringBuilder();

        Query(MainEntityType root) {
            this.root = root;
        }

        String from() {
            return " FROM " + root.getTable() + " a" + joins;
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder sb = new StringBuilder();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filter.toSql(this::resolve, params));
                }
            }
            return sb.toString();
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String item : splitFields(orderBy)) {
                String[] parts = item.trim().split("\\s+");
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(resolve(parts[0]));
                if (parts.length > 1) {
                    sb.append(' ').append(parts[1]);
                }
            }
            return sb.toString();
        }

        String expression(String expr) {
            Matcher function = FUNCTION.matcher(expr);
            if (function.matches()) {
                String inner = expression(function.group(2).trim());
                return "TO_CHAR".equalsIgnoreCase(function.group(1)) ? "CAST(" + inner + " AS VARCHAR)"
                        : function.group(1) + "(" + inner + ")";
            }
            return resolve(expr);
        }

        String resolve(String path) {
            String[] segments = path.trim().toLowerCase(Locale.ROOT).split("\\.");
            DynamicObjectType type = root;
            String alias = "a";
            String prefix = "";
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                DynamicProperty p = type.getProperty(segment);
                if (p == null) {
                    throw new IllegalArgumentException("entity " + root.getName() + " has no property " + path);
                }
                if ("id".equals(segment)) {
                    return alias + "." + type.getPkColumn();
                }
                boolean last = i == segments.length - 1;
                if (last && !p.isCollection()) {
                    return alias + "." + p.getColumn();
                }
                prefix = prefix + "." + segment;
                String joined = aliases.get(prefix);
                if (p.isCollection()) {
                    if (joined == null) {
                        joined = "t" + aliases.size();
                        joins.append(" LEFT JOIN ").append(p.getTable()).append(' ').append(joined)
                                .append(" ON ").append(joined).append(".fid = ").append(alias).append('.').append(type.getPkColumn());
                        aliases.put(prefix, joined);
                    }
                    if (last) {
                        return joined + "." + p.getItemType().getPkColumn();
                    }
                    type = p.getItemType();
                } else {
                    MainEntityType refType = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                    if (joined == null) {
                        joined = "t" + aliases.size();
                        joins.append(" LEFT JOIN ").append(refType.getTable()).append(' ').append(joined)
                                .append(" ON ").append(joined).append(".fid = ").append(alias).append('.').append(p.getColumn());
                        aliases.put(prefix, joined);
                    }
                    type = refType;
                }
                alias = joined;
            }
            throw new IllegalArgumentException(path);
        }
    }

}
