/*
 * Builds extra form fields at runtime from a JSON array kept under the custom parameter
 * "cache_dynamic_field_info", where each element holds fieldkey, showname, fieldtype, ismustinput,
 * fieldvalue and, for assistant-data fields, a "<fieldkey>_groupId" entry. getEntityType registers
 * a matching non-persisted property per field on a cloned entity type, and loadCustomControlMetas
 * and beforeBindData add field controls to the "dynamicfieldincontainer" panel. onGetControl hands
 * out editor controls, and afterBindData loads the stored string values into the model and sets
 * whether the fields can be edited. On each property change the JSON is rebuilt with the new value
 * converted to a string, then written to the page cache, this view's show parameter and the parent
 * view's show parameter, so the parent form keeps the current values.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.RefEntityTypeCache;
import kd.bos.entity.RefPropType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered for click, F7-select and upload events; of these handlers, beforeF7Select does
 * nothing and click only delegates, while the F7 filtering for assistant-data fields is attached
 * per editor in getFieldControl.
 */
public class ProjectDynamicFieldInContainerPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener {
    /**
     * Key of the panel on the form that receives the generated fields; loadCustomControlMetas and
     * beforeBindData both target it.
     */
    private static final String KEY_MYFIELDCONTAINER = "dynamicfieldincontainer";
    /**
     * Appended to a field key to find that field's assistant-data group id in its JSON entry, e.g.
     * field "color" reads "color_groupId".
     */
    private static final String GROUPID_SUBFIX_KEY = "_groupId";
    /**
     * Number of the assistant-data entity; it is the base entity for every field of type
     * ASSISTDATATYPE, both in the field metadata and in the registered property.
     */
    private static final String BOS_ASSISTANT_KEY = "bos_assistantdata_detail";

    /**
     * Key under which the field JSON is kept, both in the show parameters' custom params and in
     * the page cache.
     */
    private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";


    /**
     * Left empty; assistant-data editors add their group filter through the lambda listener set in
     * getFieldControl instead.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The field list is read from the show parameter that is the event source, not through
        // getView.
        super.loadCustomControlMetas(e);

        FormShowParameter source = (FormShowParameter) e.getSource();
        FlexPanelAp headAp = createDynamicPanel(source);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", KEY_MYFIELDCONTAINER);
        // The panel key is set only when the field list is non-empty, so with no fields the panel
        // entry is sent with its id alone and no items.
        if (headAp.getKey() != null) {
            mapHead.put("items", headAp.createControl().get("items"));
        }

        e.getItems().add(mapHead);
    }


    /**
     * Returns a panel whose key stays null when the field list is empty; callers check that key to
     * tell "no fields" apart. If the list has entries but none has a known type, the key is still
     * set and the panel has no items.
     */
    private FlexPanelAp createDynamicPanel(FormShowParameter source) {

        List<HashMap<String, String>> dynamicFieldCollects = getAllField(source);

        FlexPanelAp headPanelAp = new FlexPanelAp();
        if (dynamicFieldCollects.size() > 0) {

            headPanelAp.setKey("headAp");
            // Keeps the JSON order, so fields appear in the panel in array order.
            for (int i = 0; i <= dynamicFieldCollects.size() - 1; i++) {

                HashMap<String, String> field = dynamicFieldCollects.get(i);

                FieldAp dynamicField = createDynamicField(field);
                if (dynamicField != null) {
                    headPanelAp.getItems().add(dynamicField);
                }

            }

        }

        return headPanelAp;
    }

    /**
     * Maps the entry's fieldtype to a field metadata class and wraps it in a FieldAp; an unknown
     * or missing type yields null, and createDynamicPanel then skips the entry.
     */
    private FieldAp createDynamicField(HashMap<String, String> fieldObj) {

        String fieldkey = fieldObj.get("fieldkey");
        String showName = fieldObj.get("showname");
        String type = fieldObj.get("fieldtype");

        Object fieldMeta = null;

        if (FieldTypeEnum.DATETYPE.getValue().equals(type)) fieldMeta = new DateField();
        else if (FieldTypeEnum.NUMBERTYPE.getValue().equals(type)) {
            // Numbers get two decimal places, so a value like 3.14159 shows as 3.14.
            fieldMeta = new DecimalField();
            ((DecimalField) fieldMeta).setScale(2);

        } else if (FieldTypeEnum.TEXTTYPE.getValue().equals(type)) {
            // Single-line text is capped at 255 characters, long text below at 800.
            fieldMeta = new TextField();
            ((TextField) fieldMeta).setMaxLength(255);
        } else if (FieldTypeEnum.BOOLEANTYPE.getValue().equals(type)) fieldMeta = new CheckBoxField();
        else if (FieldTypeEnum.TIMETYPE.getValue().equals(type)) fieldMeta = new DateTimeField();
        else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type)) {
            fieldMeta = new TextAreaField();
            ((TextAreaField) fieldMeta).setMaxLength(800);
        } else if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(type)) {
            fieldMeta = new BasedataField();

            ((Field) fieldMeta).setId(fieldkey);
            ((Field) fieldMeta).setKey(fieldkey);
            ((BasedataField) fieldMeta).setViewDetail(false);

            // Resolves the assistant-data entity's metadata id from its number, then loads its
            // runtime metadata so the field can reference that entity.
            String entityId = MetadataDao.getIdByNumber(BOS_ASSISTANT_KEY, MetaCategory.Entity);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            ((Field) fieldMeta).setEntityMetadata(entityMetadata);
            ((BasedataField) fieldMeta).setBaseEntityId(entityId);
            ((BasedataField) fieldMeta).setBizBasedata(true);
        }

        FieldAp fieldAp = null;
        if (fieldMeta != null) {
            // Id and key are set again for every type here; the assistant-data branch above
            // already set them for its own case.
            fieldAp = createFieldAp(fieldkey, showName, type);
            ((Field) fieldMeta).setKey(fieldkey);
            ((Field) fieldMeta).setId(fieldkey);
            // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or
            // other value makes the field optional.
            String mustInput = fieldObj.get("ismustinput");
            ((Field) fieldMeta).setMustInput(Boolean.parseBoolean(mustInput));

            fieldAp.setField((Field) fieldMeta);
        }

        return fieldAp;
    }

    /**
     * 生成动态表属性
     *
     * @param newMainType
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // Reads the field list from the current view's show parameter, the same source
        // onGetControl and beforeBindData use, so properties and controls are built from the same
        // entries.
        List<HashMap<String, String>> allField = getAllField(null);
        if (allField.size() > 0) {
            for (int i = 0; i <= allField.size() - 1; i++) {
                Object simpleProp = null;
                AssistantProp prop = null;
                HashMap<String, String> fieldObj = allField.get(i);
                String fieldkey = fieldObj.get("fieldkey");
                String type = fieldObj.get("fieldtype");
                String showName = fieldObj.get("showname");

                if (FieldTypeEnum.DATETYPE.getValue().equals(type)) simpleProp = createDateProp(fieldkey, showName);
                else if (FieldTypeEnum.NUMBERTYPE.getValue().equals(type))
                    simpleProp = createDecimalProp(fieldkey, showName);
                else if (FieldTypeEnum.TEXTTYPE.getValue().equals(type)) simpleProp = createTextProp(fieldkey, showName);
                else if (FieldTypeEnum.BOOLEANTYPE.getValue().equals(type))
                    simpleProp = createBooleanProp(fieldkey, showName);
                else if (FieldTypeEnum.TIMETYPE.getValue().equals(type))
                    simpleProp = createDateTimeProp(fieldkey, showName);
                else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type))
                    simpleProp = createTextAreaProp(fieldkey, showName);
                else if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(type)) {

                    // A missing group entry passes null as the assistant type id.
                    Object groupId = fieldObj.get(fieldkey + GROUPID_SUBFIX_KEY);

                    prop = createAssProp(fieldkey, showName, BOS_ASSISTANT_KEY, groupId == null ? null : groupId.toString());
                }

                // Must-input is applied only to simple properties; assistant-data properties do
                // not get it here.
                if (simpleProp != null) {
                    String ismustinput = fieldObj.get("ismustinput");

                    boolean isMust = Boolean.parseBoolean(ismustinput);
                    ((FieldProp) simpleProp).setMustInput(isMust);

                    // Each field key becomes a property name on the entity type, which
                    // getModel().setValue in embarassDynamicFlexView relies on.
                    newMainType.registerSimpleProperty((DynamicSimpleProperty) simpleProp);
                }
                if (prop != null)
                    newMainType.registerComplexProperty((DynamicComplexProperty) prop);
            }
        }


    }

    /**
     * 创建辅助资料属性
     * 实体对象对应bos_assistantdata_detail
     *
     * @param fieldkey
     * @param showName
     * @return
     */
    private AssistantProp createAssProp(String fieldkey, String showName, String bosAssistantKey, String groupId) {
        // dbIgnore keeps the property out of the database, so the value is kept only in the field
        // JSON.
        AssistantProp assistantProp = new AssistantProp();
        assistantProp.setName(fieldkey);
        assistantProp.setDisplayName(new LocaleString(showName));
        assistantProp.setDbIgnore(true);
        assistantProp.setAlias("");
        assistantProp.setBaseEntityId(bosAssistantKey);

        // Describes the reference to the assistant-data entity as the master type, loading only
        // its entryid and name properties; name is the display property set on the editor in
        // getFieldControl.
        RefPropType refProp = new RefPropType();
        refProp.setId(bosAssistantKey);
        refProp.setMaster(true);
        refProp.setProps("entryid,name");

        List<RefPropType> refPropTypes = new ArrayList<>();
        refPropTypes.add(refProp);
        // Fetches the reference entity type for that description from the cache, keyed by the
        // entity number.
        RefEntityType refMasterType = (RefEntityType) RefEntityTypeCache.getRefTypes(refPropTypes, true).get(refProp.getId());

        // Adds a long property named "<fieldkey>_entryid" mapped to column Fentryid and uses it as
        // the reference id property, e.g. "color_entryid" for field "color".
        LongProp idProp = new LongProp();
        idProp.setAlias("Fentryid");
        idProp.setName(assistantProp.getName() + "_entryid");
        refMasterType.addProperty(idProp);

        assistantProp.setComplexType(refMasterType);
        // The group id limits which assistant data belongs to this property; it may be null.
        assistantProp.setAsstTypeId(groupId);
        assistantProp.setRefIdProp(idProp);
        return assistantProp;
    }

    /**
     * 创建文本类型属性
     *
     * @param key
     * @param displayName
     * @return
     */
    private TextProp createTextProp(String key, String displayName) {
        // Like the other simple property builders below, marks the property dbIgnore with an empty
        // alias, so it is not tied to a table column.
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(displayName));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * 多行文本类型属性
     *
     * @param key
     * @param displayName
     * @return
     */
    private TextProp createTextAreaProp(String key, String displayName) {
        TextAreaProp textProp = new TextAreaProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(displayName));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * 日期时间类型属性
     *
     * @param key
     * @param displayName
     * @return
     */
    private DateTimeProp createDateTimeProp(String key, String displayName) {
        DateTimeProp dateTimeProp = new DateTimeProp();
        dateTimeProp.setName(key);
        dateTimeProp.setDisplayName(new LocaleString(displayName));
        dateTimeProp.setDbIgnore(true);
        dateTimeProp.setAlias("");
        return dateTimeProp;
    }

    /**
     * 日期类型属性
     *
     * @param key
     * @param displayName
     * @return
     */
    private DateProp createDateProp(String key, String displayName) {
        DateProp dateProp = new DateProp();
        dateProp.setName(key);
        dateProp.setDisplayName(new LocaleString(displayName));
        dateProp.setDbIgnore(true);
        dateProp.setAlias("");
        return dateProp;
    }

    /**
     * 布尔类型属性
     *
     * @param key
     * @param displayName
     * @return
     */
    private BooleanProp createBooleanProp(String key, String displayName) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(key);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        booleanProp.setAlias("");
        return booleanProp;
    }

    /**
     * 数字类型属性
     *
     * @param key
     * @param displayName
     * @return
     */
    private DecimalProp createDecimalProp(String key, String displayName) {
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(key);
        decimalProp.setDisplayName(new LocaleString(displayName));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        return decimalProp;
    }

    /**
     * Works on a clone so the original entity type is not changed; the clone gets one property per
     * dynamic field and replaces the type for this form.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = (MainEntityType) e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as a KDException carrying the clone error's message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);

    }


    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }


    /**
     * Builds the same panel again from the view's show parameter and moves its runtime child
     * controls into the existing container.
     */
    @Override
    public void beforeBindData(EventObject e) {

        FlexPanelAp dynamicPanel = createDynamicPanel(null);


        Container myFldPanel = getView().getControl(KEY_MYFIELDCONTAINER);

        // 为面板增加动态表单的结构
        if (dynamicPanel.getKey() != null) {
            // Skipped when the field list is empty, which leaves the container with only its own
            // items.
            myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        }

        // Indexes the container's items, including the added ones, so the view can find them by
        // key.
        getView().createControlIndex(myFldPanel.getItems());
    }

    /**
     * Answers control lookups for dynamic field keys only; for any other key the control in the
     * event is not set.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {

        // 获取所有动态属性字段
        List<HashMap<String, String>> allField = getAllField(null);
        if (allField.size() > 0) {
            for (int i = 0; i <= allField.size() - 1; i++) {
                HashMap<String, String> field = allField.get(i);
                String fieldkey = field.get("fieldkey");
                String type = field.get("fieldtype");
                Object groupid = field.get(fieldkey + GROUPID_SUBFIX_KEY);

                // On a match the editor is built new on each lookup, from the entry's type and
                // group id.
                if (StringUtils.equals(fieldkey, e.getKey())) {
                    Control control = getFieldControl(fieldkey, type, groupid == null ? null : groupid.toString());
                    e.setControl(control);
                }
            }
        }
    }

    /**
     * Returns an empty list when the JSON is missing or empty; otherwise one string map per array
     * element, read from the given show parameter or, when it is null, from the view's.
     */
    @SuppressWarnings("unchecked")
    private List<HashMap<String, String>> getAllField(FormShowParameter source) {
        List<HashMap<String, String>> result = new ArrayList<>();
        String info = null;
        if (source != null)
            info = (String) source.getCustomParams().get(CACHE_DYNAMIC_FIELD_INFO);
        else
            info = (String) getView().getFormShowParameter().getCustomParams().get(CACHE_DYNAMIC_FIELD_INFO);
        if (StringUtils.isNotEmpty(info)) {

            JSONArray parse = (JSONArray) JSONArray.parse(info);

            result = new ArrayList<>(10);

            for (int i = 0; i <= parse.size() - 1; i++) {
                JSONObject item = (JSONObject) parse.get(i);
                HashMap<String, String> temp = new HashMap<>();
                for (String str : item.keySet()) {
                    // getString turns each value into a string, so numbers, booleans and nested
                    // values are all stored as text.
                    temp.put(str, item.getString(str));
                }
                result.add(temp);
            }

        }
        return result;
    }


    /**
     * Returns an editor per type, or null for an unknown type; booleans use a plain FieldEdit and
     * long text shares TextEdit with single-line text.
     */
    private Control getFieldControl(String fieldkey, String type, String groupId) {
        Object editor = null;

        if (FieldTypeEnum.DATETYPE.getValue().equals(type)) editor = new DateEdit();
        else if (FieldTypeEnum.NUMBERTYPE.getValue().equals(type)) editor = new DecimalEdit();
        else if (FieldTypeEnum.TEXTTYPE.getValue().equals(type)) editor = new TextEdit();
        else if (FieldTypeEnum.BOOLEANTYPE.getValue().equals(type)) editor = new FieldEdit();
        else if (FieldTypeEnum.TIMETYPE.getValue().equals(type)) editor = new DateTimeEdit();
        else if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type)) editor = new TextEdit();
        else if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(type)) {
            editor = new BasedataEdit();
            ((BasedataEdit) editor).setFieldKey(fieldkey);
            ((BasedataEdit) editor).setDisplayProp("name");
            ((BasedataEdit) editor).addBeforeF7SelectListener(args -> {
                // Each F7 list opened from this field is filtered to records whose group equals
                // the field's group id, as captured when the editor was built.
                QFilter filter = new QFilter("group", "=", groupId);
                ListShowParameter showParameter = (ListShowParameter) args.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(filter);
            });
        }

        // Key and view are set so the editor is bound to the model property of the same name.
        if (editor != null) {
            ((Control) editor).setKey(fieldkey);
            ((Control) editor).setView(this.getView());
        }
        return (Control) editor;
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Builds the layout entry for a field with its key as both id and key and the show name as
     * label.
     */
    private FieldAp createFieldAp(String key, String name, String type) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);

        fieldAp.setName(new LocaleString(name));

        fieldAp.setBackColor("#FFFFFF");

        // Fires update events so edits reach propertyChanged, which rewrites the stored JSON.
        fieldAp.setFireUpdEvt(true);

        fieldAp.setFullLine(false);
        // Long text takes a full row; every other type shares the row with neighbours.
        if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(type)) fieldAp.setFullLine(true);

        return fieldAp;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Values are filled before the enable state is set, both reading the same field list.
        embarassDynamicFlexView();
        updateDynamicEnable();
    }

    private void updateDynamicEnable() {
        // Boolean.valueOf returns true only for "true" in any letter case, so a missing
        // "field_enable" parameter locks every dynamic field.
        String fieldEnable = (String) this.getView().getFormShowParameter().getCustomParam("field_enable");
        List<HashMap<String, String>> allField = this.getAllField(null);

        for (HashMap<String, String> map : allField) {
            this.getView().setEnable(Boolean.valueOf(fieldEnable), new String[]{map.get("fieldkey")});
        }
    }

    /**
     * 填入动态字段数据
     */
    private void embarassDynamicFlexView() {

        // Fills each field from its "fieldvalue" string in the JSON of the view's show parameter.
        List<HashMap<String, String>> allField = getAllField(null);
        for (int i = 0; i < allField.size(); i++) {
            HashMap<String, String> object = allField.get(i);
            String fieldkey = object.get("fieldkey");
            String fieldvalue = object.get("fieldvalue");
            //获取该动态字段数据类型
            String fieldType = object.get("fieldtype");
            //根据类型转化数据
            Object o = convertStringToDynamicField(fieldvalue, fieldType);
            //动态字段赋值
            this.getModel().beginInit();
            this.getModel().setValue(fieldkey, o);
            this.getModel().endInit();
            // Refreshes the single field on the client after its value is set.
            this.getView().updateView(fieldkey);


        }

    }

    /**
     * @param fieldValue 字段数据
     * @param fieldType  字段数据类型
     */
    private Object convertStringToDynamicField(String fieldValue, String fieldType) {
        // Converts a stored string to the value type of the field; an empty value gives null for
        // dates, numbers and date-times, FALSE for booleans, and is returned as is for text, long
        // text and assistant data.
        Object object = null;
        if (fieldType.equals(FieldTypeEnum.DATETYPE.getValue())) {
            if (StringUtils.isNotEmpty(fieldValue)) {
                object = DateUtil.parseShortDate(fieldValue);
            }
        } else if (fieldType.equals(FieldTypeEnum.NUMBERTYPE.getValue())) {
            if (StringUtils.isNotEmpty(fieldValue)) {
                // Numbers are parsed as Double, e.g. "12.50" becomes 12.5.
                object = Double.valueOf(fieldValue);
            }
        } else if (fieldType.equals(FieldTypeEnum.TEXTTYPE.getValue())) {
            object = fieldValue;
        } else if (fieldType.equals(FieldTypeEnum.BOOLEANTYPE.getValue())) {
            if (StringUtils.isNotEmpty(fieldValue)) {
                object = Boolean.valueOf(fieldValue);
            } else {
                object = Boolean.FALSE;
            }
        } else if (fieldType.equals(FieldTypeEnum.TIMETYPE.getValue())) {
            if (StringUtils.isNotEmpty(fieldValue)) {
                object = DateUtil.parseDate(fieldValue);
            }
        } else if (fieldType.equals(FieldTypeEnum.LONGTEXTTYPE.getValue())) {
            object = fieldValue;
        } else if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {

            // Assistant data is kept as its primary key string, the form
            // convertDynamicFieldToString writes.
            object = fieldValue;
        }
        return object;
    }

    /**
     * 转化所有数据为string类型
     *
     * @param fieldValue
     * @param fieldType
     * @return
     */
    private String convertDynamicFieldToString(Object fieldValue, String fieldType) {
        // Inverse of convertStringToDynamicField: null or an empty string gives null, dates go
        // through DateUtil, numbers and booleans use toString, and assistant data uses its primary
        // key, e.g. pk 1001 becomes "1001".
        String result = null;
        if (fieldValue != null && !"".equals(fieldValue)) {

            if (fieldType.equals(FieldTypeEnum.DATETYPE.getValue())) {
                result = DateUtil.formatShortDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.NUMBERTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.BOOLEANTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TIMETYPE.getValue())) {
                result = DateUtil.formatDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.LONGTEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
                result = ((DynamicObject) fieldValue).getPkValue() + "";
            }
        }
        return result;
    }

    /**
     * Only when the first change's new value is null: if the changed property is an assistant-data
     * field, its stored value is cleared and the JSON is written back to all three places.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();

        // Reads the first entry of the change set only.
        if (e.getChangeSet()[0].getNewValue() == null) {
            String info = getFieldInfoCache();
            // Starts from the page cache when it has the JSON, else from the show parameter, via
            // getFieldInfoCache.
            JSONArray parse = (JSONArray) JSONArray.parse(info);

            List<HashMap<String, String>> result = new ArrayList<>(10);

            boolean isNeedUpdateCache = false;
            for (int i = 0; i <= parse.size() - 1; i++) {
                JSONObject item = (JSONObject) parse.get(i);
                HashMap<String, String> temp = new HashMap<>();
                for (String str : item.keySet()) {
                    temp.put(str, item.getString(str));
                }

                String fieldType = temp.get("fieldtype");

                // Both the key and the assistant-data type must match; cleared values of other
                // types are left to propertyChanged.
                if (temp.get("fieldkey").equals(name) && FieldTypeEnum.ASSISTDATATYPE.getValue().equals(fieldType)) {
                    isNeedUpdateCache = true;
                    temp.put("fieldvalue", null);
                }
                result.add(temp);
            }
            // The JSON is written back only if an entry was cleared.
            if (isNeedUpdateCache) {
                String fieldinfo = JSONObject.toJSONString(result);
                this.getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
                //同步至容器参数
                this.getView().getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
                // Caches the changed show parameter of this view so the new custom parameter is
                // kept.
                this.getView().cacheFormShowParameter();

                //同步至单据参数 使其一直保持最新值
                (this.getView().getParentView()).getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
                (this.getView().getParentView()).cacheFormShowParameter();

            }
        }


    }

    /**
     * Rebuilds the JSON on every property change, replacing the matching field's value with its
     * string form; if no field key matches, the same content is still written back.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();

        // Only the first entry of the change set is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        e.getChangeSet()[0].getRowIndex();
        String info = getFieldInfoCache();


        {
            JSONArray parse = (JSONArray) JSONArray.parse(info);

            List<HashMap<String, String>> result = new ArrayList<>(10);

            for (int i = 0; i <= parse.size() - 1; i++) {
                JSONObject item = (JSONObject) parse.get(i);
                HashMap<String, String> temp = new HashMap<>();
                for (String str : item.keySet()) {
                    temp.put(str, item.getString(str));
                }

                String fieldType = temp.get("fieldtype");

                if (temp.get("fieldkey").equals(name)) {
                    // The value is stored as text, so reloading in embarassDynamicFlexView must
                    // parse it back by type.
                    temp.put("fieldvalue", convertDynamicFieldToString(newValue, fieldType));
                }
                result.add(temp);
            }
            // Written first to the page cache, which getFieldInfoCache reads before the show
            // parameter on later changes.
            String fieldinfo = JSONObject.toJSONString(result);
            this.getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
            //同步至容器参数
            getView().getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
            // Caches this view's show parameter after the custom parameter is replaced, like the
            // parent view's parameter just after.
            getView().cacheFormShowParameter();

            //同步至单据参数 使其一直保持最新值
            (this.getView().getParentView()).getFormShowParameter().getCustomParams().put(CACHE_DYNAMIC_FIELD_INFO, fieldinfo);
            (this.getView().getParentView()).cacheFormShowParameter();

        }
    }

    /**
     * Returns the page-cached JSON, falling back to the show parameter when the cache is empty and
     * storing that value in the page cache for the next call.
     */
    private String getFieldInfoCache(){
        String s = this.getPageCache().get(CACHE_DYNAMIC_FIELD_INFO);
        if (StringUtils.isEmpty(s))
        {
            s = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_DYNAMIC_FIELD_INFO);
            this.getPageCache().put(CACHE_DYNAMIC_FIELD_INFO, s);
        }
        return s;
    }

}
