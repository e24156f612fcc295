package hydraulic.kotlin.utils.text

public fun String.editDistance(target: String): Int {
    val (m, n) = this.length to target.length
    // Memory grows with m by n. Lengths count UTF-16 chars.
    val dp = Array(m + 1) { IntArray(n + 1) }

    // Base cases
    for (i in 0..m) dp[i][0] = i // Deletion cost
    for (j in 0..n) dp[0][j] = j // Insertion cost

    // Fill DP table
    for (i in 1..m) {
        for (j in 1..n) {
            // A substitution costs 1, like a deletion or an insertion.
            dp[i][j] = minOf(
                dp[i - 1][j] + 1, // Deletion
                dp[i][j - 1] + 1, // Insertion
                dp[i - 1][j - 1] + if (this[i - 1] == target[j - 1]) 0 else 1 // Substitution (Cost=1)
            )
        }
    }
    return dp[m][n]
}
