// Stand-in for the host's coding-rule service: rules are kept in memory per entity (none unless one is registered).
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** Host side: forgets every rule (store reset). */
    public static void clear() {
        RULES.clear();
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return RULES.get(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String serial = String.valueOf(codeRule.nextSerial());
        StringBuilder number = new StringBuilder(codeRule.getPrefix());
        for (int i = serial.length(); i < codeRule.getSerialLength(); i++) {
            number.append('0');
        }
        return number.append(serial).toString();
    }
}
