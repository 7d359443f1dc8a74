/*
 * Holds one row of the BALANCE table: currency, savings and expense amounts, date, note, account,
 * hide flag and tag group id, plus in-memory extras and a name that are not stored in the table.
 * BalanceDao fills it through the full constructor or the setters and reads it back through the
 * getters. The is... predicates classify a row by whether each amount is null or positive, zero or
 * negative, and whether an account and a tag group are set. These are the same kinds of checks
 * that BalanceDao's query methods express in SQL.
 */
package me.lam.financemanager.daos;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.Date;

/**
 * Container of income/expense.
 */
public class Balance implements Serializable {

    public static final String SPLIT_TAG = ", ";

    private Long id;
    private String currencyCode;
    private Double savings;
    private Double expense;
    private Date date;
    private String note;
    private String account;
    private Boolean hide;
    private Long tagGroupId;

    /**
     * Per-key side values kept only in memory. The field is transient, so a deserialized Balance
     * starts with null extras, which getExtra and getExtrasText treat as empty; setExtra creates
     * the map on first use.
     */
    private transient SparseArray<Object> extras;
    /**
     * Not one of the columns BalanceDao binds or reads, so it lives only in this object and its
     * serialized form.
     */
    private String name;

    private transient DaoSession daoSession;

    private transient BalanceDao balanceDao;

    /**
     * Copy of tagGroupId taken whenever setTagGroup runs; setTagGroupId changes neither this field
     * nor tagGroup.
     */
    private Long cachedTagGroupId;

    private TagGroup tagGroup;

    public Balance() {
    }

    public Balance(Long id, String currencyCode, Double savings, Double expense, Date date,
            String note, String account, Boolean hide, Long tagGroupId) {
        this.id = id;
        this.currencyCode = currencyCode;
        this.savings = savings;
        this.expense = expense;
        this.date = date;
        this.note = note;
        this.account = account;
        this.hide = hide;
        this.tagGroupId = tagGroupId;
    }

    /**
     * Returns null both when no extras exist and when the key is absent, since SparseArray.get
     * yields null for a missing key.
     */
    public Object getExtra(int key) {
        if (extras != null && extras.size() > 0) {
            return extras.get(key);
        } else {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Putting a key that is already present replaces its value.
     */
    public void setExtra(int key, Object value) {
        if (extras == null) {
            extras = new SparseArray<>();
        }
        extras.put(key, value);
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }

    public void setSavings(Double savings) {
        this.savings = savings;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void setDaoSession(DaoSession daoSession) {
        // Caches the session's BalanceDao; a null session clears both references.
        this.daoSession = daoSession;
        balanceDao = daoSession != null ? daoSession.getBalanceDao() : null;
    }

    public void setTagGroup(TagGroup tagGroup) {
        // Locks on this instance so tagGroup, tagGroupId and cachedTagGroupId change together; a
        // null group sets both ids to null.
        synchronized (this) {
            this.tagGroup = tagGroup;
            tagGroupId = tagGroup == null ? null : tagGroup.getId();
            cachedTagGroupId = tagGroupId;
        }
    }

    public void clearExtras() {
        // Empties the map but keeps it allocated; a map that was never created is left null.
        if (extras != null) {
            extras.clear();
        }
    }

    public void setExpense(Double expense) {
        this.expense = expense;
    }

    public void setTagGroupId(Long tagGroupId) {
        this.tagGroupId = tagGroupId;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Appends values in ascending key order with no separator, so extras {1:"food", 3:"lunch"}
     * give "foodlunch", and a null value adds the text "null". Absent or empty extras give an
     * empty string.
     */
    public String getExtrasText() {
        StringBuilder sb = new StringBuilder();
        if (extras != null && extras.size() > 0) {
            int size = extras.size();
            for (int i = 0; i < size; i++) {
                sb.append(extras.get(extras.keyAt(i)));
            }
        }
        return sb.toString();
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Long getId() {
        return id;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Only objects of exactly this class can match, and identity rests on id alone, so two
     * balances whose ids are both null compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Balance balance = (Balance) o;

        return id != null ? id.equals(balance.id) : balance.id == null;
    }

    public Double getSavings() {
        return savings;
    }

    public Double getExpense() {
        return expense;
    }

    /**
     * The savings account's part of this row, as the balances page names it.
     */
    public Double getSavingsAccountBalance() {
        return savings;
    }

    public void setSavingsAccountBalance(Double savings) {
        this.savings = savings;
    }

    /**
     * The expense account's part of this row, as the balances page names it.
     */
    public Double getExpenseAccountBalance() {
        return expense;
    }

    public void setExpenseAccountBalance(Double expense) {
        this.expense = expense;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: the hash of id, or 0 when id is null.
        return id != null ? id.hashCode() : 0;
    }

    public String getNote() {
        return note;
    }

    public String getAccount() {
        return account;
    }

    public Boolean getHide() {
        return hide;
    }

    public Long getTagGroupId() {
        return tagGroupId;
    }

    public boolean isTaggedNonPositiveExpense() {
        // Matches an expense-only row (savings null) of zero or less, with no account and a tag
        // group. For example, expense -12.5 with account null and tagGroupId 4 passes, while
        // expense 3 fails.
        return getSavings() == null && getExpense() != null && getExpense() <= 0 && TextUtils
                .isEmpty(getAccount()) && getTagGroupId() != null;
    }

    public boolean isTaggedSavingsAndExpense() {
        return getSavings() != null && getSavings() >= 0 && getExpense() != null
                && getExpense() >= 0
                && TextUtils.isEmpty(getAccount()) && getTagGroupId() != null;
    }

    public boolean isUnhiddenSavingsWithAccount() {
        // Unlike the other predicates this one also reads hide, where null counts as not hidden.
        // Savings of exactly 0 qualifies because the test is >= 0.
        return getSavings() != null && getSavings() >= 0 && getExpense() == null && !TextUtils
                .isEmpty(getAccount()) && getTagGroupId() == null && (getHide() == null
                || !getHide());
    }

    public boolean isDeposit() {
        // Requires negative savings with expense exactly 0, an account and no tag group. Savings
        // -20, expense 0 and account set passes; expense 0.01 does not.
        return getSavings() != null && getSavings() < 0 && getExpense() != null && getExpense()
                == 0 && !TextUtils.isEmpty(getAccount()) && getTagGroupId() == null;
    }

    public boolean isAccountedSavingsAndExpense() {
        return getSavings() != null && getSavings() >= 0 && getExpense() != null
                && getExpense() >= 0
                && !TextUtils.isEmpty(getAccount()) && getTagGroupId() == null;
    }

    public boolean isTransfer() {
        // Besides opposite signs, the two amounts must cancel: savings -50 with expense 50 sums to
        // 0 and passes, while -50 with 49.99 fails.
        return getSavings() != null && getSavings() < 0 && getExpense() != null && getExpense() > 0
                && getSavings() + getExpense() == 0 && TextUtils.isEmpty(getAccount())
                && getTagGroupId() == null;
    }

    public boolean isUntaggedSavingsAndExpense() {
        // Same amount tests as isTaggedSavingsAndExpense but requires tagGroupId to be null;
        // isAccountedSavingsAndExpense instead requires a non-empty account.
        return getSavings() != null && getSavings() >= 0 && getExpense() != null
                && getExpense() >= 0
                && TextUtils.isEmpty(getAccount()) && getTagGroupId() == null;
    }

    public boolean isUntaggedNegativeSavings() {
        return getSavings() != null && getSavings() < 0 && getExpense() == null
                && TextUtils.isEmpty(getAccount()) && getTagGroupId() == null;
    }

    @Override
    public String toString() {
        // Extras appear under the label keywords, built by getExtrasText.
        return "Balance{"
                + "id=" + id
                + ", currencyCode='" + currencyCode + '\''
                + ", savings=" + savings
                + ", expense=" + expense
                + ", date=" + date
                + ", note='" + note + '\''
                + ", account='" + account + '\''
                + ", hide='" + hide + '\''
                + ", tagGroupId=" + tagGroupId
                + ", keywords=" + getExtrasText()
                + '}';
    }

    public boolean isUntaggedPositiveSavings() {
        // The negative variant above uses < 0 and this one > 0, so savings of exactly 0 with null
        // expense satisfies neither.
        return getSavings() != null && getSavings() > 0 && getExpense() == null
                && TextUtils.isEmpty(getAccount()) && getTagGroupId() == null;
    }

    public boolean isUntaggedNegativeExpense() {
        return getSavings() == null && getExpense() != null && getExpense() < 0 && TextUtils
                .isEmpty(getAccount()) && getTagGroupId() == null;
    }

    public boolean isUntaggedPositiveExpense() {
        // Expense exactly 0 with null savings matches neither this nor isUntaggedNegativeExpense;
        // among the expense-only predicates only isTaggedNonPositiveExpense admits 0.
        return getSavings() == null && getExpense() != null && getExpense() > 0 && TextUtils
                .isEmpty(getAccount()) && getTagGroupId() == null;
    }
}
