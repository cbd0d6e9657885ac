// Stand-in for the host's entry property: the rows of an entry (or sub-entry) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private boolean tree;

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }
}
