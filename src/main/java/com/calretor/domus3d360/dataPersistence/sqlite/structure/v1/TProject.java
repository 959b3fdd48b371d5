/*
 * Describes the SQLite table "webproject" that holds project records: its name, its column
 * definitions and a primary key made of project id plus keycode. The columns map is rebuilt on
 * each getColumns call and iterates in alphabetical order of the column strings. A single lazily
 * created instance is shared through get().
 */
package com.calretor.domus3d360.dataPersistence.sqlite.structure.v1;

import com.calretor.domus3d360.dataPersistence.sqlite.structure.TableBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TProject extends TableBase {
    public static final String TABLE_NAME = "webproject";

    /**
     * Each column name constant begins with a space, and so does each type string in getColumns.
     * These exact strings are the map keys and key entries, so code that looks columns up must use
     * these constants rather than bare names.
     */
    public static final String C_PRIVATE = " private";
    public static final String C_PROJECT_ID = " project_id";
    public static final String C_KEYCODE = " keycode";
    public static final String C_PROJECT_VARIANT_ID = " project_variant_id";
    public static final String C_COMPANY_ID = " company_id";
    public static final String C_COMPANY_NAME = " company_name";
    public static final String C_COMPANY_LOGO = " company_logo";
    public static final String C_CUSTOMER_NAME = " customer_name";
    public static final String C_DESCRIPTION = " description";
    public static final String C_PROJECT_DATE = " project_date";
    public static final String C_MODIFICATION_DATE = " modification_date";
    public static final String C_PROJECT_SIZE = " project_size";
    public static final String C_PROJECT_TYPE = " project_type";
    public static final String C_DOWNLOADED = " downloaded";
    public static final String C_RATINGS = " ratings";
    public static final String C_N_DOWNLOAD = " n_download";
    public static final String C_PREVIEW = " preview";
    public static final String C_PROJECT_UPDATED = " project_updated";
    public static final String C_DEFAULT_NAVIGATION_QUALITY = " default_navigation_quality";

    private static TProject table;

    /**
     * The instance is created on the first call, and every later call returns that same object.
     * The private constructor keeps other code from making more.
     */
    public static TProject get() {
        if ( table == null )
            table = new TProject();

        return table;
    }

    private TProject() { }

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public Map<String, String> getColumns() {
        // TreeMap orders entries by key, so iteration goes " company_id", " company_logo", ... "
        // private" ... rather than in the order of the put calls below.
        Map<String, String> columns = new TreeMap<String, String>();

        // Only this flag and the three identity columns below are NOT NULL; every other column
        // accepts null.
        columns.put( C_PRIVATE, " INTEGER NOT NULL" );

        columns.put( C_PROJECT_ID, " TEXT NOT NULL" );
        columns.put( C_KEYCODE, " TEXT NOT NULL" );
        columns.put( C_PROJECT_VARIANT_ID, " TEXT NOT NULL" );

        columns.put( C_COMPANY_ID, " TEXT" );
        columns.put( C_COMPANY_NAME, " TEXT" );
        columns.put( C_COMPANY_LOGO, " TEXT");
        columns.put( C_CUSTOMER_NAME, " TEXT" );
        columns.put( C_DESCRIPTION, " TEXT" );
        columns.put( C_PROJECT_DATE, " TEXT" );
        columns.put( C_MODIFICATION_DATE, " TEXT" );
        columns.put( C_PROJECT_SIZE, " TEXT" );
        columns.put( C_PROJECT_TYPE, " TEXT" );
        columns.put( C_DOWNLOADED, " INTEGER" );
        columns.put( C_RATINGS, " INTEGER" );
        columns.put( C_N_DOWNLOAD, " INTEGER" );
        columns.put( C_PREVIEW, " TEXT" );
        columns.put( C_PROJECT_UPDATED, " INTEGER" );
        columns.put( C_DEFAULT_NAVIGATION_QUALITY, " INTEGER" );

        return columns;
    }

    @Override
    public List<String> getPrimarykeys() {
        // The key is the pair of project id and keycode, so a row is unique by both values
        // together, not by project id alone.
        List<String> pKeys = new ArrayList<String>();

        pKeys.add( C_PROJECT_ID );
        pKeys.add( C_KEYCODE );

        return pKeys;
    }

}
