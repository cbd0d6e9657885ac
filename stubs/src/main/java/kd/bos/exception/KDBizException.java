// Stand-in for the host's business exception (message shown to the user).
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }
}
