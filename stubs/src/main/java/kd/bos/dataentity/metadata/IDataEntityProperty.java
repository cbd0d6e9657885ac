// Stand-in for the host's property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();
}
