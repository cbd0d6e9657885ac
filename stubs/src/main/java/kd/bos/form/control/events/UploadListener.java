// Stand-in for the host's listener of attachment uploads (no call the code makes needs a method).
package kd.bos.form.control.events;

public interface UploadListener {
}
