/*
 * Reloads the log list on the UI thread in answer to a Models event, skipping a paused fragment.
 */
package com.dalvilia.apps.talk.screens;

final class LogsRefreshRunnable implements Runnable {
    final LogsFragment fragment;

    LogsRefreshRunnable(LogsFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public final void run() {
       // A paused fragment has closed its database.
       if (this.fragment.isResumed()) {
          this.fragment.loadLogs();
       }
   }
}
