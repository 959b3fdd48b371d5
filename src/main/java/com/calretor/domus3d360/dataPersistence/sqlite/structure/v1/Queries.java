/*
 * Reads and writes project rows in the webproject table and attachment rows in the attachment
 * table through the SQLiteOpenHelper it is given. Each project row carries two flags. Downloaded
 * is TRUE for projects kept locally and FALSE otherwise; private is FALSE for public, TRUE for
 * private and TOKEN for rows saved by putTokenProject. Remote listings read rows that are not
 * downloaded, split by private, while the local listing reads downloaded rows and loads each one's
 * attachments. Writers first insert or replace a row with downloaded FALSE, and marking a project
 * local then updates that flag and stores its attachments.
 */
package com.calretor.domus3d360.dataPersistence.sqlite.structure.v1;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calretor.domus3d360.dataPersistence.SettingsPreferences;
import com.calretor.domus3d360.project.LocalProject;
import com.calretor.domus3d360.project.Project;
import com.calretor.domus3d360.project.ProjectAttachment;
import com.calretor.domus3d360.project.RemoteProject;

import java.util.ArrayList;
import java.util.List;

public class Queries implements com.calretor.domus3d360.dataPersistence.sqlite.structure.Queries {

    /**
     * Handles are fetched from this helper on every call; several writers close the handle they
     * used, and the next call reopens it.
     */
    private SQLiteOpenHelper database;
    /**
     * Flag values for the downloaded and private columns; TOKEN is written only to private, by
     * putTokenProject.
     */
    private final static String TRUE = "1";
    private final static String FALSE = "0";
    private final static String TOKEN = "2";
    private final static String AND = " AND ";
    private final static String ASC = " ASC ";
    private final static String DESC = " DESC ";

    public Queries(SQLiteOpenHelper database) {
        this.database = database;
    }

    @Override
    public List<LocalProject> getLocalProjects(String filter, String orderBy) {
        String[] select = new String[1];
        String where = "";
        String[] whereArgs = null;
        List<LocalProject> lp;
        // Local projects are exactly the rows marked downloaded, whatever their private flag.
        select[0] =  "*";
        where = " downloaded" + "=" + TRUE;

        // The filter is bound once per LIKE and wrapped in %, so it matches anywhere in the text.
        // For example, filter "villa" binds "%villa%" three times, and a row matches if its
        // description, company_name or customer_name contains it. A % or _ typed into the filter
        // still acts as a LIKE wildcard.
        if(filter != null && !filter.isEmpty()) {
            where = where +
                    AND  +
                    "(" +
                    " description" + " LIKE ?" +
                    " OR " +
                    " company_name" + " LIKE ?" +
                    " OR " +
                    " customer_name" + " LIKE ?" +
                    " )";
            whereArgs = new String[3];
            whereArgs[0] = "%"+filter+"%";
            whereArgs[1] = "%"+filter+"%";
            whereArgs[2] = "%"+filter+"%";
        }
        if(orderBy != null && !orderBy.isEmpty()){
            // valueOf throws IllegalArgumentException unless orderBy is the exact name of an Order
            // constant. Each case replaces orderBy with an ORDER BY clause that puts the newest or
            // most downloaded first.
            SettingsPreferences.Order order =  SettingsPreferences.Order.valueOf(orderBy);
            switch (order){
                case DATE:
                    orderBy = " project_date" + DESC;
                    break;
                case POPULAR:
                    orderBy = " n_download" + DESC;
                    break;
                case RECENT:
                    orderBy = " modification_date" + DESC;
                    break;

            }
        }

        // A null from getProjects is passed on as null, not turned into an empty list.
        List<RemoteProject> rp = this.getProjects(select,where,whereArgs,orderBy);
        if (rp == null)
            lp = null;
        else {
            lp = new ArrayList<>(rp.size());
            for (RemoteProject p : rp) {
                // Each project costs one extra attachment query, and a project without attachments
                // hands null to addAttachment.
                LocalProject lcp = new LocalProject(p);
                lcp.addAttachment(getAttachments(lcp));
                lp.add(lcp);
            }
        }

        return lp;
    }

    @Override
    public List<LocalProject> getLocalProjects() {
        // No filter and no ORDER BY, so rows come in whatever order SQLite returns.
        return this.getLocalProjects(null,null);
    }

    @Override
    public long putLocalProject(LocalProject p) {
        //update webproject
        String where = " keycode" + "=?"
                + AND + " project_id" + "=?"
                + AND + " project_variant_id" + "=?";
        // A project is identified by keycode, project_id and project_variant_id together, the same
        // triple used by deleteLocalProject, putTokenProject and getAttachments.
        String[] whereArgs = {String.valueOf(p.getKeycode()), String.valueOf(p.getProject_id()),
                String.valueOf(p.getProjectVariantId())};
        SQLiteDatabase db = this.database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(" downloaded",Queries.TRUE);
        // Only the flag changes. Update inserts nothing, so the row must already exist from an
        // earlier put, and the affected-row count is discarded.
        db.update("webproject",values,where,whereArgs);
        // Attachments are stored after the flag, and putProjectAttachments closes the database
        // when done.
        putProjectAttachments(p);
        // Always 0, whatever the update or inserts did.
        return 0;
    }

    @Override
    public LocalProject getOneLocalProjectById(String id) throws Exception{
        String[] select;
        String where;
        String[] whereArgs;
        String order;

        select = new String[1];
        select[0] =  "*";
        where = " project_id" + " = ?";
        whereArgs = new String[1];
        whereArgs[0] = id;
        // Rows are matched on project_id alone, whatever keycode, variant or downloaded flag they
        // have; more than one match reaches the exception below.
        order= " project_id" + DESC;

        LocalProject lp;

        List<RemoteProject> rp = this.getProjects(select, where, whereArgs, order);

        // no matching rows yields a null list
        if(rp == null || rp.size() == 0)
            lp = null;
        else if(rp.size() == 1) {
            // The row becomes a LocalProject even if its downloaded flag is FALSE.
            lp = new LocalProject(rp.get(0));
            lp.addAttachment(getAttachments(lp));
        }
        else
            throw new Exception(String.format("db return multiple records for project id: %s" , id));

        return lp;
    }

    private List<RemoteProject> getRemoteProjects(boolean priv, String filter, String orderBy) {
        String[] select;
        String where;
        String[] whereArgs;

        select = new String[1];
        select[0] =  "*";
        whereArgs = null;
        // Downloaded rows, which include every TOKEN row, are left out, and private IS TRUE or IS
        // FALSE picks the private or the public list.
        if(priv)
            where = " downloaded" + " IS " + FALSE + AND + " private" + " IS " + TRUE ;
        else
            where = " downloaded" + " IS " + FALSE + AND + " private" + " IS " + FALSE;

        // Same three-column substring filter as in getLocalProjects.
        if(filter != null && !filter.isEmpty()) {
            where = where +
                    AND +
                    "(" +
                    " description" + " LIKE ?" +
                    " OR" +
                    " company_name" + " LIKE ?" +
                    " OR" +
                    " customer_name" + " LIKE ?" +
                    " )";
            whereArgs = new String[3];
            whereArgs[0] = "%"+filter+"%";
            whereArgs[1] = "%"+filter+"%";
            whereArgs[2] = "%"+filter+"%";
        }

        // Same Order mapping as in getLocalProjects, including the IllegalArgumentException for a
        // name that is not an Order constant.
        if (orderBy != null && !orderBy.isEmpty()) {
            SettingsPreferences.Order order =  SettingsPreferences.Order.valueOf(orderBy);
            switch (order){
                case DATE:
                    orderBy = " project_date" + DESC;
                    break;
                case POPULAR:
                    orderBy = " n_download" + DESC;
                    break;
                case RECENT:
                    orderBy = " modification_date" + DESC;
                    break;

            }
        }

        return this.getProjects(select, where, whereArgs, orderBy);
    }

    @Override
    public List<RemoteProject> getRemotePublicProjects(String filter, String orderBy) {
        return getRemoteProjects(false, filter, orderBy);
    }

    @Override
    public List<RemoteProject> getRemotePrivateProjects(String filter, String orderBy) {
        return getRemoteProjects(true, filter, orderBy);
    }

    /**
     * Queries webproject and maps each row, in cursor order, to a RemoteProject. Every column read
     * below must exist in the table, because getColumnIndex gives -1 for an unknown name and
     * reading that index fails.
     */
    private List<RemoteProject> getProjects(String[] select, String where, String[] whereArgs, String order) {
        //querying
        SQLiteDatabase db = this.database.getReadableDatabase();
        Cursor c;
        List<RemoteProject> p;

        // No grouping or having clause is used. The order is the ORDER BY text built by the
        // caller, or null for none.
        c = db.query("webproject", select, where, whereArgs, null, null,order);
        // moveToFirst is false for an empty result, which takes the null branch; otherwise the
        // list is sized from getCount.
        if (c != null && c.moveToFirst()) {
            p = new ArrayList<>(c.getCount());
            //processing response
            for(int i = 0; i < c.getCount(); i++) {
                // Values are passed to the constructor by position, so their order here must match
                // its parameter order.
                p.add(new RemoteProject(
                        c.getString(c.getColumnIndex("project_id")),
                        c.getString(c.getColumnIndex("keycode")),
                        c.getString(c.getColumnIndex("project_variant_id")),
                        c.getString(c.getColumnIndex("company_id")),
                        c.getString(c.getColumnIndex("company_name")),
                        c.getString(c.getColumnIndex("company_logo")),
                        c.getString(c.getColumnIndex("customer_name")),
                        c.getString(c.getColumnIndex("description")),
                        c.getString(c.getColumnIndex("project_date")),
                        c.getString(c.getColumnIndex("modification_date")),
                        c.getString(c.getColumnIndex("project_size")),
                        c.getString(c.getColumnIndex("project_type")),
                        c.getInt(c.getColumnIndex("project_updated")),
                        c.getInt(c.getColumnIndex("default_navigation_quality")),
                        c.getInt(c.getColumnIndex("ratings")),
                        c.getInt(c.getColumnIndex("n_download")),
                        c.getString(c.getColumnIndex("preview"))
                ));
                // The cursor is advanced by hand, so the count-bounded loop reads each row exactly
                // once.
                c.moveToNext();
            }
        }
        else
            p = null;
        // The cursor is closed on both branches; the database handle is left open.
        if (c != null)
            c.close();

        return p;
    }

    @Override
    public List<RemoteProject> getRemotePublicProjects() {
        return getRemotePublicProjects(null, null);
    }

    @Override
    public List<RemoteProject> getRemotePrivateProjects() {
        return getRemotePrivateProjects(null,null);
    }

    @Override
    public RemoteProject getOneRemoteProjectById(String id) {
        return null;
    }

    @Override
    public long putRemoteProject(RemoteProject projectData) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        long projectId;

        ContentValues values = new ContentValues();
        // Stored as public and not downloaded. The keys carry a leading space, which SQL ignores
        // before a column name in the generated INSERT.
        values.put(" private",Queries.FALSE);
        values.put(" project_id", projectData.getProject_id());
        values.put(" keycode", projectData.getKeycode());
        values.put(" project_variant_id", projectData.getProjectVariantId());
        values.put(" company_id", projectData.getCompanyId());
        values.put(" company_name", projectData.getCompanyName());
        values.put(" company_logo", projectData.getCompanyLogo());
        values.put(" customer_name", projectData.getCustomerName());
        values.put(" description", projectData.getDescription());
        values.put(" project_date", projectData.getProjectDate());
        values.put(" modification_date", projectData.getModificationDate());
        values.put(" project_size", projectData.getProjectSize());
        values.put(" project_type", projectData.getProjectType());
        values.put(" project_updated", projectData.getProjectUpdated());
        values.put(" default_navigation_quality", projectData.getDefaultNavigationQuality());
        values.put(" ratings", projectData.getRating());
        values.put(" n_download",projectData.getnDownloads());
        values.put(" preview", projectData.getPreview());
        // If the row conflicts with an existing one, CONFLICT_REPLACE removes the old row. A
        // project that was marked downloaded therefore goes back to FALSE and can reappear in a
        // remote listing.
        values.put(" downloaded",Queries.FALSE);

        // Returns the new row id, or -1 if the insert fails; the handle is closed afterwards.
        projectId = db.insertWithOnConflict("webproject",null,values,SQLiteDatabase.CONFLICT_REPLACE);

        db.close();

        return projectId;
    }

    @Override
    public long putRemotePrivateProject(RemoteProject projectData) {

        SQLiteDatabase db = this.database.getWritableDatabase();
        long projectId;
        ContentValues values = new ContentValues();
        // Same row as putRemoteProject, except that private is TRUE.
        values.put(" private", Queries.TRUE);
        values.put(" project_id", projectData.getProject_id());
        values.put(" keycode", projectData.getKeycode());
        values.put(" project_variant_id", projectData.getProjectVariantId());
        values.put(" company_id", projectData.getCompanyId());
        values.put(" company_name", projectData.getCompanyName());
        values.put(" company_logo", projectData.getCompanyLogo());
        values.put(" customer_name", projectData.getCustomerName());
        values.put(" description", projectData.getDescription());
        values.put(" project_date", projectData.getProjectDate());
        values.put(" modification_date", projectData.getModificationDate());
        values.put(" project_size", projectData.getProjectSize());
        values.put(" project_type", projectData.getProjectType());
        values.put(" project_updated", projectData.getProjectUpdated());
        values.put(" default_navigation_quality", projectData.getDefaultNavigationQuality());
        values.put(" ratings", projectData.getRating());
        values.put(" n_download",projectData.getnDownloads());
        values.put(" preview", projectData.getPreview());
        values.put(" downloaded", Queries.FALSE);

        projectId = db.insertWithOnConflict("webproject",null,values, SQLiteDatabase.CONFLICT_REPLACE);

        db.close();

        return projectId;
    }

    @Override
    public long deleteLocalProject(Project project) {
        String where = " keycode" + "=?"
                + AND + " project_id" + "=?"
                + AND + " project_variant_id" + "=?";
        String[] whereArgs = {String.valueOf(project.getKeycode()), String.valueOf(project.getProject_id()),
                String.valueOf(project.getProjectVariantId())};
        SQLiteDatabase db = this.database.getWritableDatabase();
        ContentValues values = new ContentValues();
        // No row is deleted; only downloaded goes back to FALSE. A row with private FALSE or TRUE
        // returns to its remote listing, a TOKEN row appears in none, and attachment rows stay.
        values.put(" downloaded",Queries.FALSE);
        db.update("webproject",values,where,whereArgs);
        return 0;
    }

    /**
     * Writes one attachment row per attachment, keyed by the owning project's three ids, and
     * replaces any row with the same attachment primary key. The database is closed after the
     * loop.
     */
    private long putProjectAttachments(LocalProject p ) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        for(ProjectAttachment a : p.getAttachments()){
            ContentValues values = new ContentValues();
            values.put(TAttachment.C_PROJECT_ID, p.getProject_id());
            values.put(TAttachment.C_KEYCODE, p.getKeycode());
            values.put(TAttachment.C_PROJECT_VARIANT_ID, p.getProjectVariantId());
            values.put(TAttachment.C_TYPE, a.getType());
            values.put(TAttachment.C_N_PROJECT, a.getProjectNumber());
            values.put(TAttachment.C_NAME, a.getName());
            values.put(TAttachment.C_VARIANCE, a.getVariant());
            values.put(TAttachment.C_DESCRIPTION, a.getDescription());
            values.put(TAttachment.C_EDIT_DATE, a.getModificationDate());
            values.put(TAttachment.C_FILE_PATH_1, a.getFilePath1());
            values.put(TAttachment.C_FILE_PATH_2, a.getFilePath2());
            db.insertWithOnConflict(TAttachment.get().getName(),null,values,SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.close();
        return 0;
    }

    private List<ProjectAttachment> getAttachments(LocalProject p) {
        String[] select;
        String where;
        String[] whereArgs;
        List<ProjectAttachment> projectAttachments;

        select = new String[1];
        select[0] =  "*";
        where= TAttachment.C_KEYCODE + "=?"
                + AND + TAttachment.C_PROJECT_ID + "=?"
                + AND + TAttachment.C_PROJECT_VARIANT_ID + "=?";
        whereArgs = new String[]{String.valueOf(p.getKeycode()), String.valueOf(p.getProject_id()),
                String.valueOf(p.getProjectVariantId())};

        //querying
        SQLiteDatabase db = this.database.getReadableDatabase();
        // The column constants keep their leading space in the WHERE text, where SQL ignores it.
        // They are trimmed for getColumnIndex, which would not find the spaced names.
        Cursor c = db.query(TAttachment.get().getName(), select, where, whereArgs, null, null,null);
        // No attachment rows gives null, which getLocalProjects and getOneLocalProjectById pass to
        // addAttachment.
        if (c != null && c.moveToFirst()) {
            projectAttachments = new ArrayList<>(c.getCount());
            //processing response
            for(int i = 0; i < c.getCount(); i++) {

                // Values go to the constructor by position: type, number, name, variant,
                // description, both file paths, then edit date.
                projectAttachments.add(
                        new ProjectAttachment(
                                c.getInt(c.getColumnIndex(TAttachment.C_TYPE.trim())),
                                c.getInt(c.getColumnIndex(TAttachment.C_N_PROJECT.trim())),
                                c.getString(c.getColumnIndex(TAttachment.C_NAME.trim())),
                                c.getString(c.getColumnIndex(TAttachment.C_VARIANCE.trim())),
                                c.getString(c.getColumnIndex(TAttachment.C_DESCRIPTION.trim())),
                                c.getString(c.getColumnIndex(TAttachment.C_FILE_PATH_1.trim())),
                                c.getString(c.getColumnIndex(TAttachment.C_FILE_PATH_2.trim())),
                                c.getString(c.getColumnIndex(TAttachment.C_EDIT_DATE.trim()))
                ));
                c.moveToNext();
            }
        }
        else
            projectAttachments = null;
        if (c != null)
            c.close();

        return projectAttachments;
    }

    @Override
    public long putTokenProject(LocalProject p) {
        // Inserts or replaces the row as public and not downloaded, then closes the database. The
        // update below reopens it and sets downloaded to TRUE and private to TOKEN.
        this.putRemoteProject(p);
        String where = " keycode" + "=?"
                + AND + " project_id" + "=?"
                + AND + " project_variant_id" + "=?";
        String[] whereArgs = {String.valueOf(p.getKeycode()), String.valueOf(p.getProject_id()),
                String.valueOf(p.getProjectVariantId())};
        SQLiteDatabase db = this.database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(" downloaded",Queries.TRUE);
        values.put(" private",Queries.TOKEN);
        db.update("webproject",values,where,whereArgs);
        // Attachments are stored last, as in putLocalProject.
        putProjectAttachments(p);
        return 0;
    }
}
