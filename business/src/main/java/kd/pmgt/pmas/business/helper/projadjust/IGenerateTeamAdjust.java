// Strategy that generates a team-adjustment bill (pmas_teamadjust) for an automatic team change.
package kd.pmgt.pmas.business.helper.projadjust;

import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

public interface IGenerateTeamAdjust {

    void generateTeamAdjust(GenerateParam param, TeamAdjustDescEnum desc);
}
