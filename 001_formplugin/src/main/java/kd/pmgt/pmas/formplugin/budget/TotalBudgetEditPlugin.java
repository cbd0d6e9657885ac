/*
 * Shows header budget totals in the tree entry grid's floating bottom row and sets the totalamount
 * field's colour by comparing it with proapprovalamt. Both are redone after data binding and on
 * changes to totalamount, budgetstage or budgetamount; other field changes leave them as they are.
 * Amounts are formatted with the bill's currency.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

/**
 * description:总预算编辑页面插件
 * 
 */
public class TotalBudgetEditPlugin extends AbstractPmasBillPlugin {

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置分录行合计金额
        setTotalBudgetEntrySumRow();
        // 设置总预算金额的颜色
        setTotalAmtColor();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // The three cases fall through to one shared refresh; any other property name matches no
        // case and does nothing.
        switch (propName) {
            case "totalamount":
            case "budgetstage":
            case "budgetamount":
                // 设置分录行合计金额
                setTotalBudgetEntrySumRow();
                // 设置总预算金额的颜色
                setTotalAmtColor();
                break;
        }
    }

    /**
     * Description: 总预算金额大于立项的总预算金额时，将总预算金额显示为红色。
     *
     */
    private void setTotalAmtColor() {
        // compareTo above 0 picks "#FF0000", otherwise "#000000": totalamount 120 against
        // proapprovalamt 100 gives "#FF0000", while 100 against 100 gives "#000000".
        BigDecimal totalAmt = (BigDecimal)this.getModel().getValue("totalamount");
        BigDecimal proApprovalAmt = (BigDecimal)this.getModel().getValue("proapprovalamt");
        Map<String, Object> colorMap = new HashMap<>(16);
        colorMap.put("fc", totalAmt.compareTo(proApprovalAmt) > 0 ? "#FF0000" : "#000000");
        // Only the totalamount control's metadata is updated; the field's value is unchanged.
        this.getView().updateControlMetadata("totalamount", colorMap);
    }

    /**
     * Description: 设置分录行合计金额
     */
    protected void setTotalBudgetEntrySumRow() {
        // Fills the same four column keys from the same header fields as InBudgetEditPlugin's
        // bottom row, so column budgetamount shows totalamount, viamount prevamount,
        // vichangeamount vchangeamount and siamount presamount.
        EntryGrid budgetOutEntry = (EntryGrid)this.getControl("treeentryentity");
        BigDecimal totalAmount = this.getModel().getDataEntity().getBigDecimal("totalamount");
        BigDecimal vChangeAmount = this.getModel().getDataEntity().getBigDecimal("vchangeamount");
        BigDecimal preVAmount = this.getModel().getDataEntity().getBigDecimal("prevamount");
        BigDecimal presAmount = this.getModel().getDataEntity().getBigDecimal("presamount");
        Map<String, String> floatBottomData = new HashMap<>(16);
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        // 预算总金额
        floatBottomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
        // 预算变更金额
        floatBottomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vChangeAmount));
        // 增减预算调整
        floatBottomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, preVAmount));
        // 预算调整金额
        floatBottomData.put("siamount", CurrencyFormatUtil.getAfterFormatString(currency, presAmount));
        // Replaces the grid's bottom-row data with these four formatted strings on each call.
        budgetOutEntry.setFloatButtomData(floatBottomData);
    }
}
