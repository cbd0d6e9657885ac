/*
 * Keeps the status field of programme records consistent across versions when they are audited or
 * unaudited. Versions after the first point through relationprog to the version 1 record, so a
 * record's previous version is either that record itself (version 2) or the sibling with the same
 * relationprog and version minus one. Before the transaction starts, unaudit cancels the whole
 * batch if any selected record is not the newest in its chain. Inside the transaction, audit marks
 * each record valid and its previous version invalid with date, operator and opinion. Unaudit
 * clears the record's status and restores the previous version to valid with those fields emptied.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;

/**
 * 项目方案审核、反审核操作插件，维护方案及其上一版本的有效状态
 */
public class ProjectProgrammeOp extends AbstractOperationServicePlugIn {


    /**
     * Both transaction steps read version and relationprog and write the status and audit-trail
     * fields, so they must be loaded onto the data entities here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("progstatus");
        e.getFieldKeys().add("operationdate");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("opinion");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("relationprog");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "unaudit":
                for (DynamicObject object : dataEntities) {
                    DynamicObject contObject = object.getDynamicObject("relationprog");
                    if (contObject == null) {
                        // A record with no relationprog is the first version, so any record
                        // pointing to it means a later version exists and this one is already
                        // superseded.
                        QFilter filter = new QFilter("relationprog", "=", object.getPkValue());
                        DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectprogramme", "id", new QFilter[]{filter});
                        if (adjustObjs.length > 0) {
                            e.setCancelMessage(ResManager.loadKDString("项目方案已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectProgrammeOp_2", "pmgt-pmas-opplugin",new Object[] {}));
                            e.setCancel(true);
                            // This break only leaves the for loop once the first blocked record is
                            // found; the cancel flag already stops the operation for every
                            // selected record.
                            break;
                        }
                    } else {
                        QFilter filter = new QFilter("relationprog", "=", contObject.getPkValue());
                        // Sorting by version descending puts the newest sibling at index 0. For
                        // example, with B (version 2) and C (version 3) both pointing to A,
                        // unaudit of B loads [C, B], and C is not B, so the operation is
                        // cancelled.
                        DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectprogramme", "id", new QFilter[]{filter}, "version desc");
                        if (adjustObjs.length > 0 && !object.getPkValue().equals(adjustObjs[0].getPkValue())) {
                            e.setCancelMessage(ResManager.loadKDString("项目方案已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectProgrammeOp_2", "pmgt-pmas-opplugin",new Object[] {}));
                            e.setCancel(true);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                // 设置状态为有效
                List<DynamicObject> relationProgs = new ArrayList<>();
                for (DynamicObject object : dataEntities) {
                    // The audited record becomes the valid one whatever its version; only its
                    // predecessor changes below.
                    object.set("progstatus", ProjValidEnum.VALID.getValue());
                    BigDecimal version = object.getBigDecimal("version");
                    // Version 1 has no predecessor, so only versions above one touch another
                    // record.
                    if (version.compareTo(BigDecimal.ONE) > 0) {
                        DynamicObject relation = object.getDynamicObject("relationprog");
                        if (version.compareTo(new BigDecimal(2)) == 0) {
                            // For version 2 the previous version is the relationprog record
                            // itself, so it is loaded in full by its id.
                            DynamicObject relationProg = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectprogramme");
                            relationProg.set("progstatus", ProjValidEnum.INVALID.getValue());
                            relationProg.set("operationdate", new Date());
                            relationProg.set("operator", RequestContext.get().getUserId());
                            relationProg.set("opinion", ResManager.loadKDString("已进行调整。", "ProjectProgrammeOp_1", "pmgt-pmas-opplugin",new Object[] {}));
                            relationProgs.add(relationProg);
                        } else {
                            // For version 3 and above, the previous version is the sibling sharing
                            // the same relationprog with version one lower, for example version 2
                            // when auditing version 3.
                            QFilter filter = new QFilter("relationprog", "=", relation.getPkValue());
                            QFilter versionFilter = new QFilter("version", "=", version.subtract(BigDecimal.ONE));
                            DynamicObject[] load = BusinessDataServiceHelper.load("pmas_projectprogramme",
                                    "progstatus,operationdate,operator,opinion", new QFilter[]{filter, versionFilter});
                            // If no such sibling exists, no predecessor is changed and the current
                            // record is still saved as valid.
                            if (load.length > 0) {
                                load[0].set("progstatus", ProjValidEnum.INVALID.getValue());
                                load[0].set("operationdate", new Date());
                                load[0].set("operator", RequestContext.get().getUserId());
                                load[0].set("opinion", ResManager.loadKDString("已进行调整。", "ProjectProgrammeOp_1", "pmgt-pmas-opplugin",new Object[] {}));
                                relationProgs.add(load[0]);
                            }
                        }
                    }

                }

                // The audited records and their invalidated predecessors are saved inside the same
                // operation transaction, so a failure in either save affects both.
                SaveServiceHelper.save(dataEntities);
                SaveServiceHelper.save(relationProgs.toArray(new DynamicObject[relationProgs.size()]));
                break;
            case "unaudit":
                // 反审核将状态置空
                List<DynamicObject> relationProgs1 = new ArrayList<>();
                for (DynamicObject object : dataEntities) {
                    // Unaudit clears the status to null rather than setting it to invalid.
                    object.set("progstatus", null);
                    BigDecimal version = object.getBigDecimal("version");
                    if (version.compareTo(BigDecimal.ONE) > 0) {
                        DynamicObject relation = object.getDynamicObject("relationprog");
                        if (version.compareTo(new BigDecimal(2)) == 0) {
                            // This mirrors audit in reverse: the version 2 predecessor is the
                            // relationprog record, restored to valid and stripped of the date,
                            // operator and opinion audit set.
                            DynamicObject relationProg = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectprogramme");
                            relationProg.set("progstatus", ProjValidEnum.VALID.getValue());
                            relationProg.set("operationdate", null);
                            relationProg.set("operator", null);
                            relationProg.set("opinion", null);
                            relationProgs1.add(relationProg);
                        } else {
                            // Same lookup as in audit: the sibling with the same relationprog and
                            // version minus one is the record that audit invalidated.
                            QFilter filter = new QFilter("relationprog", "=", relation.getPkValue());
                            QFilter versionFilter = new QFilter("version", "=", version.subtract(BigDecimal.ONE));
                            DynamicObject[] load = BusinessDataServiceHelper.load("pmas_projectprogramme",
                                    "progstatus,operationdate,operator,opinion", new QFilter[]{filter, versionFilter});
                            if (load.length > 0) {
                                load[0].set("progstatus", ProjValidEnum.VALID.getValue());
                                load[0].set("operationdate", null);
                                load[0].set("operator", null);
                                load[0].set("opinion", null);
                                relationProgs1.add(load[0]);
                            }
                        }
                    }
                }
                SaveServiceHelper.save(dataEntities);

                // The current records are saved before their restored predecessors; an empty list
                // still goes through a save call.
                SaveServiceHelper.save(relationProgs1.toArray(new DynamicObject[relationProgs1.size()]));
                break;
            default:
                break;
        }
    }

}
