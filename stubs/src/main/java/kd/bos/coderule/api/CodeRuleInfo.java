// Stand-in for the host's coding rule of an entity: a prefix and a serial number of a fixed length.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String bizObjectId;
    private final String prefix;
    private final int serialLength;
    private int lastSerial;

    public CodeRuleInfo(String bizObjectId, String prefix, int serialLength) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }

    public synchronized int nextSerial() {
        return ++lastSerial;
    }
}
