/*
 * Describes a database table by name, column definitions and primary keys, and yields the SQL to
 * create or drop it.
 */
package com.calretor.domus3d360.dataPersistence.sqlite.structure;

import java.util.List;
import java.util.Map;

public interface Table {

    abstract String getName();
    abstract Map<String, String> getColumns();
    abstract List<String> getPrimarykeys();
    abstract List<String> getColumnsType();
    abstract String create();
    abstract String drop();

}
