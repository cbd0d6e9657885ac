/*
 * Fills a picker grid with top-level budget items copied from the parent form, then returns the
 * first selected row to the parent on confirm. The parent's entity id arrives in the custom param
 * KEY_FORMID and decides the source. For a project approval the source is the parent's own
 * budgetout entry. For an amount modification it is the budgetout entry of the approval loaded for
 * the parent's project. Otherwise it is the parent's treeentryentity.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasFormPlugin;

/**
 * description:选择预算项分录插件
 * 
 */
public class SelectBudgetEntryPlugin extends AbstractPmasFormPlugin {

    /**
     * Custom-param key under which the opener passes its entity id; an absent or unmatched value
     * falls to the treeentryentity branch.
     */
    protected static final String KEY_FORMID = "key_formId";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Reads from the parent view, so this form must be opened as a child of the form supplying
        // the items.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        String parentViewEntityId = (String)this.getView().getFormShowParameter().getCustomParams().get(KEY_FORMID);

        DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entryentity");
        // New rows are built with the entry's own type so they can be added to entryCol.
        DynamicObjectType dynamicObjectType = entryCol.getDynamicObjectType();

        if (StringUtils.equals("pmas_pro_approval", parentViewEntityId)) {// 项目立项页面
            DynamicObjectCollection budgetOutEntryCol = parentViewModel.getEntryEntity("budgetout");
            for (DynamicObject entry : budgetOutEntryCol) {
                long pid = entry.getLong("pid");
                // Only rows whose pid is 0 are copied; rows with any other pid are skipped, so the
                // picker lists top-level items only.
                if (pid == 0) {
                    DynamicObject newEntry = new DynamicObject(dynamicObjectType);

                    newEntry.set("probudgetitemname", entry.get("outitemname"));
                    newEntry.set("budgetitem", entry.get("outitem"));

                    entryCol.add(newEntry);
                }
            }
        } else if (StringUtils.equals("pmas_approval_amtmodify", parentViewEntityId)) {
            // The approval is looked up by the parent's project; when none is found the grid stays
            // empty.
            DynamicObject project = (DynamicObject)parentViewModel.getValue("project");
            QFilter qFilter = new QFilter("pro", QCP.equals, project.getPkValue());
            DynamicObject projectApproval =
                BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] {qFilter});
            if (projectApproval != null) {
                DynamicObjectCollection budgetOutEntryCol = projectApproval.getDynamicObjectCollection("budgetout");

                for (DynamicObject entry : budgetOutEntryCol) {
                    long pid = entry.getLong("pid");
                    if (pid == 0) {
                        DynamicObject newEntry = new DynamicObject(dynamicObjectType);

                        newEntry.set("probudgetitemname", entry.get("outitemname"));
                        newEntry.set("budgetitem", entry.get("outitem"));

                        entryCol.add(newEntry);
                    }
                }
            }
        } else {
            // This is the only branch that also copies projectbudgetitem into probudgetitem; the
            // two budgetout branches leave it unset.
            DynamicObjectCollection treeentryentity = parentViewModel.getEntryEntity("treeentryentity");
            for (DynamicObject entry : treeentryentity) {
                long pid = entry.getLong("pid");
                if (pid == 0) {
                    DynamicObject newEntry = new DynamicObject(dynamicObjectType);

                    newEntry.set("probudgetitemname", entry.get("budgetitemname"));
                    newEntry.set("budgetitem", entry.get("budgetitem"));
                    newEntry.set("probudgetitem", entry.get("projectbudgetitem"));

                    entryCol.add(newEntry);
                }
            }
        }

        // Rows added straight to the collection must be written to the entry cache and the grid
        // refreshed, or they would not show.
        this.getModel().updateEntryCache(entryCol);
        this.getView().updateView("entryentity");
    }

    /**
     * On "confirm" the row at the first selected index goes back to the parent through
     * returnDataToParent and the form closes. With no selection nothing happens and the form stays
     * open.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("confirm", operateKey)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 0) {
                // When several rows are selected, only the one at selectRows[0] is returned.
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
                this.getView().returnDataToParent(entryRowEntity);
                this.getView().close();
            }
        }
    }
}
