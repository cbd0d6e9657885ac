// Replacement for the base library's bill-number helper over the coding rules.
package kd.pmgt.pmbs.common.utils.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    private CodeRuleHelper() {
    }

    // The next number of the entity's coding rule for the org; "" when the entity has no rule.
    public static String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(entityNumber, bill, orgId);
        if (codeRuleInfo == null) {
            return "";
        }
        String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, bill);
        return number == null ? "" : number;
    }
}
