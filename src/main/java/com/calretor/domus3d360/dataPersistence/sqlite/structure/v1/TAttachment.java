/*
 * Describes the attachment table: its name, eleven column definitions and a five-column primary
 * key, handed out as one shared instance through get. Queries also uses the column constants as
 * ContentValues keys and WHERE columns, so renaming one changes both the schema and every query
 * against it.
 */
package com.calretor.domus3d360.dataPersistence.sqlite.structure.v1;

import com.calretor.domus3d360.dataPersistence.sqlite.structure.TableBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TAttachment extends TableBase {

    public static final String TABLE_NAME = "attachment";

    // columns
    public static final String C_PROJECT_ID        = " project_id";
    public static final String C_KEYCODE           = " keycode";
    public static final String C_PROJECT_VARIANT_ID  = " project_variant_id";
    /**
     * Each name starts with a space; SQL ignores it, and Queries trims it before looking a column
     * up in a cursor.
     */
    public static final String C_TYPE              = " tipo";
    public static final String C_N_PROJECT         = " prog_num";
    public static final String C_NAME              = " nome";
    public static final String C_VARIANCE          = " variante";
    public static final String C_DESCRIPTION       = " descrizione";
    public static final String C_EDIT_DATE         = " data_modifica";
    public static final String C_FILE_PATH_1         = " file1Path";
    public static final String C_FILE_PATH_2         = " file2Path";

    private static TAttachment table;
    /**
     * Created on the first call and reused afterwards; the constructor is private, so this is the
     * only way to get one.
     */
    public static TAttachment get() {
        if(table == null)
            table = new TAttachment();
        return table;
    }

    private TAttachment() {

    }

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public Map<String, String> getColumns() {
        // TreeMap sorts by key, so CREATE TABLE lists the columns alphabetically rather than in
        // the order put here.
        Map<String, String> columns = new TreeMap<>();
        columns.put(TAttachment.C_PROJECT_ID, TableBase.TEXT_TYPE + TableBase.NOT_NULL);
        columns.put(TAttachment.C_KEYCODE, TableBase.TEXT_TYPE + TableBase.NOT_NULL );
        columns.put(TAttachment.C_PROJECT_VARIANT_ID, TableBase.TEXT_TYPE + TableBase.NOT_NULL );
        columns.put(TAttachment.C_TYPE, TableBase.INTEGER_TYPE);
        columns.put(TAttachment.C_N_PROJECT, TableBase.INTEGER_TYPE);
        columns.put(TAttachment.C_NAME, TableBase.TEXT_TYPE);
        columns.put(TAttachment.C_VARIANCE, TableBase.TEXT_TYPE);
        columns.put(TAttachment.C_DESCRIPTION, TableBase.TEXT_TYPE);
        columns.put(TAttachment.C_EDIT_DATE, TableBase.TEXT_TYPE);
        columns.put(TAttachment.C_FILE_PATH_1, TableBase.TEXT_TYPE);
        columns.put(TAttachment.C_FILE_PATH_2, TableBase.TEXT_TYPE);
        return columns;
    }

    @Override
    public List<String> getPrimarykeys() {
        // project_variant_id is not in the key. Rows that match on these five columns but differ
        // in variant id count as the same row, and the CONFLICT_REPLACE insert in Queries keeps
        // only the later one.
        List<String> pKeys = new ArrayList<>();
        pKeys.add(TAttachment.C_PROJECT_ID);
        pKeys.add(TAttachment.C_KEYCODE);
        pKeys.add(TAttachment.C_NAME);
        pKeys.add(TAttachment.C_VARIANCE);
        pKeys.add(TAttachment.C_TYPE);
        return pKeys;
    }
}
