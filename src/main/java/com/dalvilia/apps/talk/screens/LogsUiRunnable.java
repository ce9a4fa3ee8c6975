/*
 * Reloads the log list on the UI thread in answer to a TextValue event, including the one posted
 * on resume, skipping a paused fragment.
 */
package com.dalvilia.apps.talk.screens;

final class LogsUiRunnable implements Runnable {
    final LogsFragment fragment;

    LogsUiRunnable(LogsFragment fragment) {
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
