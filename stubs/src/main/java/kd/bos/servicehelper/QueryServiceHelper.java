/*
 * Stand-in for the host platform: queries that return flat rows. Each select item ("a.b" paths,
 * "x as y" aliases) is a column named by its text; a reference gives its id. A path through an
 * entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Meta;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> source = new ArrayList<>(BusinessDataServiceHelper.all(entity, filters));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            source.sort(order(orderBy));
        }
        String[] items = selectFields.split(",");
        String[] paths = new String[items.length];
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+(?i:as)\\s+");
            paths[i] = parts[0].trim();
            rowType.addProperty(new DynamicProperty(parts[parts.length - 1].trim(), "any", null, null));
        }
        String entry = entryOf(Meta.type(entity), paths);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject o : source) {
            List<DynamicObject> rows = new ArrayList<>();
            if (entry == null || o.getDynamicObjectCollection(entry).isEmpty()) {
                rows.add(null);
            } else {
                rows.addAll(o.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : rows) {
                DynamicObject flat = new DynamicObject(rowType);
                for (int i = 0; i < paths.length; i++) {
                    boolean inEntry = entry != null && paths[i].startsWith(entry + ".");
                    Object src = inEntry ? entryRow : o;
                    String path = inEntry ? paths[i].substring(entry.length() + 1) : paths[i];
                    List<Object> found = new ArrayList<>();
                    QFilter.resolve(src, path, found);
                    flat.set(rowType.getProperties().get(i).getName(), found.isEmpty() ? null : found.get(0));
                }
                result.add(flat);
            }
        }
        return result;
    }

    private static String entryOf(DynamicObjectType type, String[] paths) {
        for (String p : paths) {
            int dot = p.indexOf('.');
            DynamicProperty dp = dot < 0 ? null : type.getProperty(p.substring(0, dot));
            if (dp != null && dp.isEntry()) {
                return dp.getName();
            }
        }
        return null;
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> c = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && words[1].equalsIgnoreCase("desc")) {
                one = one.reversed();
            }
            c = c == null ? one : c.thenComparing(one);
        }
        return c;
    }


    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !BusinessDataServiceHelper.all(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy);
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                Iterator<DynamicObject> it = rows.iterator();
                return new Iterator<Row>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Row next() {
                        DynamicObject o = it.next();
                        return new Row() {
                            @Override
                            public Object get(String field) {
                                return o.get(field);
                            }

                            @Override
                            public String getString(String field) {
                                return o.getString(field);
                            }

                            @Override
                            public Long getLong(String field) {
                                return o.get(field) == null ? null : o.getLong(field);
                            }

                            @Override
                            public BigDecimal getBigDecimal(String field) {
                                return o.getBigDecimal(field);
                            }

                            @Override
                            public Date getDate(String field) {
                                return o.getDate(field);
                            }

                            @Override
                            public Boolean getBoolean(String field) {
                                return o.getBoolean(field);
                            }
                        };
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }
}
