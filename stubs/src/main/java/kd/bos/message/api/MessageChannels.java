// Stand-in for the host's names of message channels.
package kd.bos.message.api;

public final class MessageChannels {
    public static final String MC = "msgcenter";
    public static final String SMS = "sms";
    public static final String EMAIL = "email";
    public static final String YUNZHIJIA = "yunzhijia";

    private MessageChannels() {
    }
}
