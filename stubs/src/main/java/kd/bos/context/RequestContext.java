// Stand-in for the host's request context: current user, org and language, set by the stand-in host.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.standin.Store;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The name of the current user's bos_user row in the store ("" when there is none). */
    public String getUserName() {
        DynamicObject user = Store.load("bos_user", currUserId);
        return user == null ? "" : user.getString("name");
    }

    public Lang getLang() {
        return lang;
    }
}
