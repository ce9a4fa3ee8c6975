// Stand-in for EnhancedListView's dismiss callback (de.timroes.android.listview, obfuscated name).
package de.timroes.android.listview;

public interface h {

    /** Removes the row at position; returns what undoes or completes that removal, or null. */
    n a(int position);
}
