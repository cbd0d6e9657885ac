/*
 * Keeps the valid status moving between versions of project objective records linked through
 * relationobj. Audit marks each bill valid; for versions above 1, it marks the record its
 * relationobj points to as invalid and stamps that record with the date, current user and a note.
 * Unaudit clears the bill's status and turns the earlier record back to valid with its stamps
 * cleared. Before unaudit, the plugin cancels the whole operation when other records that
 * reference the bill block it.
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

public class ProjectObjectiveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("objstatus");
        e.getFieldKeys().add("operationdate");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("opinion");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("relationobj");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "unaudit":
                for (DynamicObject object : dataEntities) {
                    DynamicObject contObject = object.getDynamicObject("relationobj");
                    // A bill with no relationobj is blocked as soon as any objective record's
                    // relationobj points at it.
                    if (contObject == null) {
                        QFilter filter = new QFilter("relationobj", "=", object.getPkValue());
                        DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{filter});
                        if (adjustObjs.length > 0) {
                            e.setCancelMessage(ResManager.loadKDString("项目目标已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectObjectiveOp_2", "pmgt-pmas-opplugin"));
                            e.setCancel(true);
                            break;
                        }
                    } else {
                        // A bill that has a relationobj loads the records pointing at it, highest
                        // version first. It is blocked unless the first of these is the bill
                        // itself.
                        QFilter filter = new QFilter("relationobj", "=", object.getPkValue());
                        DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{filter}, "version desc");
                        if (adjustObjs.length > 0) {
                            if (!object.getPkValue().equals(adjustObjs[0].getPkValue())) {
                                e.setCancelMessage(ResManager.loadKDString("项目目标已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectObjectiveOp_2", "pmgt-pmas-opplugin"));
                                e.setCancel(true);
                                break;
                            }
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
                List<DynamicObject> relationObjs = new ArrayList<>();
                for (DynamicObject object : dataEntities) {
                    object.set("objstatus", ProjValidEnum.VALID.getValue());
                    BigDecimal version = object.getBigDecimal("version");
                    // Version 1 has no earlier record and is skipped; version 2 or above loads its
                    // relationobj record and marks it invalid.
                    if (version.compareTo(BigDecimal.ONE) > 0) {
                        DynamicObject relation = object.getDynamicObject("relationobj");
                        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectobjective");
                        relationObj.set("objstatus", ProjValidEnum.INVALID.getValue());
                        relationObj.set("operationdate", new Date());
                        relationObj.set("operator", RequestContext.get().getUserId());
                        relationObj.set("opinion", ResManager.loadKDString("已进行调整。", "ProjectObjectiveOp_1", "pmgt-pmas-opplugin"));
                        relationObjs.add(relationObj);
                    }
                }
                // Saves the batch first, then the collected earlier versions; that array is empty
                // when every bill is version 1.
                SaveServiceHelper.save(dataEntities);
                SaveServiceHelper.save(relationObjs.toArray(new DynamicObject[relationObjs.size()]));
                break;
            case "unaudit":
                List<DynamicObject> relationObjs1 = new ArrayList<>();
                for (DynamicObject object : dataEntities) {
                    // Clears this bill's status; for versions above 1, the earlier record is set
                    // back to valid and its date, operator and opinion are cleared.
                    object.set("objstatus", null);
                    BigDecimal version = object.getBigDecimal("version");
                    if (version.compareTo(BigDecimal.ONE) > 0) {
                        DynamicObject relation = object.getDynamicObject("relationobj");
                        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectobjective");
                        relationObj.set("objstatus", ProjValidEnum.VALID.getValue());
                        relationObj.set("operationdate", null);
                        relationObj.set("operator", null);
                        relationObj.set("opinion", null);
                        relationObjs1.add(relationObj);
                    }
                }
                SaveServiceHelper.save(dataEntities);
                SaveServiceHelper.save(relationObjs1.toArray(new DynamicObject[relationObjs1.size()]));
                break;
            default:
                break;
        }
    }
}
