// Stand-in for the host's message to send to users (title, content, receivers, channels, link).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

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

    public ILocaleString getMessageTitle() { return messageTitle; }
    public void setMessageTitle(ILocaleString messageTitle) { this.messageTitle = messageTitle; }
    public ILocaleString getMessageContent() { return messageContent; }
    public void setMessageContent(ILocaleString messageContent) { this.messageContent = messageContent; }
    public ILocaleString getMessageTag() { return messageTag; }
    public void setMessageTag(ILocaleString messageTag) { this.messageTag = messageTag; }
    public String getTplScene() { return tplScene; }
    public void setTplScene(String tplScene) { this.tplScene = tplScene; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public Long getBizDataId() { return bizDataId; }
    public void setBizDataId(Long bizDataId) { this.bizDataId = bizDataId; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getNotifyType() { return notifyType; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
}
