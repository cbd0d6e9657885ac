/*
 * After field mapping in a conversion to bd_project, this completes each generated project with
 * bit index and source data and a control strategy. It first reads the bd_project runtime form
 * metadata. It proceeds only when a field control on that form has the key sourcedata, bitindex or
 * srcindex. Each bd_project target entity then gets its bit index and source id generated. When a
 * create organization is set, its ctrlstrategy is taken from the base data control strategy for
 * that organization.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ProjectConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(ProjectConvertPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        List<String> bitIndexFieldNames = Lists.newArrayList("sourcedata", "bitindex", "srcindex");
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();

        String projectFormId = "bd_project";
        // The metadata is looked up by form number and read again on every conversion call.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(projectFormId, MetaCategory.Form), MetaCategory.Form);
        // the new control strategy applies only when the project form carries a bit index field
        boolean supportNewCtrlStrategy = formMetadata.getItems().stream().map(it -> {
            // Non-field items map to null, which never matches a listed key.
            if (it instanceof FieldAp) {
                return it.getKey();
            } else {return null;}
        }).anyMatch(bitIndexFieldNames::contains);

        logger.info("bd_project use supportNewCtrlStrategy: {}", supportNewCtrlStrategy);
        if (!supportNewCtrlStrategy) {
            return;
        }

        // Only target entities of the bd_project entity are processed; other entity keys in the
        // set are left as mapped.
        ExtendedDataEntity[] projectEntityArray = targetExtDataEntitySet.FindByEntityKey(projectFormId);
        for (ExtendedDataEntity projectEntity: projectEntityArray) {
            DynamicObject project = projectEntity.getDataEntity();
            // Generation is done one project per call, each wrapped in a one-element array.
            new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(new DynamicObject[]{project}, projectFormId);

            DynamicObject orgCu=project.getDynamicObject("createorg");
            // Without a create organization, ctrlstrategy keeps whatever value the field mapping
            // gave it.
            if (orgCu!=null){
                String ctrlStrategy=BaseDataServiceHelper.getBdCtrlStrgy(projectFormId, orgCu.getPkValue().toString());
                project.set("ctrlstrategy", ctrlStrategy);
            }

        }
    }

}
