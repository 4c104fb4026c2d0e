package descriptor

import lm.s0_2
import lm.x0_2

/**
 * Property descriptor built from a getter method, an optional setter method and the property it overrides.
 */
class GetterPropertyDescriptor(
    ownerDescriptor: lm.e_2,
    getterMethod: x0_2,
    setterMethod: x0_2?,
    overriddenProperty: s0_2,
) : PropertyDescriptorBase(
    ownerDescriptor,
    mm.g_2.o0.b(),
    getterMethod.u(),
    getterMethod.g(),
    setterMethod != null,
    overriddenProperty.name,
    getterMethod.e(),
    null,
    lm.b_2.a_2.DECLARATION,
    false,
    null,
) {

}
