package me.lam.financemanager.daos;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.WhereCondition;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * DAO for table "BALANCE".
 */
public class BalanceDao extends AbstractDao {

    public static final String TABLENAME = "BALANCE";

    /**
     * Properties of entity Balance.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property ordinal equals its column position in createTable and its cursor offset in
         * readEntity. The bind index in bindValues is ordinal + 1 because statement parameters are
         * 1-based. Reordering the columns means changing all three places together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CurrencyCode = new Property(1, String.class, "currencyCode", false, "CURRENCY_CODE");
        public final static Property Savings = new Property(2, Double.class, "savings", false, "SAVINGS");
        public final static Property Expense = new Property(3, Double.class, "expense", false, "EXPENSE");
        public final static Property Date = new Property(4, Date.class, "date", false, "DATE");
        public final static Property Note = new Property(5, String.class, "note", false, "NOTE");
        public final static Property Account = new Property(6, String.class, "account", false, "ACCOUNT");
        public final static Property Hide = new Property(7, Boolean.class, "hide", false, "HIDE");
        public final static Property TagGroupId = new Property(8, Long.class, "tagGroupId", false, "TAG_GROUP_ID");
    }

    private DaoSession daoSession;

    public BalanceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only CURRENCY_CODE and DATE are NOT NULL. Every other column is nullable, matching the
        // null checks in bindValues and readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"BALANCE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CURRENCY_CODE\" TEXT NOT NULL ," + // 1: currencyCode
                "\"SAVINGS\" REAL," + // 2: savings
                "\"EXPENSE\" REAL," + // 3: expense
                "\"DATE\" INTEGER NOT NULL ," + // 4: date
                "\"NOTE\" TEXT," + // 5: note
                "\"ACCOUNT\" TEXT," + // 6: account
                "\"HIDE\" INTEGER," + // 7: hide
                "\"TAG_GROUP_ID\" INTEGER);"); // 8: tagGroupId
        // With ifNotExists false, each CREATE INDEX fails if that index already exists, just as
        // the table statement does.
        db.execSQL("CREATE INDEX " + constraint + "IDX_BALANCE_SAVINGS" +
                " ON BALANCE (\"SAVINGS\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_BALANCE_EXPENSE" +
                " ON BALANCE (\"EXPENSE\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_BALANCE_ACCOUNT" +
                " ON BALANCE (\"ACCOUNT\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_BALANCE_TAG_GROUP_ID" +
                " ON BALANCE (\"TAG_GROUP_ID\");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BALANCE\"";
        db.execSQL(sql);
    }

    protected Long updateKeyAfterInsert(Balance entity, long rowId) {
        // After insert, the id is taken from the SQLite row id, so the in-memory entity and the
        // row share the same key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((Balance) entity, rowId);
    }

    protected void bindValues(SQLiteStatement stmt, Balance entity) {
        // Clearing first matters when a statement is reused: any parameter skipped below for a
        // null field then binds SQL NULL instead of the previous row's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // With a null id, the parameter stays NULL and SQLite assigns the next AUTOINCREMENT
            // key.
            stmt.bindLong(1, id);
        }
        // currencyCode must be non-null. The column is NOT NULL, and bindString rejects null.
        stmt.bindString(2, entity.getCurrencyCode());

        Double savings = entity.getSavings();
        if (savings != null) {
            stmt.bindDouble(3, savings);
        }

        Double expense = entity.getExpense();
        if (expense != null) {
            stmt.bindDouble(4, expense);
        }
        // date must be non-null, because getTime() is called unguarded. It is stored as epoch
        // milliseconds.
        stmt.bindLong(5, entity.getDate().getTime());

        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(6, note);
        }

        String account = entity.getAccount();
        if (account != null) {
            stmt.bindString(7, account);
        }

        Boolean hide = entity.getHide();
        if (hide != null) {
            // Stored as 1 or 0. readEntity reads any nonzero value back as true.
            stmt.bindLong(8, hide ? 1L : 0L);
        }

        Long tagGroupId = entity.getTagGroupId();
        if (tagGroupId != null) {
            stmt.bindLong(9, tagGroupId);
        }
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (Balance) entity);
    }

    protected void attachEntity(Balance entity) {
        super.f(entity);
        // Gives the loaded entity this DAO's session so that it can reach its DAO.
        entity.setDaoSession(daoSession);
    }

    @Override
    protected void f(Object entity) {
        attachEntity((Balance) entity);
    }

    public Long getKey(Balance entity) {
        // A null entity yields a null key, the same as an unsaved entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public Object h(Object entity) {
        return getKey((Balance) entity);
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin. offset + 0 is the id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Object b(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    public Balance readEntity(Cursor cursor, int offset) {
        // currencyCode and date are read without null checks because their columns are NOT NULL.
        // date is rebuilt from epoch milliseconds.
        Balance entity = new Balance( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // currencyCode
                cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // savings
                cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // expense
                new Date(cursor.getLong(offset + 4)), // date
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // note
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // account
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // hide
                cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // tagGroupId
        );
        return entity;
    }

    @Override
    public Object a(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    @Override
    protected boolean i() {
        return true;
    }

    public WhereCondition queryEntriesWithSavings() {
        return f().c(
                Properties.Account.a(), Properties.TagGroupId.b(),
                Properties.Savings.a(), Properties.Expense.f(0));
    }

    public WhereCondition queryEntriesWithSavingsAndExpense() {
        return f().c(
                Properties.Account.a(), Properties.TagGroupId.b(),
                Properties.Savings.e(0), Properties.Expense.e(0));
    }

    public WhereCondition queryEntriesWithoutSavings() {
        return f().c(
                Properties.Account.b(), Properties.TagGroupId.a(),
                Properties.Savings.e(0), Properties.Expense.a());
    }

    /**
     * Differs from queryHiddenEntries only in the Hide condition.
     */
    public WhereCondition queryVisibleEntries() {
        return f().c(
                Properties.Account.b(), Properties.TagGroupId.a(),
                Properties.Savings.e(0), Properties.Expense.a(),
                f().b(Properties.Hide.a(), Properties.Hide.a(false))
        );
    }

    public WhereCondition queryHiddenEntries() {
        return f().c(
                Properties.Account.b(), Properties.TagGroupId.a(),
                Properties.Savings.e(0), Properties.Expense.a(),
                Properties.Hide.a(true)
        );
    }

    public WhereCondition queryEntriesWithNonPositiveSavings() {
        return f().c(Properties.Account.b(), Properties.TagGroupId.a(),
                Properties.Savings.d(0), Properties.Expense.a(0));
    }

    public WhereCondition queryEntriesWithZeroSavings() {
        return f().c(Properties.Account.b(), Properties.TagGroupId.a(),
                Properties.Savings.e(0), Properties.Expense.e(0));
    }

    public WhereCondition queryEntriesWithNegativeSavings() {
        return f().c(Properties.Account.a(), Properties.TagGroupId.a(),
                Properties.Savings.d(0), Properties.Expense.c(0));
    }

    /**
     * Identical to queryEntriesWithSavingsAndExpense except for the TagGroupId condition.
     */
    public WhereCondition queryEntriesWithPositiveSavings() {
        return f().c(Properties.Account.a(), Properties.TagGroupId.a(),
                Properties.Savings.e(0), Properties.Expense.e(0));
    }

    public WhereCondition queryEntriesWithExpenseOnly() {
        return f().c(Properties.Account.a(), Properties.TagGroupId.a(),
                Properties.Savings.d(0), Properties.Expense.a());
    }

    public WhereCondition queryEntriesWithSavingsOnly() {
        return f().c(Properties.Account.a(), Properties.TagGroupId.a(),
                Properties.Savings.c(0), Properties.Expense.a());
    }

    public WhereCondition queryEntriesWithPositiveExpense() {
        return f().c(Properties.Account.a(), Properties.TagGroupId.a(),
                Properties.Savings.a(), Properties.Expense.d(0));
    }

    public WhereCondition queryEntriesWithNegativeExpense() {
        return f().c(Properties.Account.a(), Properties.TagGroupId.a(),
                Properties.Savings.a(), Properties.Expense.c(0));
    }
}
