/*
 * Names two kinds of tag: income and expense.
 */
package me.lam.financemanager.daos;

public enum TagType {
    INCOME, // = 0
    EXPENSE// = 1
}
