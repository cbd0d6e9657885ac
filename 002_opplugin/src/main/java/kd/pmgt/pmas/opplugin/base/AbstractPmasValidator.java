/*
 * Abstract validator whose three message methods only pass each message, unchanged, to the
 * platform AbstractValidator, so subclasses report errors, fatal errors and warnings exactly as
 * the base class does.
 */
package kd.pmgt.pmas.opplugin.base;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <pre>
 *    pmas的抽象校验器
 * </pre>
 **/
public abstract class AbstractPmasValidator extends AbstractValidator {

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }

    @Override
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addFatalErrorMessage(dataEntity, content);
    }

    @Override
    public void addWarningMessage(ExtendedDataEntity dataEntity, String content) {
        super.addWarningMessage(dataEntity, content);
    }
}
