/*
 * Callbacks the application fires when an activity outside its package resumes or pauses.
 */
package me.lam.financemanager;

public interface ForegroundListener {
    void onBackground();

    void onForeground();
}
