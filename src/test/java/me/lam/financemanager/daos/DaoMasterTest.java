/*
 * Stores an expense linked to a tag group, plus an untagged USD balance, in an in-memory database
 * through the generated DAOs. It then queries by currency and tag group and checks the single
 * expense it reads back, field by field.
 */
package me.lam.financemanager.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaoMasterTest {

    @Test
    public void expenseWithTagGroupIsStoredAndFoundByItsColumns() {
        // create(null) gives an in-memory database, so each run starts empty; false creates the
        // tables without IF NOT EXISTS.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DaoMaster.createAllTables(db, false);
        DaoSession session = new DaoMaster(db).newSession();

        TagGroup group = new TagGroup(null, TagType.EXPENSE.ordinal(), "[1]");
        session.getTagGroupDao().insert(group);
        // The insert above filled in the group's id, which the expense takes as its tag group.
        Balance expense = new Balance(null, "EUR", null, -12.5, new Date(1000L), "lunch", null, null, group.getId());
        session.getBalanceDao().insert(expense);
        // This USD row has no tag group, so the query must leave it out.
        session.getBalanceDao().insert(new Balance(null, "USD", 3.0, 2.0, new Date(2000L), null, null, null, null));

        List<Balance> found = session.getBalanceDao().queryBuilder()
                .where(BalanceDao.Properties.CurrencyCode.eq("EUR"), BalanceDao.Properties.TagGroupId.eq(group.getId()))
                .list();
        assertEquals(1, found.size());
        Balance read = found.get(0);
        // A delta of 0 holds because -12.5 is exact in binary.
        assertEquals(-12.5, read.getExpense(), 0);
        assertEquals("lunch", read.getNote());
        assertEquals(1000L, read.getDate().getTime());
        assertTrue(read.isTaggedNonPositiveExpense());
    }
}
