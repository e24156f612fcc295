package hydraulic.kotlin.utils.text

/** Target styles for [fromKebabCaseTo]. */
enum class CasingStyle {
    /** "Like this" */
    NATURAL_CASE,
    /** "LikeThis" */
    PASCAL_CASE,
    /** "likeThis" */
    CAMEL_CASE
}
