package hydraulic.example

import hydraulic.kotlin.utils.text.braceCollapse
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.utils.os.OperatingSystemPaths

/**
 * Example: brace-expands each argument, collapses the expansion back, and prints the app folders of this OS.
 */
fun main(args: Array<String>) {
    for (arg in args) {
        val expanded = arg.braceExpand()
        // braceCollapse throws InputNotSortedException on unsorted input, so the expansion is
        // sorted before it is collapsed.
        println("$arg -> $expanded -> ${expanded.sorted().braceCollapse()}")
    }
    println(OperatingSystemPaths.current("Hydraulic", "Example App"))
}
