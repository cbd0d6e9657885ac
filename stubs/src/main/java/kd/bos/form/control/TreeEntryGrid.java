// Stand-in for the host's grid of a tree entry: the entry grid plus expanded nodes.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new LinkedHashSet<>();

    public void expand(int row) {
        expanded.add(row);
    }
}
