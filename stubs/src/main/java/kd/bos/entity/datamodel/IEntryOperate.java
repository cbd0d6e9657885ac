// Stand-in for the host's entry operations of a data model (move and delete several rows).
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    void moveEntryRowsUp(String entryKey, int[] rowIndexes);

    void moveEntryRowsDown(String entryKey, int[] rowIndexes);

    void deleteEntryRows(String entryKey, int[] rowIndexes);
}
