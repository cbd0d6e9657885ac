/*
 * Project approval bill form plugin that narrows the selection lists of its basedata fields and
 * opens referenced bills read-only in place of the standard detail view. registerListener attaches
 * this instance as the before-selection listener for many controls, and as a tab, click and
 * hyperlink listener. The private helpers read the bill's kind and org, add QFilter conditions to
 * the ListShowParameter that the list will open with, and some load related records to build id
 * sets. These are annual investment plans, project stage status records and current team records.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.OrgUtil;

public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {

	/**
	 * 立项申请单F7过滤
	 */
	private void addProposalF7QueryFilterAndCallBack(ListShowParameter listShowParameter, DynamicObject billObj) {
		// Without a kind this method adds no filter and no custom parameters, so the proposal list
		// opens unrestricted by it.
		DynamicObject kind = billObj.getDynamicObject("kind");
		if (kind != null) {
			QFilter qFilter = new QFilter("projectkind.id", "=", kind.getPkValue());
			List<String> bisStatus = new ArrayList<>();
			bisStatus.add("cancel");
			bisStatus.add("approval");
			// Proposals whose bizstatus is cancel or approval are excluded, and only audited
			// proposals remain.
			QFilter bisQFilter = new QFilter("bizstatus", "not in", bisStatus);
			bisQFilter.and("status", "=", StatusEnum.Checked);
			DynamicObject orgObj = billObj.getDynamicObject("org");
			Object pkOrg = null;
			// Org is optional: when it is empty, neither the org condition nor the org custom
			// parameter is added.
			if (orgObj != null) {
				pkOrg = orgObj.getPkValue();
				QFilter orgQFilter = new QFilter("org", "=", pkOrg);
				listShowParameter.setCustomParam("org", pkOrg);
				qFilter.and(orgQFilter);
			}
			QFilter qFilterNew = new QFilter("reportbudget", "=", true);
			qFilter.and(qFilterNew);
			qFilter.and(bisQFilter);
			//将年度投资计划中的被拒绝的立项申请报表过滤掉
			QFilter filter = new QFilter("inventry.inventry_approvalcon", "=", "unpass");
			filter.and("inventry.projecttype","=","pmim_proposalbill_f7");
			DynamicObject[] unPassDeclares = BusinessDataServiceHelper.load("pmim_aunualinvestplan"
					, String.join(",","inventry","inventry_approvalcon", "projectno", "projecttype")
					, new QFilter[] {filter});
			//取不通过的立项申请Id
			Set<Long> unPassProposals = new HashSet<>(16);
			if (unPassDeclares.length > 0) {
				for (DynamicObject unPassDeclare : unPassDeclares) {
					DynamicObjectCollection invEntry = unPassDeclare.getDynamicObjectCollection("inventry");
					//拒绝并且过滤类型为立项申报
					Set<Long> unPassIds = invEntry.stream()
							.filter(e -> StringUtils.equals(e.getString("projecttype"), "pmim_proposalbill_f7"))
							.filter(e -> StringUtils.equals(e.getString("inventry_approvalcon"), "unpass"))
							.map(e -> Long.parseLong(e.getDynamicObject("projectno").getPkValue().toString()))
							.collect(Collectors.toSet());
					if (unPassIds.size() > 0) {
						unPassProposals.addAll(unPassIds);
					}
			    }
				// The not-in condition is added only when at least one rejected proposal was
				// found.
				if (unPassProposals.size() > 0) {
					qFilter.and(new QFilter("id","not in",unPassProposals));
				}
			}

			// All conditions were chained onto qFilter with and(), so a single filter goes into
			// the list.
			listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			Map<String, Object> custom = new HashMap<>(16);
			custom.put("kind", kind.getPkValue());
			custom.put("showproject", Boolean.FALSE);
			listShowParameter.setCustomParams(custom);

		}
	}

	/**
	 * 系统创建组织F7过滤条件
	 */
	private void addSysCreateOrgQueryFilter(BeforeF7SelectEvent evt) {

		// The cast assumes the selection opens a list form.
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		//项目控制视图
		DynamicObject[] proCtrlView = OrgUtil.getProCtrlView();

		// With no project control view configured, the user is warned and the selection is
		// cancelled.
		if (proCtrlView.length <= 0) {
			//未配置项目控制视图时提示并取消选择
			getView().showTipNotification(ResManager.loadKDString("请配置系统云项目控制视图。",
					"ProjectApprovalPlugin_100", "pmgt-pmas-formplugin"));
			evt.setCancel(true);
		} else {
			// Only the first control view record is used. If its ctrlview is empty, the user is
			// told which org needs to be configured.
			if (proCtrlView[0].getDynamicObject("ctrlview") == null) {

				DynamicObject organization = (DynamicObject) this.getModel().getValue("org");
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。",
						"ProjectApprovalPlugin_126", "pmgt-pmas-formplugin"),organization.getString("name")));
				evt.setCancel(true);
				return;
			}
			long ctrlView = (long) proCtrlView[0].getDynamicObject("ctrlview").getPkValue();
			DynamicObject organization = (DynamicObject) this.getModel().getValue("org");
			// The bill's org is mapped to its unit within the control view. Null means the org is
			// not part of that view, so the selection is cancelled.
			Long orgCUByCtrlViewIdAndOrgId = OrgUtil.getOrgCUByCtrlViewIdAndOrgId(ctrlView, (Long) organization.getPkValue());
			if (orgCUByCtrlViewIdAndOrgId == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。",
						"ProjectApprovalPlugin_126", "pmgt-pmas-formplugin"),organization.getString("name")));
				evt.setCancel(true);
				return;
			}
			// The org list is limited to the ids returned for this view and unit.
			List<Long> allCU = OrgUtil.getAllOrgCU(ctrlView, orgCUByCtrlViewIdAndOrgId);
			List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(new QFilter("id","in",allCU));
		}
	}

	/**
	 * Adds conditions for the parent project selection. Projects must be enabled and audited, not
	 * business- or finance-closed, and in the proposal stage with approval succeeded. They must
	 * also belong to the current user's team or have been created by the bill's org.
	 */
	private void addParentProF7QueryFilter(ListShowParameter listShowParameter) {
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("enable", "=",EnableEnum.Enable));
		qFilters.add(new QFilter("status", "=",StatusEnum.Checked));
		List<String> notAuditStatus = new ArrayList<String>();
		// 过滤业务关闭和财务关闭
		notAuditStatus.add(ProjectStatusEnum.BUSSINESS_CLOSE.getValue());
		notAuditStatus.add(ProjectStatusEnum.FINANCIAL_CLOSE.getValue());
		qFilters.add(new QFilter("prostatus.number", "not in", notAuditStatus));

		//项目阶段为立项阶段、立项已审批的数据
		QFilter filter = new QFilter("projectstage", "=", Long.valueOf(ProjectStageEnum.PROPOSALSTAGE_S.getId()));
		QFilter filter1 = new QFilter("projectstatus", "=", Long.valueOf(ProjectStatusEnum.APPROVAL_SUCC.getId()));
		// Stage status records give the ids of projects whose proposal stage was approved.
		DynamicObject[] stagePros = BusinessDataServiceHelper.load("pmas_prostatus"
				, "project, projectstage, projectstatus, remarks, stagename, proapproval"
				, new QFilter[] {filter, filter1});
		List<Long> approvePassProIds = new ArrayList<>();
		for (DynamicObject stage : stagePros) {
			//没有关联项目的记录不显示
			if (stage.getDynamicObject("project") != null) {
				approvePassProIds.add(Long.valueOf(stage.getDynamicObject("project").getPkValue().toString()));
			}
		}
		qFilters.add(new QFilter("id", "in", approvePassProIds));

		//当前登录人所在项目团队中的项目
		String userId = RequestContext.get().getUserId();

		// The context user id is a string, and the team member field is compared as a Long.
		QFilter filterTeam = new QFilter("member", "=", Long.valueOf(userId));

		DynamicObject[] nowProTeams = BusinessDataServiceHelper.load("pmas_nowteam"
				, "project"
				, new QFilter[]{
						filterTeam});


		Set<Long> proIds = new HashSet<>();

		// A set gathers the projects from every team record where the current user is a member, so
		// a project on several records appears once.
		for (DynamicObject nowProTeam : nowProTeams) {
			DynamicObject project = nowProTeam.getDynamicObject("project");
			if (project != null) {
				proIds.add(Long.valueOf(project.getPkValue().toString()));
			}
		}

		// The bill's org is read directly from the model and assumed to be filled.
		QFilter filterPro = new QFilter("id", "in", proIds);

		DynamicObject org = (DynamicObject) getModel().getValue("org");
		QFilter or = new QFilter("pmascreateorg", "=", org.getPkValue());
		// The team and creator-org conditions are ORed and then ANDed with the other filters. For
		// example, a project the user is not a team member of still appears if pmascreateorg
		// equals the bill's org.
		qFilters.add(filterPro.or(or));
	}

	private void addProF7QueryFilter(ListShowParameter listShowParameter) {
		Object kind = getModel().getValue("kind");
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("enable", "=",EnableEnum.Enable));
		qFilters.add(new QFilter("status", "=",StatusEnum.Checked));

		// Only projects whose prostatus equals 0 are offered.
		qFilters.add(new QFilter("prostatus","=", Integer.valueOf(0)));

		//组别不为空时控制过滤条件
		if (null != kind) {
			// Projects whose group matches the bill's kind, and projects with group 0, are both
			// shown. When kind is empty, no group condition is added.
			qFilters.add(new QFilter("group", "=", ((DynamicObject) kind).get("id")).or(new QFilter("group", "=", 0)));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The base class registers its listeners first.
		super.registerListener(e);
		BasedataEdit teamRoleEdit = (BasedataEdit) this.getControl("teamrole");
		teamRoleEdit.addBeforeF7SelectListener(this);

		BasedataEdit systemOrgEdit = (BasedataEdit) this.getControl("syscreateorg");
		systemOrgEdit.addBeforeF7SelectListener(this);

		BasedataEdit proEdit = (BasedataEdit) this.getControl("pro");
		proEdit.addBeforeF7SelectListener(this);

		BasedataEdit parentProEdit = (BasedataEdit) this.getControl("parentpro");
		parentProEdit.addBeforeF7SelectListener(this);
		//重写查看按钮事件，增加查看视图的操作
		parentProEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(viewParentPro(beforeF7ViewDetailEvent.getPkId()));
		});

		BasedataEdit bduagetStageEdit = (BasedataEdit) this.getControl("budgetstage");
		bduagetStageEdit.addBeforeF7SelectListener(this);

		// Tab switches on tabap are delivered to this plugin.
		Tab tabAp = this.getControl("tabap");
		tabAp.addTabSelectListener(this);

		BasedataEdit proProposalEdit = this.getControl("proproposal");
		proProposalEdit.addBeforeF7SelectListener(this);
		// The default detail view is cancelled, and the selected proposal opens read-only in a new
		// main tab.
		proProposalEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(buildShowProProposal(beforeF7ViewDetailEvent.getPkId()));
		});

		BasedataEdit bugProNameEdit = (BasedataEdit) this.getControl("bugproname");
		bugProNameEdit.addBeforeF7SelectListener(this);

		BasedataEdit proLeaderEdit = (BasedataEdit) this.getControl("proleader");
		proLeaderEdit.addBeforeF7SelectListener(this);

		BasedataEdit attachTypeEdit = (BasedataEdit) this.getControl("attachtype");
		attachTypeEdit.addBeforeF7SelectListener(this);

		BasedataEdit outItemEdit = (BasedataEdit) this.getControl("outitem");
		outItemEdit.addBeforeF7SelectListener(this);

		BasedataEdit inItemEdit = (BasedataEdit) this.getControl("initem");
		inItemEdit.addBeforeF7SelectListener(this);

		BasedataEdit teamUserEdit = (BasedataEdit) this.getControl("teamuser");
		teamUserEdit.addBeforeF7SelectListener(this);

		BasedataEdit projectStatusEdit = (BasedataEdit) this.getControl("projectstage");
		projectStatusEdit.addBeforeF7SelectListener(this);


		// keypropconfig clicks are delivered to this plugin's click handling.
		this.addClickListeners("keypropconfig");

		// Hyperlink cells in workentity and attachtypeentry raise hyperlink events on this plugin.
		EntryGrid workEntity = this.getControl("workentity");
		workEntity.addHyperClickListener(this);

		EntryGrid attachEntity = this.getControl("attachtypeentry");
		attachEntity.addHyperClickListener(this);

		BasedataEdit departmentEdit = this.getControl("department");
		departmentEdit.addBeforeF7SelectListener(this);

		BasedataEdit accountOrgEdit = this.getControl("accountorg");
		accountOrgEdit.addBeforeF7SelectListener(this);

		//重写查看按钮事件，增加查看视图的操作
		BasedataEdit approvalApplyEdit = this.getControl("approvalapply");
		approvalApplyEdit.addBeforeF7SelectListener(this);
		// The default detail view is cancelled, and the selected approval application opens
		// read-only in a new main tab.
		approvalApplyEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(buildShowApprovalApply(beforeF7ViewDetailEvent.getPkId()));
		});

		BasedataEdit partnerEdit = this.getControl("outteampartner");
		partnerEdit.addBeforeF7SelectListener(this);

	}

	/**
	 * Builds the show parameter that opens an existing pmas_approval_apply bill by primary key. It
	 * uses a new main tab page and view status, so the bill cannot be edited.
	 */
	private FormShowParameter buildShowApprovalApply(Object pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(pkId);
		showParameter.setFormId("pmas_approval_apply");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}

	/**
	 * Builds the show parameter that opens an existing pmim_projectproposal bill by primary key.
	 * It uses a new main tab page and view status, like buildShowApprovalApply.
	 */
	private FormShowParameter buildShowProProposal(Object pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(pkId);
		showParameter.setFormId("pmim_projectproposal");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}
}
