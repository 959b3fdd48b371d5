/*
 * Builds CREATE and DROP statements from the name, columns and primary keys a subclass returns.
 * Each column becomes its name, a space and its type, and both columns and keys are joined with
 * COMMA_SEP.
 */
package com.calretor.domus3d360.dataPersistence.sqlite.structure;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TableBase implements Table{

    protected static final String TEXT_TYPE = " TEXT";
    protected static final String INTEGER_TYPE = " INTEGER";
    /**
     * Booleans share the INTEGER storage type.
     */
    protected static final String BOOL_TYPE = " INTEGER";
    protected static final String COMMA_SEP = "  ,";
    protected static final String NOT_NULL = " NOT NULL";
    protected static final String AUTOINCREMENT = " AUTOINCREMENT";

    protected TableBase(){

    }

    @Override
    public List<String> getColumnsType() {
        List<String> columns = new ArrayList<>(this.getColumns().size());
        for(Map.Entry<String,String> col : this.getColumns().entrySet()) {
            columns.add(col.getKey() + " " + col.getValue());
        }
        return columns;
    }

    @Override
    public String create() {

        // Example: columns a: " TEXT" and b: " INTEGER" with key a give CREATE TABLE t (a  TEXT
        // ,b  INTEGER, PRIMARY KEY (a ));
        String cs = TextUtils.join(TableBase.COMMA_SEP, this.getColumnsType());
        String pk = TextUtils.join(TableBase.COMMA_SEP,this.getPrimarykeys());
        return "CREATE TABLE "+this.getName()+" (" +
                cs + ", PRIMARY KEY ("+pk+" ));";

    }

    @Override
    public String drop() {

        return "DROP TABLE " + this.getName() + ";";

    }

}
