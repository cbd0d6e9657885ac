// Stand-in for the host's base class of write-back plug-ins (no event of it is used by the project).
package kd.bos.entity.botp.plugin;

public abstract class AbstractWriteBackPlugIn {
}
