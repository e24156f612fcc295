package hydraulic.kotlin.utils

/**
 * Thrown when an input that must be sorted is not: [name] is the argument, [index] the position of
 * the first element found out of order.
 */
class InputNotSortedException(val name: String, val index: Int) :
    IllegalArgumentException("Input $name is not sorted at index $index")
