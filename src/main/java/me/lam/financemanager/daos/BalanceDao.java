/*
 * Maps Balance objects to the BALANCE SQLite table through greenDAO's AbstractDao. Property
 * ordinals 0 to 8 fix both the column order in createTable and the cursor offsets in readEntity,
 * and bindValues uses the same order shifted to 1-based statement indexes. After an insert the
 * generated row id is written back into the entity, and attachEntity gives each attached entity
 * the owning DaoSession. The query methods build WhereConditions that pick rows by whether account
 * and tag group are set and by whether savings and expense are NULL, negative, zero or positive.
 */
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
public class BalanceDao extends AbstractDao<Balance, Long> {

    public static final String TABLENAME = "BALANCE";

    /**
     * Properties of entity Balance.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in the _id column; each ordinal must stay aligned
         * with the cursor offsets and bind indexes used below.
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
        // With an empty prefix the CREATE statements fail if the table or an index already exists;
        // IF NOT EXISTS makes the call repeatable.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // CURRENCY_CODE and DATE are NOT NULL, so a Balance needs both before insert; the amounts,
        // note, account, hide and tag group may be NULL, and the query methods treat NULL as a
        // state of its own.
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
        // These four indexes cover the columns that each query method filters on.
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
        // Stores the SQLite row id in the entity so later calls keyed by id reach that row.
        entity.setId(rowId);
        return rowId;
    }


    protected void bindValues(SQLiteStatement stmt, Balance entity) {
        // Clearing first matters because fields skipped below when null must end up as SQL NULL,
        // not as values left from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Statement indexes are 1-based, so index n+1 holds property ordinal n; a null id
            // stays unbound and SQLite assigns one.
            stmt.bindLong(1, id);
        }
        // Bound with no null check, as the column is NOT NULL; the date further down is likewise
        // required and stored as epoch milliseconds.
        stmt.bindString(2, entity.getCurrencyCode());

        Double savings = entity.getSavings();
        if (savings != null) {
            stmt.bindDouble(3, savings);
        }

        Double expense = entity.getExpense();
        if (expense != null) {
            stmt.bindDouble(4, expense);
        }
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
            // The boolean is stored as 1 or 0 in the INTEGER column.
            stmt.bindLong(8, hide ? 1L : 0L);
        }

        Long tagGroupId = entity.getTagGroupId();
        if (tagGroupId != null) {
            stmt.bindLong(9, tagGroupId);
        }
    }


    protected void attachEntity(Balance entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so it can reach its BalanceDao.
        entity.setDaoSession(daoSession);
    }


    public Long getKey(Balance entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }


    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset+0; the offset lets the row start partway through a wider cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }


    public Balance readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first so that NULL stays null instead of being
        // read as a number. Currency code and date skip the check because the schema forbids NULL
        // there.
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
    protected void readEntity(Cursor cursor, Balance entity, int offset) {
        // Refreshes an existing instance in place with the same offsets as the constructor path;
        // name and extras are not touched because they have no columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCurrencyCode(cursor.getString(offset + 1));
        entity.setSavings(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setExpense(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setDate(new Date(cursor.getLong(offset + 4)));
        entity.setNote(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAccount(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setHide(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setTagGroupId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
    }


    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public WhereCondition queryTaggedNonPositiveExpense() {
        // Each query method combines all its parts with AND on a fresh queryBuilder, and the
        // result can be passed to a query's where. A SQL comparison with NULL is never true, so
        // Expense.le(0) also leaves out rows whose EXPENSE is NULL.
        return queryBuilder().and(
                Properties.Account.isNull(), Properties.TagGroupId.isNotNull(),
                Properties.Savings.isNull(), Properties.Expense.le(0));
    }

    public WhereCondition queryTaggedSavingsAndExpense() {
        return queryBuilder().and(
                Properties.Account.isNull(), Properties.TagGroupId.isNotNull(),
                Properties.Savings.ge(0), Properties.Expense.ge(0));
    }

    public WhereCondition querySavingsWithAccount() {
        // Sets no condition on HIDE, so it returns both the rows of
        // queryUnhiddenSavingsWithAccount and those of queryHiddenSavingsWithAccount.
        return queryBuilder().and(
                Properties.Account.isNotNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.ge(0), Properties.Expense.isNull());
    }

    /**
     * Differs from queryHiddenSavingsWithAccount only in the Hide condition.
     */
    public WhereCondition queryUnhiddenSavingsWithAccount() {
        // HIDE NULL counts as not hidden, so the null test is ORed with the false test; the false
        // test alone would skip rows whose HIDE was never set.
        return queryBuilder().and(
                Properties.Account.isNotNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.ge(0), Properties.Expense.isNull(),
                queryBuilder().or(Properties.Hide.isNull(), Properties.Hide.eq(false))
        );
    }

    public WhereCondition queryHiddenSavingsWithAccount() {
        return queryBuilder().and(
                Properties.Account.isNotNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.ge(0), Properties.Expense.isNull(),
                Properties.Hide.eq(true)
        );
    }

    public WhereCondition queryDeposits() {
        // Expense must equal 0 exactly; for example SAVINGS -20, EXPENSE 0 with ACCOUNT set
        // matches.
        return queryBuilder().and(Properties.Account.isNotNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.lt(0), Properties.Expense.eq(0));
    }

    public WhereCondition queryAccountedSavingsAndExpense() {
        return queryBuilder().and(Properties.Account.isNotNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.ge(0), Properties.Expense.ge(0));
    }

    public WhereCondition queryTransfers() {
        // Picks negative savings with positive expense and no account or tag group, for example
        // SAVINGS -50 with EXPENSE 50.
        return queryBuilder().and(Properties.Account.isNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.lt(0), Properties.Expense.gt(0));
    }

    /**
     * Identical to queryTaggedSavingsAndExpense except for the TagGroupId condition.
     */
    public WhereCondition queryUntaggedSavingsAndExpense() {
        return queryBuilder().and(Properties.Account.isNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.ge(0), Properties.Expense.ge(0));
    }

    public WhereCondition queryUntaggedNegativeSavings() {
        // Savings of exactly 0 with NULL expense matches neither this nor
        // queryUntaggedPositiveSavings, since they use lt(0) and gt(0).
        return queryBuilder().and(Properties.Account.isNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.lt(0), Properties.Expense.isNull());
    }

    public WhereCondition queryUntaggedPositiveSavings() {
        return queryBuilder().and(Properties.Account.isNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.gt(0), Properties.Expense.isNull());
    }

    public WhereCondition queryUntaggedNegativeExpense() {
        // Likewise, EXPENSE exactly 0 with NULL savings matches neither this nor
        // queryUntaggedPositiveExpense.
        return queryBuilder().and(Properties.Account.isNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.isNull(), Properties.Expense.lt(0));
    }

    public WhereCondition queryUntaggedPositiveExpense() {
        return queryBuilder().and(Properties.Account.isNull(), Properties.TagGroupId.isNull(),
                Properties.Savings.isNull(), Properties.Expense.gt(0));
    }
}
