/*
 * Stand-in for the host platform: queries that return flat rows. Each select item ("a.b" paths) is
 * a column named by its text; a reference gives its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String[] paths = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < paths.length; i++) {
            paths[i] = paths[i].trim();
            rowType.addProperty(new DynamicProperty(paths[i], "any", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject o : BusinessDataServiceHelper.all(entity, filters)) {
            DynamicObject flat = new DynamicObject(rowType);
            for (String path : paths) {
                List<Object> found = new ArrayList<>();
                QFilter.resolve(o, path, found);
                flat.set(path, found.isEmpty() ? null : found.get(0));
            }
            result.add(flat);
        }
        return result;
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
        // The algoKey and orderBy arguments are ignored in this stub, so rows come back in store
        // order, unlike the platform's queryDataSet, which sorts by orderBy.
        DynamicObjectCollection rows = query(entity, selectFields, filters);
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
                            public String getString(String field) {
                                return o.getString(field);
                            }

                            @Override
                            public Long getLong(String field) {
                                return o.get(field) == null ? null : o.getLong(field);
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
