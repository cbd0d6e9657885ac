/*
 * Drives the project supervision list. Before binding, it caches the project and project kind
 * passed by the opener, and beforeShowBill reads them back to prefill any bill opened from the
 * list. The new-entry operation first checks the project approval's status, then searches
 * supervision bills in order: pending approval, which blocks; unsubmitted, which is reopened by
 * primary key; latest audited version, which is reopened. When none is found, a new bill opens
 * with the project and kind as parameters.
 */
package kd.pmgt.pmas.formplugin.supervision;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

public class ProjectSupervisionListPlugin extends AbstractPmgtTreeListPlugin {

	private static final String OPERATE_NEW = "newentity";


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String project = (String) formShowParameter.getCustomParam("project");
		String projectKind = (String)formShowParameter.getCustomParam("projectkind");
		// Only non-blank values are stored, so a missing parameter leaves no cache key and
		// beforeShowBill later reads null for it.
		Map<String,String> map = new HashMap<>(16);
		if (StringUtils.isNotBlank(project)) {
			map.put("project",project);
		}
		if (StringUtils.isNotBlank(projectKind)) {
			map.put("projectkind",projectKind);
		}
		// beforeShowBill depends on these cached keys, so they must be in place before the list
		// shows any bill.
		this.getView().getPageCache().put(map);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
			case OPERATE_NEW:
				//调整工作督导的单据内容
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				String project = (String) formShowParameter.getCustomParam("project");
				String projectkind = (String)formShowParameter.getCustomParam("projectkind");
				// Without a project in the show parameters, no status check or bill lookup is
				// done.
				if (StringUtils.isBlank(project)) {
					break;
				}

				//判断当前项目是否存在一个未审核的调整记录，存在，则不允许新增
				QFilter billStatusFilter = new QFilter("billstatus", QCP.equals,"B");
				QFilter proFilter = new QFilter("project.id",QCP.equals,Long.valueOf(project));
				//存储项目立项的结项状态
				DynamicObject proStatus = null;
				//如果立项数据已经商务结项、财务结项或立项失败，则不允许进行“工作督导调整”
				DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval","prostatus",new QFilter[]{new QFilter("pro.id",QCP.equals,Long.valueOf(project))});
				// A project with no approval record, or an approval without a status, gets the
				// "not approved" tip and the method returns.
				if (proApproval != null) {
					proStatus = proApproval.getDynamicObject("prostatus");
				}
				if (proStatus == null) {
					this.getView().showTipNotification(ResManager.loadKDString("项目未立项通过，无法进行“工作督导调整”。","ProjectSupervisionListPlugin_5","pmgt-pmas-formplugin",new Object[0]));
					return;
				} else if (proStatus.getString("number").equals("BUSINESSCLOSURE_S") || proStatus.getString("number").equals("FINANCIALCLOSURE_S") || proStatus.getString("number").equals("FAILED_S")) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("项目“%s”无法调整“工作督导”。","ProjectSupervisionListPlugin_6","pmgt-pmas-formplugin",new Object[0]),proStatus.getString("name")));
					return;
				}

				// Per the file's own comment, status "B" is the not-yet-approved state, and any
				// such bill for this project blocks a new adjustment.
				DynamicObject[] supervisions = BusinessDataServiceHelper.load("pmas_projectsupervision","id",new QFilter[]{billStatusFilter,proFilter});


				if (supervisions != null && supervisions.length > 0) {
					//存在正在提交审核的调整单，则提示用户
					this.getView().showTipNotification(ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。","ProjectSupervisionListPlugin_3","pmgt-pmas-formplugin",new Object[0]));
				} else {
					//无审核中的调整单，判断是否有未提交的单据，有——打开，无——新增
					//寻找未提交的
					billStatusFilter = new QFilter("billstatus", QCP.equals,"A");
					supervisions = BusinessDataServiceHelper.load("pmas_projectsupervision","id",new QFilter[]{billStatusFilter,proFilter});
					DynamicObject superVision;
					if (supervisions != null && supervisions.length > 0) {
						// If several unsubmitted bills match, only the first one returned is
						// opened.
						superVision = supervisions[0];
						//打开
						BillShowParameter billShowParameter = new BillShowParameter();
						billShowParameter.setPkId(superVision.getPkValue());
						billShowParameter.setFormId("pmas_projectsupervision");
						billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(billShowParameter);
					} else {
						//无——是否有最新版本调整单，有——打开，无——新建
						//寻找已经提交且为最新版本的
						billStatusFilter = new QFilter("billstatus", QCP.equals,"C");
						//设值是否是最新版
						QFilter latestFilter = new QFilter("latestversion",QCP.equals,true);
						// The search is limited to audited bills flagged as the latest version, so
						// older audited versions are never reopened here.
						supervisions =  BusinessDataServiceHelper.load("pmas_projectsupervision",String.join(",","auditdate"),new QFilter[]{billStatusFilter,proFilter,latestFilter});
						Map<String,Object> map = new HashMap<>(16);
						if (supervisions.length > 0) {
							superVision = supervisions[0];
							//打开
							map.put("formId", "pmas_projectsupervision");
							// The matched bill's primary key is passed as "id", so the existing
							// latest version opens instead of a new bill.
							map.put("id",superVision.getPkValue());
							//打开展示
							FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
							parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							this.getView().showForm(parameter);
						} else {
							// No bill in any of the three states exists, so a new supervision form
							// opens. projectId stays a string and projectkind is parsed to Long,
							// e.g. "123" becomes 123L.
							map.put("formId", "pmas_projectsupervision");
							map.put("projectId",project);
							map.put("projectkind",Long.valueOf(projectkind));
							//打开展示
							FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
							parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
							this.getView().showForm(parameter);
						}

					}
				}

				break;
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// Reads back the values cached in beforeBindData. A list opened without a project leaves
		// both keys absent, so bills open without these prefill parameters.
		String projectKindID = this.getView().getPageCache().get("projectkind");
		String projectID = this.getView().getPageCache().get("project");
		if (StringUtils.isNotBlank(projectID)) {
			// The cached strings are parsed to Long here, so they must hold numeric ids.
			e.getParameter().setCustomParam("projectId",Long.valueOf(projectID));
		}
		if (StringUtils.isNotBlank(projectKindID)) {
			e.getParameter().setCustomParam("projectkind", Long.valueOf(projectKindID));
		}
	}



}
