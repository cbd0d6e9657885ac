// Stand-in for the host's operation option bag (named string variables passed to an operation).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

}
