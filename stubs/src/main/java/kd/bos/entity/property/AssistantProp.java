// Stand-in for the host's assistant-data field property (basedata on assistant data of one group).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
