package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Captures the type argument [T] of a subclass at runtime. Example usage:
 * val type = object : TypeHolder<List<String>, ParameterizedType>() {}.type
 *
 * [INNER_TYPE] is the expected kind of [Type] for [T], such as [ParameterizedType].
 */
open class TypeHolder<T, INNER_TYPE : Type> {
    /**
     * known problem: this requires that a generic supertype is always available, which isn't the case for lambdas.
     *
     * @throws ClassCastException if the expectation of having [ParameterizedType] doesn't hold
     */
    val type: INNER_TYPE =
        (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as INNER_TYPE
}
