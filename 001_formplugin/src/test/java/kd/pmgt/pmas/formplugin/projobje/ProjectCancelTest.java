/*
 * Opens pmas_cancelinformation directly and checks its two modes. Without params, btnok is shown
 * and dook returns a map of date, operator and opinion as the view's return data. With sign set to
 * view, the form fills its fields from the params and hides btnok.
 */
package kd.pmgt.pmas.formplugin.projobje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

class ProjectCancelTest {
    private static final String F = "pmas_cancelinformation";
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Host.reset();
        user = Host.seed("bos_user", "number", "u1");
    }

    @Test
    @SuppressWarnings("unchecked")
    void l3_okReturnsTheReason() {
        Date day = new Date();
        FormDriver form = Host.openForm(F, null);
        assertTrue(form.visible("btnok"));
        // formoperator is given a raw pk, but the returned operator is a loaded DynamicObject, so
        // the test compares pks.
        form.set("formoperationdate", day).set("formoperator", user.getPkValue()).set("formopinion", "duplicate");
        form.invoke("dook");

        // The returned map uses the keys operationdate, operator and opinion, without the form
        // prefix that the field names carry.
        Map<String, Object> reason = (Map<String, Object>) form.view().getReturnData();
        assertEquals(day, reason.get("operationdate"));
        assertEquals(user.getPkValue(), ((DynamicObject) reason.get("operator")).getPkValue());
        assertEquals("duplicate", reason.get("opinion"));
    }

    @Test
    void l3_viewModeShowsTheStoredReason() {
        Date day = new Date();
        Map<String, Object> params = new HashMap<>();
        // With sign view, the form-prefixed keys below fill the fields, and btnok is hidden.
        params.put("sign", "view");
        params.put("formoperationdate", day);
        params.put("formoperator", user.getPkValue());
        params.put("formopinion", "old");
        FormDriver form = Host.openForm(F, params);

        assertEquals(day, form.model().getValue("formoperationdate"));
        assertEquals(user.getPkValue(), ((DynamicObject) form.model().getValue("formoperator")).getPkValue());
        assertEquals("old", form.model().getValue("formopinion"));
        assertFalse(form.visible("btnok"));
    }
}
