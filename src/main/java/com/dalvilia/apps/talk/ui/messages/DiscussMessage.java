/*
 * Value for one discussion row; signal and notice are set after construction to switch it to the
 * signal layout.
 */
package com.dalvilia.apps.talk.ui.messages;

public final class DiscussMessage {
        public boolean incoming;
        public String body;
        String extra = "";
        public boolean signal = false;
        public boolean notice = false;

        public DiscussMessage(boolean left, String body, String extra) {
            super();
            this.incoming = left;
            this.body = body;
            this.extra = extra;

        }
}
