package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's QFilter: property, compare operator and value, joined with and/or;
 * ORM turns it into SQL over the entity's tables.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in plumbing: the SQL of this filter, its columns named by the resolver, values added to params. */
    public String toSql(Function<String, String> resolver, List<Object> params) {
        String sql = own(resolver, params);
        for (Object[] n : nested) {
            sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(resolver, params) + ")";
        }
        return sql;
    }

    private String own(Function<String, String> resolver, List<Object> params) {
        String column = resolver.apply(property);
        switch (cp) {
            case "is null":
                return column + " IS NULL";
            case "is not null":
                return column + " IS NOT NULL";
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(column).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(plain(values.get(i)));
                }
                return sb.append(')').toString();
            case "like":
            case "not like":
                params.add(plain(value));
                return column + " " + cp.toUpperCase(Locale.ROOT) + " ?";
            case "!=":
            case "<>":
                params.add(plain(value));
                return column + " <> ?";
            case "=":
            case "<":
            case ">":
            case "<=":
            case ">=":
                params.add(plain(value));
                return column + " " + cp + " ?";
            default:
                throw new IllegalArgumentException("compare operator " + cp + " is not supported");
        }
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        List<Object> list = new ArrayList<>();
        if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nested.isEmpty() ? "" : " " + nested.size() + " more");
    }
}
