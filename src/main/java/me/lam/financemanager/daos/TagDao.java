/*
 * Maps Tag objects to the TAG table with greenDAO, using property ordinals 0 to 3 as cursor
 * offsets and, shifted up by one, as statement bind indexes. Every column but the key is NOT NULL,
 * so bindValues binds type, name and date without checks, the date as epoch milliseconds. Inserted
 * tags get their row id written back, and loaded ones are attached to the owning DaoSession.
 */
package me.lam.financemanager.daos;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * DAO for table "TAG".
 */
public class TagDao extends AbstractDao<Tag, Long> {

    public static final String TABLENAME = "TAG";

    /**
     * Properties of entity Tag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Date = new Property(3, Date.class, "date", false, "DATE");
    }

    private DaoSession daoSession;

    public TagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Without IF NOT EXISTS the CREATE fails when the table is already present.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"TAG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"DATE\" INTEGER NOT NULL );"); // 3: date
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG\"";
        db.execSQL(sql);
    }

    protected Long updateKeyAfterInsert(Tag entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }


    protected void bindValues(SQLiteStatement stmt, Tag entity) {
        // Clearing earlier bindings means a null id stays unbound and SQLite assigns the
        // AUTOINCREMENT key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getType());
        // Name and date must be non-null here to match their NOT NULL columns.
        stmt.bindString(3, entity.getName());
        stmt.bindLong(4, entity.getDate().getTime());
    }


    protected void attachEntity(Tag entity) {
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }


    public Long getKey(Tag entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }


    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }


    public Tag readEntity(Cursor cursor, int offset) {
        // Only the key column is null-checked, since the schema makes the other three NOT NULL.
        Tag entity = new Tag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.getString(offset + 2), // name
            new Date(cursor.getLong(offset + 3)) // date
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Tag entity, int offset) {
        // Overwrites every stored field of an existing instance using the same offsets as the
        // constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setDate(new Date(cursor.getLong(offset + 3)));
    }


    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
