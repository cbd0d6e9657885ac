/*
 * On audit of a supervision adjustment bill (pmas_projectsupervision), merges its entry rows into
 * the project's supervision perform bill (pmfs_supervisperform), and builds that bill when the
 * project has none. onPreparePropertys asks for the fields, and beginOperationTransaction sends
 * "audit" to doAudit. doAudit pairs adjustment rows with perform rows through supervisionid. It
 * updates paired rows with updateWorkItem, flags unpaired old rows as deleted and appends new rows
 * built by generateWorkItemObj. It then recomputes the project warning light, saves both bills and
 * clears latestversion on the project's previous checked bill. generateWorkItemObj writes the new
 * row id back into the adjustment row, and the next audit pairs rows on that link.
 */
package kd.pmgt.pmas.opplugin.supervision;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.utils.ProjectSupervisionHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * @title 项目监理 操作插件
 */
public class ProjectSupervisionOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("supervisionentry");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("latestversion");
        e.getFieldKeys().add("billstatus");
        // Adds one element that holds a comma-separated list of names, several of which are also
        // added one by one above and below.
        e.getFieldKeys().add("billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, projectkind, version, latestversion, adjustexplain");
        e.getFieldKeys().add("projectstage");
        e.getFieldKeys().add("supervisionid");
        e.getFieldKeys().add("sysbill");
        e.getFieldKeys().add("workitem");
        e.getFieldKeys().add("keyitem");
        e.getFieldKeys().add("keypropertyid");
        e.getFieldKeys().add("estimateendtime");
        e.getFieldKeys().add("createorg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the "audit" key has a branch, so any other operation passes through this hook with
        // no effect.
        switch (operationKey) {
            case "audit":
                doAudit(dataEntities);
                break;
        }
    }

    /**
     * 执行审核操作
     *
     * @param dataEntities
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        //将监理调整单的数据与项目监理单据的数据进行合并处理
        for (DynamicObject superAdjust : dataEntities) {
            //重新加载完整的监理调整单数据
            superAdjust = BusinessDataServiceHelper.loadSingle(superAdjust.getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projectsupervision"));
            // Reads the entry from the reloaded copy, so the rows are complete even if the
            // operation's entity carried only the prepared fields.
            DynamicObjectCollection superAdjustEntry = superAdjust.getDynamicObjectCollection("supervisionentry");
            DynamicObject project = superAdjust.getDynamicObject("project");
            if (project != null) {  //正常情况下，项目不会为空，以防万一
                //按项目获取项目监理单据
                QFilter projectFilter = new QFilter("billproject", "=", project.getPkValue());
                // Uses an empty field list only to find the project's bill, and then reloads the
                // full bill by primary key so that its entry rows can be edited.
                DynamicObject supervisionPerform = BusinessDataServiceHelper.loadSingle("pmfs_supervisperform",
                        "", new QFilter[]{projectFilter});
                if (supervisionPerform != null) {
                    supervisionPerform = BusinessDataServiceHelper.loadSingle(supervisionPerform.getPkValue(), "pmfs_supervisperform");
                }
                DynamicObjectCollection spvPerformEntry = null;
                // The outer branch splits on whether the adjustment has rows. The inner branch
                // splits on whether a perform bill exists and, if so, whether it already has rows.
                if (superAdjustEntry != null && superAdjustEntry.size() > 0) {
                    if (supervisionPerform != null) {
                        spvPerformEntry = supervisionPerform.getDynamicObjectCollection("superentryentity");
                        if (spvPerformEntry.size() > 0) {
                            // Holds adjustment rows that are already linked, keyed by
                            // supervisionid. Collectors.toMap throws IllegalStateException if two
                            // rows share the same supervisionid.
                            Map<String, DynamicObject> superidToAdjustMap =
                                    superAdjustEntry.stream().filter(entry -> StringUtils.isNotEmpty(entry.getString("supervisionid")))
                                            .collect(Collectors.toMap(o -> o.getString("supervisionid"), o -> o));
                            // Rows with an empty supervisionid have never been copied, so they
                            // become new perform rows. Collectors.toSet gives no order, so they
                            // may be appended in any order; seq is copied from each source row.
                            Set<DynamicObject> newSuperAdjustEntrySet =
                                    superAdjustEntry.stream().filter(entry -> StringUtils.isEmpty(entry.getString("supervisionid")))
                                            .collect(Collectors.toSet());

                            //先处理老数据
                            for (DynamicObject spvPerformEntryObj : spvPerformEntry) {
                                boolean isHiddenData = spvPerformEntryObj.getBoolean("hiddendata");
                                boolean isDeleted = spvPerformEntryObj.getBoolean("deleted");
                                // Skips hidden or already-deleted perform rows, so they are
                                // neither updated nor flagged again.
                                if (isHiddenData || isDeleted) {
                                    continue;
                                }
                                // A link holds the perform row's id as a string; for example,
                                // perform row id 1001 matches an adjustment row whose
                                // supervisionid is "1001".
                                DynamicObject superAdjustEntryObj = superidToAdjustMap.get(spvPerformEntryObj.getPkValue().toString());
                                // A row that no longer appears in the adjustment is only flagged
                                // as deleted and stays in the collection.
                                if (superAdjustEntryObj == null) {  //标记为删除
                                    spvPerformEntryObj.set("deleted", Boolean.TRUE);
                                    continue;
                                }
                                updateWorkItem(superAdjustEntryObj, spvPerformEntryObj);
                            }

                            //处理新数据
                            for (DynamicObject newSuperAdjustEntryObj : newSuperAdjustEntrySet) {
                                DynamicObjectType dt = spvPerformEntry.getDynamicObjectType();
                                DynamicObject workObject = generateWorkItemObj(newSuperAdjustEntryObj, dt, project);
                                spvPerformEntry.add(workObject);
                            }
                        } else {
                            //将调整单的分录数据新增到项目监理当中
                            for (DynamicObject superAdjustEntryObj : superAdjustEntry) {
                                DynamicObjectType dt = spvPerformEntry.getDynamicObjectType();
                                DynamicObject workObject = generateWorkItemObj(superAdjustEntryObj, dt, project);
                                spvPerformEntry.add(workObject);
                            }
                        }
                    } else {
                        // No perform bill exists for the project, so one is built with all
                        // adjustment rows.
                        supervisionPerform = generateSpvPerformBill(superAdjust, superAdjustEntry);
                    }
                } else {  //监理调整单的监理条目为空
                    // The adjustment has no rows, so every visible perform row is flagged as
                    // deleted.
                    if (supervisionPerform != null) {
                        spvPerformEntry = supervisionPerform.getDynamicObjectCollection("superentryentity");
                        for (DynamicObject spvPerformEntryObj : spvPerformEntry) {
                            boolean isHiddenData = spvPerformEntryObj.getBoolean("hiddendata");
                            boolean isDeleted = spvPerformEntryObj.getBoolean("deleted");
                            if (isHiddenData || isDeleted) {
                                continue;
                            }
                            spvPerformEntryObj.set("deleted", Boolean.TRUE); //标记为删除
                        }
                    } else {
                        // Builds a bill for the project from the adjustment's header fields and
                        // its empty entry.
                        supervisionPerform = generateSpvPerformBill(superAdjust, superAdjustEntry);
                    }
                }
                // Passes the whole entry collection, including rows flagged deleted or hidden, to
                // the helper that derives the project-level light.
                String projectWarnLightValue = ProjectSupervisionHelper.getProjectWarnLight(supervisionPerform.getDynamicObjectCollection("superentryentity"));
                supervisionPerform.set("prowarninglight", projectWarnLightValue);

                // The perform bill is saved first. Saving the adjustment next stores the
                // supervisionid values that generateWorkItemObj wrote into its rows, which the
                // next audit relies on.
                SaveServiceHelper.save(new DynamicObject[]{supervisionPerform});
                superAdjust.set("latestversion", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{superAdjust});

                //将原有的该项目的最新的项目监理单据进行处理
                QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                QFilter latestFilter = new QFilter("latestversion", "=", Boolean.TRUE);
                QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                // Leaves out the bill being audited, so only an earlier checked latest bill of the
                // same project is found.
                QFilter idFilter = new QFilter("id", "not in", superAdjust.getPkValue());
                // Loads at most one earlier bill and clears only its latestversion flag.
                DynamicObject supervision = BusinessDataServiceHelper.loadSingle("pmas_projectsupervision", "latestversion", new QFilter[]{proFilter, latestFilter, statusFilter, idFilter});
                if(supervision != null){
                    supervision.set("latestversion", Boolean.FALSE);
                    SaveServiceHelper.update(supervision);
                }
            }
            // Set on the reloaded copy for every bill, including one with no project, where
            // nothing was saved.
            superAdjust.set("latestversion", Boolean.TRUE);
        }
    }

    /**
     * 构造项目监理单据
     *
     * @param superAdjust       监理调整单对象
     * @param superAdjustEntry  监理调整单分录对象
     */
    protected DynamicObject generateSpvPerformBill(DynamicObject superAdjust,
                                                   DynamicObjectCollection superAdjustEntry) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmfs_supervisperform");
        DynamicObject spvPerformObj = new DynamicObject(dt);
        String billNo = superAdjust.getString("billno"); //编号
        // Keeps the text before the first underscore; for example, "PS001_02" gives
        // "PS001_supervisperform", and a number without an underscore is kept whole.
        String[] billNoParts = billNo.split("_");
        DynamicObject project = superAdjust.getDynamicObject("project");
        spvPerformObj.set("billproject", project);
        spvPerformObj.set("billno", billNoParts[0] + "_" + "supervisperform");
        spvPerformObj.set("creator", superAdjust.getDynamicObject("creator"));
        spvPerformObj.set("modifier", superAdjust.getDynamicObject("modifier"));
        spvPerformObj.set("auditor", superAdjust.getDynamicObject("modifier")); //创建项目监理单，审核人默认为调整单的修改人
        spvPerformObj.set("createtime", superAdjust.getDate("createtime"));
        spvPerformObj.set("modifytime", superAdjust.getDate("modifytime"));
        spvPerformObj.set("auditdate", superAdjust.getDate("modifytime")); //创建项目监理单，审核时间默认为调整单的修改时间
        // The new bill is created directly in checked status rather than going through its own
        // audit.
        spvPerformObj.set("billstatus", StatusEnum.CHECKED.getValue()); //单据状态
        DynamicObjectCollection performEntryCol = spvPerformObj.getDynamicObjectCollection("superentryentity");
        DynamicObjectType superEntryDT = performEntryCol.getDynamicObjectType();
        for(DynamicObject superAdjustEntryObj : superAdjustEntry){
            DynamicObject workObject = generateWorkItemObj(superAdjustEntryObj, superEntryDT, project);
            performEntryCol.add(workObject);
        }
        return spvPerformObj;
    }

    /**
     * 生成工作项
     *
     * @param newSuperAdjustEntryObj  新增的监理调整单分录条目
     * @param dt                      类型
     * @param project                 项目
     */
    protected DynamicObject generateWorkItemObj(DynamicObject newSuperAdjustEntryObj,
                                                DynamicObjectType dt, DynamicObject project) {
        DynamicObject workObject = new DynamicObject(dt);
        ORM orm = ORM.create();
        // The id is taken before saving so that it can be written back into the adjustment row
        // below.
        long id = orm.genLongId(dt);
        workObject.set("id", id);
        workObject.set("seq", newSuperAdjustEntryObj.getString("seq"));
        workObject.set("projectstage", newSuperAdjustEntryObj.getDynamicObject("projectstage"));
        workObject.set("sysbill", newSuperAdjustEntryObj.getDynamicObject("sysbill"));
        workObject.set("workitem", newSuperAdjustEntryObj.getString("workitem"));
        workObject.set("keyitem", newSuperAdjustEntryObj.getBoolean("keyitem"));
        workObject.set("hiddendata", newSuperAdjustEntryObj.getBoolean("hiddendata"));
        workObject.set("keypropconfigid", newSuperAdjustEntryObj.getString("keypropertyid"));
        Date estimateDate = newSuperAdjustEntryObj.getDate("estimateendtime");
        workObject.set("estimateendtime", estimateDate);
        // Links the new item to the adjustment row's own primary key.
        workObject.set("supervisionid", newSuperAdjustEntryObj.getPkValue());
        workObject.set("project", project);
        workObject.set("deleted", Boolean.FALSE);
        // Reads actualendtime from the newly built object, so the item light is computed from the
        // estimate alone plus that field's default.
        Date actualEndTime = workObject.getDate("actualendtime");
        String itemWarnLightValue = ProjectSupervisionHelper.getItemWarnLight(estimateDate, actualEndTime);
        workObject.set("itemwarninglight", itemWarnLightValue);

        // Stores the new item id on the adjustment row; at the next audit this row lands in the
        // linked map and matches this item by primary key.
        newSuperAdjustEntryObj.set("supervisionid", Long.toString(id));
        return workObject;
    }

    /**
     * 更新工作项
     *
     * @param superAdjustEntryObj  监理调整单分录
     * @param workObject           项目监理条目
     */
    public void updateWorkItem(DynamicObject superAdjustEntryObj, DynamicObject workObject){
        workObject.set("seq", superAdjustEntryObj.getString("seq")); //序号
        workObject.set("projectstage", superAdjustEntryObj.getDynamicObject("projectstage"));
        workObject.set("sysbill", superAdjustEntryObj.getDynamicObject("sysbill"));
        workObject.set("workitem", superAdjustEntryObj.getString("workitem")); //工作项
        workObject.set("keyitem", superAdjustEntryObj.getBoolean("keyitem"));
        workObject.set("hiddendata", Boolean.FALSE); //重新保存，需要将隐藏标记为false
        workObject.set("keypropconfigid", superAdjustEntryObj.getString("keypropertyid"));
        // Stores the adjustment row's primary key as a string, the same link that
        // generateWorkItemObj sets on new items.
        workObject.set("supervisionid", superAdjustEntryObj.getPkValue().toString());
        //监理调整单的预计结束时间和进度预警灯字段同步到项目监理工作条目上
        Date estimateDate = superAdjustEntryObj.getDate("estimateendtime");
        workObject.set("estimateendtime", estimateDate);
        // Keeps the perform row's recorded actual end time, so a changed estimate re-evaluates the
        // light against real progress.
        Date actualEndTime = workObject.getDate("actualendtime");
        String itemWarnLightValue = ProjectSupervisionHelper.getItemWarnLight(estimateDate, actualEndTime);
        workObject.set("itemwarninglight", itemWarnLightValue);
    }

}
