package com.raltarex.blackbird.updater

import com.raltarex.blackbird.R

/**
 * The three presentation tiers for an available update.
 *
 * The server tags each release major/release/patch; the tier shown is that tag,
 * escalated when the semver delta implies a bigger change. It never
 * de-escalates below what the server claims.
 */
enum class UpdateTier(
    val label: String,
    /** Fallback headline used when a release ships no title. */
    val fallbackHeadline: String,
) {
    MAJOR("MAJOR UPDATE", "A new generation of Blackbird."),
    RELEASE("RELEASE", "New features are ready for you."),
    PATCH("PATCH", "Fixes and refinements.");

    /** Restrained glyph for the type — flat, not emoji. */
    val iconRes: Int
        get() = when (this) {
            MAJOR -> R.drawable.ic_rocket
            RELEASE -> R.drawable.ic_sparkle
            PATCH -> R.drawable.ic_wrench
        }

    companion object {
        /** Map the server-supplied `kind` string. Unknown/absent → RELEASE (safe middle). */
        fun fromServer(kind: String?): UpdateTier = when (kind?.lowercase()) {
            "major" -> MAJOR
            "patch" -> PATCH
            else -> RELEASE
        }

        /** Detect a tier from the semver delta. */
        fun detect(installed: String, incoming: String): UpdateTier {
            // An unparseable version on either side gives RELEASE, the same default as an unknown
            // server tag.
            val cur = semver(installed) ?: return RELEASE
            val inc = semver(incoming) ?: return RELEASE
            return when {
                // Only major, then minor, are compared. Anything else, including equal or lower
                // versions, is PATCH.
                inc.first > cur.first -> MAJOR
                inc.first == cur.first && inc.second > cur.second -> RELEASE
                else -> PATCH
            }
        }

        /**
         * The tier to actually display: server tag, escalated if the version delta
         * implies something bigger. Never de-escalates.
         */
        fun effective(installed: String, serverKind: String?, incoming: String): UpdateTier {
            val fromServer = fromServer(serverKind)
            val fromDelta = detect(installed, incoming)
            // On a tie the server tag is kept. Example: server "patch", 1.4.2 → 2.0.0 is detected
            // as MAJOR, so MAJOR is shown.
            return if (fromServer.weight >= fromDelta.weight) fromServer else fromDelta
        }

        private val UpdateTier.weight: Int
            get() = when (this) {
                MAJOR -> 2
                RELEASE -> 1
                PATCH -> 0
            }

        /** Parse leading major.minor.patch. Null when it isn't a dotted version. */
        private fun semver(v: String): Triple<Int, Int, Int>? {
            // The limit of 4 leaves any trailing text in a fourth part. Digits are read only up to
            // the first non-digit, so "v2.10.3-beta" gives (2, 10, 3).
            val parts = v.trim().removePrefix("v").split('.', limit = 4)
            val nums = parts.mapNotNull { it.takeWhile(Char::isDigit).toIntOrNull() }
            return if (nums.size >= 3) Triple(nums[0], nums[1], nums[2]) else null
        }
    }
}
