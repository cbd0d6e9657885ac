// Stand-in for the host's data entity wrapper used by operations, validators and convert rules.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : null;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
