// Stand-in for the host's data model of an opened form: the form's data entity, its entries and change events.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void updateEntryCache(DynamicObjectCollection rows);
}
