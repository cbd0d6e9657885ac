// Stand-in for the host's description of the list filter panel handed to filterContainerInit.
package kd.bos.filter;

import java.util.List;

public class FilterContainerInitEvent {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
