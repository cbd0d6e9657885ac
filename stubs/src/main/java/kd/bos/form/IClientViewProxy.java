// Stand-in for the host's client proxy of a view: calls sent to client controls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
