// Stand-in for the host's error code (code and message).
package kd.bos.exception;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
