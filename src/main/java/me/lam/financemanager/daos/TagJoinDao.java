/*
 * Maps TagJoin objects to rows of the TAG_JOIN table through greenDAO's AbstractDao. createTable
 * builds the table and one index on each id column, and dropTable removes the table. bindValues
 * writes a link into a prepared statement by position. readEntity and readKey read it back from a
 * cursor at a column offset, and updateKeyAfterInsert stores the generated row id. Unlike
 * TagGroupDao, no session is kept, and entities are not given one when attached.
 */
package me.lam.financemanager.daos;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "TAG_JOIN".
 */
public class TagJoinDao extends AbstractDao<TagJoin, Long> {

    public static final String TABLENAME = "TAG_JOIN";

    /**
     * Properties of entity TagJoin.
     */
    public static class Properties {
        /**
         * The ordinals are column positions: bind index is ordinal + 1, and the cursor column is
         * offset + ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TagId = new Property(1, long.class, "tagId", false, "TAG_ID");
        public final static Property TagGroupId = new Property(2, long.class, "tagGroupId", false, "TAG_GROUP_ID");
    }


    public TagJoinDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The IF NOT EXISTS choice applies to the table and to both index statements, so repeating
        // the call with true is harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TAG_JOIN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TAG_ID\" INTEGER NOT NULL ," + // 1: tagId
                "\"TAG_GROUP_ID\" INTEGER NOT NULL );"); // 2: tagGroupId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_TAG_JOIN_TAG_ID ON TAG_JOIN" +
                " (\"TAG_ID\");");
        // Each side of the link gets its own index, so lookups by tag or by group need not scan
        // the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TAG_JOIN_TAG_GROUP_ID ON TAG_JOIN" +
                " (\"TAG_GROUP_ID\");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG_JOIN\"";
        db.execSQL(sql);
    }


    public Long getKey(TagJoin entity) {
        // Returns null for a null entity instead of throwing.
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
    

    protected void bindValues(SQLiteStatement stmt, TagJoin entity) {
        // Bindings are cleared because id is bound only when present; otherwise a previous
        // entity's id could leak into this insert. A NULL id lets AUTOINCREMENT assign the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTagId());
        stmt.bindLong(3, entity.getTagGroupId());
    }


    public TagJoin readEntity(Cursor cursor, int offset) {
        // Reads three columns from offset on; for example, offset 0 gives id 0, tagId 1 and
        // tagGroupId 2. A NULL _id maps to null instead of a number.
        TagJoin entity = new TagJoin( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // tagId
            cursor.getLong(offset + 2) // tagGroupId
        );
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, TagJoin entity, int offset) {
        // Same column layout as the constructor-based readEntity, but fills an existing object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTagId(cursor.getLong(offset + 1));
        entity.setTagGroupId(cursor.getLong(offset + 2));
    }
    

    protected Long updateKeyAfterInsert(TagJoin entity, long rowId) {
        // Copies the inserted rowId into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    

    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

}
