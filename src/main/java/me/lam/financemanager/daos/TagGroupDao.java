/*
 * Maps TagGroup objects to rows of the TAG_GROUP table through greenDAO's AbstractDao. createTable
 * and dropTable manage the schema. bindValues writes an entity's fields into a prepared statement
 * by column position, while readEntity and readKey read them back from a cursor starting at a
 * given column offset. After an insert, updateKeyAfterInsert copies the generated row id into the
 * entity. Column order 0 id, 1 type, 2 name must match across Properties, the CREATE statement,
 * the binds and the cursor reads.
 */
package me.lam.financemanager.daos;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "TAG_GROUP".
 */
public class TagGroupDao extends AbstractDao<TagGroup, Long> {

    public static final String TABLENAME = "TAG_GROUP";
    /**
     * Kept so attachEntity can hand the session to each entity this DAO attaches.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity TagGroup.
     */
    public static class Properties {
        /**
         * Each ordinal is the column position: bindValues binds it at ordinal + 1, and readEntity
         * reads it at offset + ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
    }

    public TagGroupDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, both the table and the index statements get IF NOT EXISTS, so
        // running this on an existing schema does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TAG_GROUP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"NAME\" TEXT NOT NULL );"); // 2: name
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TAG_GROUP_NAME ON TAG_GROUP" +
                " (\"NAME\");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG_GROUP\"";
        db.execSQL(sql);
    }


    protected void bindValues(SQLiteStatement stmt, TagGroup entity) {
        // Clearing first matters because id is bound only when non-null; otherwise an id left from
        // the previous entity would stay bound. An unbound id goes in as NULL, so AUTOINCREMENT
        // picks the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getType());
        // NAME is NOT NULL, and Android's bindString rejects a null value with
        // IllegalArgumentException.
        stmt.bindString(3, entity.getName());
    }


    protected void attachEntity(TagGroup entity) {
        // The base class attaches the entity first, and then the entity receives the session.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }


    public Long getKey(TagGroup entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    

    public TagGroup readEntity(Cursor cursor, int offset) {
        // offset is the column where this entity's block begins. For example, offset 3 reads id
        // from 3, type from 4 and name from 5. isNull is checked so that a NULL _id stays null
        // instead of being read as a number.
        TagGroup entity = new TagGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.getString(offset + 2) // name
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, TagGroup entity, int offset) {
        // Refills an existing instance in place, using the same column layout as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setName(cursor.getString(offset + 2));
    }
    

    protected Long updateKeyAfterInsert(TagGroup entity, long rowId) {
        // The rowId returned by the insert becomes the entity's id and is also returned as the
        // key.
        entity.setId(rowId);
        return rowId;
    }
    

    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

}
