/*
 * Shows budget totals in the floating bottom row of the tree entry grid, refreshing it after data
 * binding and whenever totalamount, budgetamount or budgetstage changes. Each value comes from the
 * bill header and is formatted with the bill's currency before display.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

/**
 * description:预算编辑页面插件
 * 
 */
public class InBudgetEditPlugin extends AbstractPmasBillPlugin {

    /**
     * Runs after binding, so the header amounts read by setOutBudgetEntrySumRow are already
     * loaded.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setOutBudgetEntrySumRow();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to these three fields redraw the bottom row; the row is left as it is when
        // other fields change.
        String propName = e.getProperty().getName();
        if ((StringUtils.equals("totalamount", propName)) || StringUtils.equals("budgetamount", propName)
            || StringUtils.equals("budgetstage", propName)) {
            setOutBudgetEntrySumRow();
        }
    }

    /**
     *  Description: 设置分录行合计金额
     */
    protected void setOutBudgetEntrySumRow() {

        // The bottom row shows header amounts, not sums of entry rows: the budgetamount column
        // shows totalamount, viamount shows prevamount, vichangeamount shows vchangeamount and
        // siamount shows presamount.
        EntryGrid budgetOutEntry = (EntryGrid)this.getControl("treeentryentity");
        BigDecimal totalAmount = this.getModel().getDataEntity().getBigDecimal("totalamount");
        BigDecimal vChangeAmount = this.getModel().getDataEntity().getBigDecimal("vchangeamount");
        BigDecimal preVAmount = this.getModel().getDataEntity().getBigDecimal("prevamount");
        BigDecimal presAmount = this.getModel().getDataEntity().getBigDecimal("presamount");
        Map<String, String> floatBottomData = new HashMap<String, String>();
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        // 预算总金额
        floatBottomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
        // 增减预算调整
        floatBottomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, preVAmount));
        // 预算变更金额
        floatBottomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vChangeAmount));
        // 预算调整金额
        floatBottomData.put("siamount", CurrencyFormatUtil.getAfterFormatString(currency, presAmount));
        // Map keys are entry column keys, and each formatted string appears under the column with
        // that key.
        budgetOutEntry.setFloatButtomData(floatBottomData);
    }

}
