// Stand-in for the host's message to send to users (title, content, receivers, channels, link).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Each setter only stores its value in a field, and the class has no getters, so nothing set here
 * can be read back through it.
 */
public class MessageInfo {
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private String tplScene;
    private String entityNumber;
    private Long bizDataId;
    private String operation;
    private List<Long> userIds;
    private String type;
    private String notifyType;
    private String contentUrl;

    public void setMessageTitle(ILocaleString messageTitle) { this.messageTitle = messageTitle; }
    public void setMessageContent(ILocaleString messageContent) { this.messageContent = messageContent; }
    public void setMessageTag(ILocaleString messageTag) { this.messageTag = messageTag; }
    public void setTplScene(String tplScene) { this.tplScene = tplScene; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public void setBizDataId(Long bizDataId) { this.bizDataId = bizDataId; }
    public void setOperation(String operation) { this.operation = operation; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public void setType(String type) { this.type = type; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
}
