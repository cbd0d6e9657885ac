/*
 * Drives the edit form of a project approval adjustment bill. When the form is opened with a
 * "projApprovalId" custom parameter, it copies attachments, base fields and the project's valid
 * objective from a source record. That source is the adjustment named by "proAdjustId" if one was
 * passed, otherwise the approval. The source's dynamic professional-field rows go as JSON into the
 * page cache, and a child form embedded in a container renders them. On save or submit the code
 * blocks a second unaudited adjustment for the same project, checks the dates and required dynamic
 * fields, then rebuilds the dynamic entry from that same cache, which is the state all these steps
 * share.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 项目立项调整基本信息编辑form
 */
public class ProApprovalAdjustEditPlugin extends AbstractPmasBillPlugin {

    /**
     * 动态字段缓存key
     */
    private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
    /**
     * 动态字段中group的key后缀
     */
    private static final String GROUPID_SUBFIX_KEY = "_groupId";
    /**
     * 动态字段界面中使用的控件id
     */
    private static final String DYNAMIC_FIELD_OUT_CONTAINER = "professionalpanelap";
    /**
     * 项目立项调整界面布局面板
     */
    private static final String BASEFLEXPANELAP = "baseflexpanelap";
    /**
     * 调整
     */
    private static final String ADJUST = "adjust";
    /**
     * 项目立项基本信息
     */
    private static final String APPROVAL = "approval";
    /**
     * 保存按钮标识
     */
    private static final String OPERATE_SAVE = "save";
    /**
     * 提交按钮标识
     */
    private static final String OPERATE_SUBMIT = "submit";

    /**
     * 附件面板key
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    /**
     *项目名称
     */
    private static final String PRONAME = "proname";
    @Override
    public void afterCreateNewData(EventObject e) {
        // Gives the new bill a primary key at creation, before any save.
        getModel().setValue("id", ORM.create().genLongId(getModel().getDataEntityType()));

        //从项目立项中取附件
        Object projApprovalId = this.getView().getFormShowParameter().getCustomParam("projApprovalId");
        // proAdjustId selects the attachment source: the earlier adjustment when it is given,
        // otherwise the approval named by projApprovalId.
        Object proAdjustId = this.getView().getFormShowParameter().getCustomParam("proAdjustId");

        if (projApprovalId != null) {
            List<Map<String, Object>> attachmens;
            if(proAdjustId != null){
                attachmens = AttachmentServiceHelper.getAttachments("pmas_pro_approvaladjust", proAdjustId, ATTACHMENTPANEL);
                if (attachmens != null && attachmens.size() > 0) {
                    // Each copied attachment has lastModified cleared and its URL set by the
                    // helper before it is uploaded to this bill's panel.
                    attachmens.forEach(attachment -> attachment.put("lastModified", null));
                    FileAttachmentHelper.setAttachmentUrl(attachmens);
                }
            }else {
                attachmens = AttachmentServiceHelper.getAttachments("pmas_pro_approval", projApprovalId, ATTACHMENTPANEL);
                if (attachmens != null && attachmens.size() > 0) {
                    attachmens.forEach(attachment -> attachment.put("lastModified", null));
                    FileAttachmentHelper.setAttachmentUrl(attachmens);
                }
            }

            // This runs whenever projApprovalId is present, so the panel gets whatever list the
            // service returned, including an empty one.
            AttachmentPanel panel = (AttachmentPanel) this.getControl(ATTACHMENTPANEL);
            panel.upload(attachmens);
            this.getView().updateView(ATTACHMENTPANEL);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Initial data comes from the source record named in the custom parameters; a bill
        // reopened from the database instead reads its own dynamic rows.
        super.beforeBindData(e);
        //取父页面数据作为初始数据
        Object projApprovalId = this.getView().getFormShowParameter().getCustomParam("projApprovalId");
        Object proAdjustId = this.getView().getFormShowParameter().getCustomParam("proAdjustId");
        if (projApprovalId != null) {
            DynamicObject appAdjust;
            if(proAdjustId != null){
                //立项新建调整，取专业字段数据
                appAdjust = BusinessDataServiceHelper.loadSingle(proAdjustId,"pmas_pro_approvaladjust");
                // The new bill's version is one above the source adjustment's, e.g. source version
                // 3 gives 4; when copying from an approval, version is not set here.
                BigDecimal version = appAdjust.getBigDecimal("version");
                BigDecimal newVersion = version.add(BigDecimal.ONE);
                getModel().setValue("version",newVersion);

                // Called for its side effect: it fills the page cache that createSpecPanel reads
                // below; if the cache already holds data, nothing is reloaded.
                getAllField(proAdjustId,ADJUST);
                ILocaleString proName = appAdjust.getLocaleString(PRONAME);
                // An adjustment without its own project name falls back to the name of its linked
                // project.
                if(proName == null){
                    proName = appAdjust.getDynamicObject("pro").getLocaleString("name");
                }
                getModel().setValue(PRONAME, proName);
                getModel().setValue("procondition", appAdjust.get("procondition"));

            }
            else {
                //立项新建调整，取专业字段数据
                appAdjust = BusinessDataServiceHelper.loadSingle(projApprovalId, "pmas_pro_approval");
                getAllField(projApprovalId, APPROVAL);
                getModel().setValue(PRONAME, appAdjust.getDynamicObject("pro").getLocaleString("name"));
                getModel().setValue("procondition", appAdjust.get("procondition"));
            }

            getModel().setValue("pro", appAdjust.get("pro"));
            getModel().setValue("parentpro", appAdjust.get("parentpro"));
            getModel().setValue("kind", appAdjust.get("kind"));
            getModel().setValue("org", appAdjust.get("org"));
            getModel().setValue("department", appAdjust.get("department"));
            getModel().setValue("syscreateorg", appAdjust.get("syscreateorg"));
            getModel().setValue("accountorg", appAdjust.get("accountorg"));
            getModel().setValue("planbegindate", appAdjust.get("planbegindate"));
            getModel().setValue("planenddate", appAdjust.get("planenddate"));
            getModel().setValue("proaddress", appAdjust.get("proaddress"));
            getModel().setValue("proadmindivision", appAdjust.get("proadmindivision"));


            // 设置项目目标
            QFilter proIdFilter = new QFilter("project", "=", appAdjust.getDynamicObject("pro").getPkValue());
            QFilter statusFilter = new QFilter("objstatus","=", ProjValidEnum.VALID.getValue());
            DynamicObject proObjective = BusinessDataServiceHelper.loadSingle("pmas_projectobjective", new QFilter[]{proIdFilter, statusFilter});
            if (proObjective != null){
                getModel().setValue("purpose", proObjective.get("objective"));
            }
        }
        else if (getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            //从立项调整列表打开已保存的调整单，取调整单专业字段数据
            getAllField(getModel().getDataEntity().getPkValue(),ADJUST);
        }

        //创建动态字段界面
        String info = getPageCache().get(CACHE_DYNAMIC_FIELD_INFO);
        // With cached field info the embedded dynamic-field form is shown; without it the
        // container is hidden.
        if(StringUtils.isNotEmpty(info)){
            createSpecPanel(info);
        }
        else{
            getView().setVisible(false, DYNAMIC_FIELD_OUT_CONTAINER);

        }
        //刷新界面
        this.getView().updateView(BASEFLEXPANELAP);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object proAdjustId = this.getView().getFormShowParameter().getCustomParam("proAdjustId");
        // When the bill was derived from an earlier adjustment, createorg is copied from it and
        // locked.
        if (proAdjustId != null) {
            DynamicObject lastVersion = BusinessDataServiceHelper.loadSingle(proAdjustId,"pmas_pro_approvaladjust");
            getView().setEnable(false, "createorg");
            getModel().setValue("createorg", lastVersion.get("createorg"));
        }
        BigDecimal version = getModel().getDataEntity().getBigDecimal("version");
        // createorg is also locked for any version above 2, e.g. version 3 locks it, version 2
        // does not.
        if (version.compareTo(new BigDecimal(2)) > 0 ) {
            getView().setEnable(false, "createorg");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OPERATE_SAVE:
            case OPERATE_SUBMIT:
                DynamicObject project = (DynamicObject) getModel().getValue("pro");
                // Any adjustment of the same project whose status is not CHECKED counts as still
                // open.
                QFilter filter = new QFilter("pro", "=", project.getPkValue());
                QFilter filter1 = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
                DynamicObject[] proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[]{filter, filter1});
                // A bill with no key (null or 0) is blocked by any open adjustment; a keyed bill
                // is blocked only when the first open record returned is a different bill.
                if(proAdjust.length > 0){
                    Long pkValue = (Long) getModel().getDataEntity().getPkValue();
                    if (pkValue == null || pkValue == 0) {
                        getView().showTipNotification(ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。", "ProApprovalAdjustEditPlugin_0",
                                "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    } else if (!proAdjust[0].getPkValue().equals(pkValue)) {
                        getView().showTipNotification(ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。", "ProApprovalAdjustEditPlugin_0",
                                "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                // Validation and the entry rebuild both read the same cached field list.
                validateAppBill(args);
                //同步专业字段到动态字段
                fillDynamicEntryEntry(args);
                break;
        }
    }

    /**
     * 保存、提交时，同步更新调整记录的专业字段内容
     *
     * @param args
     */
    private void fillDynamicEntryEntry(BeforeDoOperationEventArgs args) {

        // Rebuilds the dynamic entry from the cached field list, one row per cached map in cache
        // order.
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OPERATE_SAVE.equals(formOperate.getOperateKey()) ||
                OPERATE_SUBMIT.equals(formOperate.getOperateKey())) {
            List<HashMap<String, Object>> allField = getAllFieldFromCache();
            if (allField != null) {
                // Existing rows are deleted only when the cache has data; with no cache the entry
                // is left as it is.
                getModel().deleteEntryData("entryentity_dynamic");
                for (HashMap<String, Object> map : allField) {
                    String fieldKey = (String) map.get("fieldkey");
                    int row = getModel().createNewEntryRow("entryentity_dynamic");
                    getModel().setValue("fieldkey", fieldKey, row);
                    getModel().setValue("fieldname", map.get("showname"), row);
                    getModel().setValue("fieldtype", map.get("fieldtype"), row);
                    getModel().setValue("fieldvalue", map.get("fieldvalue"), row);
                    getModel().setValue("ismustinput", map.get("ismustinput"), row);
                    // Only assist-data fields carry a group, stored under the field key plus the
                    // "_groupId" suffix.
                    if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(map.get("fieldtype"))) {
                        getModel().setValue("group", map.get(fieldKey + GROUPID_SUBFIX_KEY), row);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached field list when present; otherwise loads the source (approval or
     * adjustment, chosen by type), converts its sorted dynamic rows to maps, and caches them as
     * JSON.
     */
    private List<HashMap<String, Object>> getAllField(Object pkValue,String type) {
        List<HashMap<String, Object>> allFieldFromCache = getAllFieldFromCache();
        if (allFieldFromCache != null) {
            return allFieldFromCache;
        }
        List<HashMap<String, Object>> result = new ArrayList<>();

        // Long-text fields sort after all other types; otherwise rows are ordered by seq. E.g. a
        // text field with seq 5 precedes a long-text field with seq 1, and two long-text fields
        // compare by seq.
        Comparator<DynamicObject> dynamicObjectComparator = (d1, d2) -> {
            //长文本类型排在后面
            String fieldType1 = (String) d1.get("fieldtype");
            String fieldType2 = (String) d2.get("fieldtype");
            if (!fieldType1.equals(fieldType2)) {
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
                    return 1;
                } else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
                    return -1;
                }
            }
            // 同类型字段按照seq字段升序排列
            Integer seq1 = (Integer) d1.get("seq");
            Integer seq2 = (Integer) d2.get("seq");


            // A negative difference places d1 first, giving ascending seq.
            return seq1 - seq2;
        };
        DynamicObject proObject;
        if(APPROVAL.equals(type)){
            proObject = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_pro_approval");
        }
        else {
            proObject = BusinessDataServiceHelper.loadSingle(pkValue,"pmas_pro_approvaladjust");
        }
        DynamicObjectCollection proFieldObjects = (DynamicObjectCollection) proObject.get("entryentity_dynamic");
        if (!proFieldObjects.isEmpty()) {
            proFieldObjects.sort(dynamicObjectComparator);
            for (DynamicObject proField : proFieldObjects) {
                HashMap<String, Object> map = new HashMap<>();
                String fieldKey = proField.getString("fieldkey");
                map.put("fieldkey", fieldKey);
                map.put("showname", proField.get("fieldname"));
                map.put("fieldtype", proField.get("fieldtype"));
                map.put("fieldvalue", proField.get("fieldvalue"));
                // ismustinput is stored as the string "true" or "false", which validateAppBill
                // compares against "true".
                map.put("ismustinput", Boolean.toString((Boolean) proField.get("ismustinput")));
                if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))) {
                    //辅助资料类型的字段需要多增加一个所属分组属性
                    map.put(fieldKey + GROUPID_SUBFIX_KEY, proField.get("group"));
                }
                result.add(map);
            }
        }
        // An empty result is not cached, so a later call loads from the database again.
        if (getPageCache() != null && !result.isEmpty()) {
            String fieldInfo = JSONObject.toJSONString(result);
            getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, fieldInfo);
        }
        return result;
    }

    /**
     * 从缓存中获取所有自定义字段信息，每次显示自定义字段隐藏面板，都需要调用一次这个方法初始化自定义字段
     * @return 自定义字段信息
     */
    private List<HashMap<String, Object>> getAllFieldFromCache() {
        //优先取表单参数，其次取页面缓存

        List<HashMap<String, Object>> result = null;
        String info;
        // A value passed in the form parameters wins and is copied into the page cache, so later
        // reads from either source agree.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_DYNAMIC_FIELD_INFO);
        if (StringUtils.isNotEmpty(customParam)) {
            info = customParam;
            getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, info);
        } else {
            info = getPageCache().get(CACHE_DYNAMIC_FIELD_INFO);
        }

        if(StringUtils.isNotEmpty(info)){
            JSONArray parse = JSONArray.parseArray(info);
            result = new ArrayList<>(10);
            // Each JSON object becomes a map whose values are all read back as strings.
            for (int i = 0; i <= parse.size() - 1; i++) {
                JSONObject o = (JSONObject) parse.get(i);
                HashMap<String, Object> temp = new HashMap<>();
                for (String str: o.keySet()){
                    temp.put(str, o.getString(str));
                }
                result.add(temp);
            }
        }
        return result;
    }

    /**
     * 创建特殊字段面板
     *
     * @param info 缓存数据信息，格式为json
     */
    private void createSpecPanel(String info) {
        // The embedded form receives the cached JSON and a "field_enable" flag through its custom
        // parameters.
        getView().setVisible(true, DYNAMIC_FIELD_OUT_CONTAINER);
        Map<String, Object> map = new HashMap<>();

        map.put("formId", "pmas_dynamicfield");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, info);
        //打开插入页面
        String status = (String) this.getView().getModel().getDataEntity().get("billStatus");
        int operate = this.getView().getFormShowParameter().getStatusValue();

        // 表单控制
        if (StringUtils.equalsIgnoreCase(StatusEnum.CHECKED.getValue(), status)
                || StringUtils.equalsIgnoreCase(StatusEnum.UNCHECKED.getValue(), status)
                || operate == OperationStatus.VIEW.getValue()) {
            parameter.getCustomParams().put("field_enable", "false");
        } else {
            parameter.getCustomParams().put("field_enable", "true");
        }
        // The dynamic-field form is rendered inside the professional panel container rather than
        // in a separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(DYNAMIC_FIELD_OUT_CONTAINER);
        this.getView().showForm(parameter);
    }
    /**
     * 保存/提交校验ab表的必录字段
     *
     * @param args
     */
    private void validateAppBill(BeforeDoOperationEventArgs args) {
        //计划开始、结束日期关系

        Object begin = getModel().getValue("planbegindate");
        Object end = getModel().getValue("planenddate");

        // The check applies only when both dates are filled; equal dates pass.
        boolean errorDate = begin != null && end != null && ((Date) begin).getTime() > ((Date) end).getTime();
        if (errorDate) {
            getView().showTipNotification(ResManager.loadKDString("计划开始日期应早于计划完成日期。", "ProApprovalAdjustEditPlugin_3",
                    "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        //专业字段必填校验
        List<HashMap<String, Object>> allField = getAllFieldFromCache();
        if (allField != null) {
            for (HashMap<String, Object> map : allField) {
                Object value = map.get("fieldvalue");
                // A required field fails when its cached value is null or blank; only the first
                // failing field is reported before the operation is cancelled.
                if ("true".equals(map.get("ismustinput")) && (value == null || StringUtils.isBlank(value))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请填写：%s。", "ProApprovalAdjustEditPlugin_2",
                            "pmgt-pmas-formplugin", new Object[0]), map.get("showname")));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountOrg = this.getControl("accountorg");
        // Registers this plugin to receive F7 selection events for the account organization field.
        accountOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // 获取系统默认的组织
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        // 强制呈现账务组织根据权限进行过滤
        if (StringUtils.equals(key, "accountorg")) {
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(),
                    this.getView().getFormShowParameter().getAppId(), "pmas_pro_approval", "47150e89000000ac");
            // With no permitted organizations, the list is limited to id 0. If the root is
            // permitted, no extra filter is added. Otherwise the account organizations under the
            // permitted ones are expanded with their parent organizations and used as an "in"
            // filter.
            if (hashPermOrgUnits.isEmpty()) {
                qFilterList.add(new QFilter("id", "=", 0L));
            } else if (!hashPermOrgUnits.contains(rootOrgId)) {
                List<Long> accountOrgs = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(ProjectPermissionHelper.getPatternIdByParam(RequestContext.get().getOrgId(), "orgseparate"), hashPermOrgUnits,"10");
                if (accountOrgs.isEmpty()) {
                    qFilterList.add(new QFilter("id", "=", 0L));
                }
                if (!accountOrgs.contains(rootOrgId)) {
                    List<Long> allOrgIds = OrgTreeUtils.getParentByOrgIds(accountOrgs, "10");
                    qFilterList.add(new QFilter("id", "in", allOrgIds));
                }
            }
            param.setF7ClickByFilter(true);
        }
    }
}
