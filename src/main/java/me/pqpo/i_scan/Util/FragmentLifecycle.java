/*
 * Callback pair that a tab's fragment implements to learn it was left or shown.
 */
package me.pqpo.i_scan.Util;

/**
 * 分頁切換時通知 fragment
 */
public interface FragmentLifecycle {
    void onPauseFragment();

    void onResumeFragment();
}
