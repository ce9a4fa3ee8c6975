/*
 * Refreshes both badges on the main screen: unread non-talk messages set the message badge, and
 * unread talk messages set the chat badge.
 */
package com.dalvilia.apps.talk.screens;

final class ReloadRunnable implements Runnable {
    final MainActivity activity;

    ReloadRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateMessageBadge(this.activity.messageDatabase.countUnreadNonTalk());
        this.activity.updateChatBadge(this.activity.messageDatabase.countUnreadTalk());
   }
}
