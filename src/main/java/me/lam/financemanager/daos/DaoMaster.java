/*
 * Central greenDAO entry point for schema version 1, which creates or drops the balance, tag, tag
 * group and tag join tables through each DAO's static methods. Its constructor registers the four
 * DAO classes so the inherited config map is filled, and newSession hands that map to a fresh
 * DaoSession. The nested helpers tie table creation and upgrade to SQLiteOpenHelper's lifecycle.
 */
package me.lam.financemanager.daos;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        BalanceDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        TagGroupDao.createTable(db, ifNotExists);
        TagJoinDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        BalanceDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        TagGroupDao.dropTable(db, ifExists);
        TagJoinDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // Passing SCHEMA_VERSION makes SQLiteOpenHelper call onUpgrade when it opens a
            // database stored with a lower version.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false leaves out IF NOT EXISTS, as onCreate runs when the database is first created
            // and holds none of these tables.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends OpenHelper {

        protected DevOpenHelper() {
            super(null, null, null);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps the drop from failing on a table absent from the old schema;
            // onCreate then rebuilds every table empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets a DaoConfig in daoConfigMap, which each new session copies.
        registerDaoClass(BalanceDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(TagGroupDao.class);
        registerDaoClass(TagJoinDao.class);
    }

    public DaoSession newSession() {
        // Session scope means loads of the same id within one session resolve to a single cached
        // instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
