/*
 * Limits the member-bill list to bills whose applicant is the current user and whose isapplybill
 * flag matches the list's bill form.
 */
package kd.pmgt.pmas.formplugin.projteam;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;

public class AddTmemberListPlugin extends AbstractPmasListPlugin {
    
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("applicant", "=", RequestContext.get().getCurrUserId()));
        
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        // isapplybill must be false for pmas_addtmemberbill and true for any other bill form id.
        boolean isAddTeamBill = !billFormId.equals("pmas_addtmemberbill");
        e.getQFilters().add(new QFilter("isapplybill", "=", isAddTeamBill));
    }
    
}
