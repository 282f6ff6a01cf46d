/*
 * Class-level check for P04Statement: it passes when humine and acids are both positive, or when
 * cot and pt are both positive. For example humine 2, acids 0, cot 1, pt 3 passes.
 */
package fr.valdetia.rhomeo.protocol.p04;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class P04Validator implements ConstraintValidator<P04Validation, P04Statement> {

    @Override
    public void initialize(P04Validation contraintAnnotation) {

    }

    @Override
    public boolean isValid(P04Statement value, ConstraintValidatorContext context) {
        boolean validI04 = value.getHumine() > 0 && value.getAcids() > 0;
        boolean validI07 = value.getCot() > 0 && value.getPt() > 0;

        return validI04 || validI07;
    }
}
