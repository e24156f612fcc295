package hydraulic.kotlin.utils.text

import hydraulic.kotlin.utils.InputNotSortedException

public fun String.braceExpand(): List<String> = braceExpandToSequence().toList()

/**
 * Expand the input [String], replacing comma-separated tokens inside brackets with permutations of
 * the [String] where the entire bracket expression consist of the tokens contained within enveloping
 * brackets `{` and `}`.
 *
 * Empty bracket expressions are removed from the output.
 *
 * Adjacent bracket expressions generate nested result loops; for example, expanding `AN{BB,CC}{DD,EE}`
 * will generate `ANBBDD`, `ANBBEE`, `ANCCDD`, and `ANCCEE`.
 *
 * The output [Sequence] provides expanded entries as they're expanded from their input values, so
 * that they can be processed lazily without necessarily pre-loading all the values.
 *
 * @receiver the [String] to interpret as a brace expandable input
 * @return the expansion [Sequence].
 */
public fun String.braceExpandToSequence(): Sequence<String> = expand(this)

public fun Iterable<String>.braceCollapse(): List<String> = iterator().braceCollapse()

public fun Iterator<String>.braceCollapse(): List<String> {
    val output = mutableListOf<String>()
    val pending = mutableListOf<String>()

    fun emit() {
        // Convert the entire pending accumulated list into a single brace bracket group.
        val prefix = pending.reduce { acc, s -> acc.commonPrefixWith(s) }
        // The suffix is taken from what the prefix leaves, so the two never overlap.
        val afterPrefix = pending.map { it.removePrefix(prefix) }
        val suffix = afterPrefix.reduce { acc, s -> acc.commonSuffixWith(s) }

        val bracketed = afterPrefix.map { it.removeSuffix(suffix) }.joinToString(",")

        // When nothing is shared, the pending values are copied unchanged, because a brace group
        // alone would add nothing.
        if (bracketed.isNotEmpty() && (prefix.isNotEmpty() || suffix.isNotEmpty())) {
            // Only reduce if there's an opportunity for bracket compression.
            output.add("$prefix{$bracketed}$suffix")
        } else {
            // If there's no actual brace instruction or the braces would be pointless, pop out the
            // pending statements verbatim in order.
            output.addAll(pending)
        }

        pending.clear()
    }

    for ((index, token) in withIndex()) {
        // Order is only checked against the newest value of the current group, and that check
        // starts over after each flush, so unsorted input throws InputNotSortedException with the
        // failing index.
        if (pending.isNotEmpty() && token < pending.last()) {
            throw InputNotSortedException("receiver", index)
        }
        // A group is only split once it already holds two values, so the first two values of a run
        // always share a group.
        if (pending.size > 1) {
            val extended = pending + token
            val prefix = extended.reduce { acc, t -> acc.commonPrefixWith(t) }
            val suffix = extended.reduce { acc, t -> acc.commonSuffixWith(t) }
            // Values split off only when the extended group has no common prefix and no common
            // suffix. For example, pending `ab`, `ac` and token `xd` flush as `a{b,c}`.
            if (prefix.isEmpty() && suffix.isEmpty() && prefix != token && suffix != token) {
                // The new token shares no affix with the pending values, so flush them as their own group
                // before starting a new one.
                emit()
            }
        }
        pending.add(token)
    }

    if (pending.isNotEmpty()) {
        emit()
    }

    return output
}

private fun expand(input: String): Sequence<String> {

    var stackDepth = 0
    var currentItemStart = -1
    val bracketGroups = mutableListOf<List<IntRange>>()
    var bracketMembers = mutableListOf<IntRange>()

    input.forEachIndexed { index, character ->
        when (character) {
            '{' -> {
                // If start of a new top-level group, mark the start of its first member.
                if (stackDepth++ == 0) currentItemStart = index + 1
            }

            ',' -> {
                // Commas inside nested braces stay part of the member.
                if (stackDepth == 1) {
                    // A comma directly inside a top-level bracket terminates the current member.
                    check(currentItemStart != -1)
                    bracketMembers.add(currentItemStart..<index)
                    currentItemStart = index + 1
                }
            }

            '}' -> {
                // A `}` with no open `{` fails here with IllegalArgumentException.
                require(--stackDepth >= 0) { "Unbalanced {} pairs in input for expansion: $input" }
                if (stackDepth == 0) {
                    // If close of top-level bracket expression, terminate member and terminate bracket collection.
                    bracketMembers.add(currentItemStart..<index)
                    bracketGroups.add(bracketMembers)
                    bracketMembers = mutableListOf()
                }
            }
        }
    }

    require(stackDepth == 0) { "Unterminated { in input for expansion: $input" }

    // Without braces, the input is the single result, commas included.
    if (bracketGroups.isEmpty()) return sequenceOf(input)

    return sequence {
        // This block is lazily evaluated contents of the sequence.

        // Reused buffer for building each combination.
        val stringBuilder = StringBuilder()

        // Zeroed on creation; one selected member index per bracket group.
        val counts = IntArray(bracketGroups.size)

        while (true) {
            // Reconstitute the original string with the currently selected member of each bracket group, copying
            // the unbracketed input between the groups (such as the `abc` in `{pq}abc{rs}`) unchanged.

            var cursor = 0
            stringBuilder.clear()

            for (groupIndex in 0..<bracketGroups.size) {
                val group = bracketGroups[groupIndex]

                // Widen by one to cover the braces. For `a{b,c}d`, the members are 2..2 and 4..4,
                // so this range is 1..5.
                val outerBracketRange = group.first().first - 1..group.last().last + 1
                val selectedMember = group[counts[groupIndex]]

                // Emit input up to the opening brace of this group.
                stringBuilder.append(input, cursor, outerBracketRange.first)
                // Emit the selected member's chars between the commas.
                stringBuilder.append(input, selectedMember.first, selectedMember.last + 1)
                // Update cursor to the position just after the closing `}` of the group.
                cursor = outerBracketRange.last + 1
            }
            // Emit input from after the final bracket.
            stringBuilder.append(input, cursor, input.length)

            // Members may contain nested brackets, so expand the result again.
            for (expanded in expand(stringBuilder.toString())) yield(expanded)

            // Advance the counters like an odometer; finish once every group has wrapped around.
            var digit = counts.lastIndex
            while (true) {
                counts[digit]++
                if (counts[digit] != bracketGroups[digit].size) break
                counts[digit] = 0
                digit--
                if (digit < 0) return@sequence
            }
        }
    }
}
