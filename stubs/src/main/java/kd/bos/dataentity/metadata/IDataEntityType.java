// Stand-in for the host's data entity type interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();
}
