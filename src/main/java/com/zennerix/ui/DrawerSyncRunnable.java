/*
 * Posted by NavigationDrawerFragment.setUp so the fragment's drawer toggle syncs its indicator on
 * a later pass of the UI thread.
 */
package com.zennerix.ui;

class DrawerSyncRunnable implements Runnable {
    final NavigationDrawerFragment fragment;

    DrawerSyncRunnable(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.drawerToggle.syncState();
    }
}
