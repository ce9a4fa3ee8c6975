// Stand-in for EnhancedListView's undoable (de.timroes.android.listview, obfuscated name).
package de.timroes.android.listview;

public abstract class n {

    /** Undoes the dismiss. */
    public abstract void a();

    /** The text shown beside the undo button. */
    public abstract String b();

    /** Completes the dismiss once it can no longer be undone. */
    public abstract void c();
}
