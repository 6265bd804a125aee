package com.raltarex.blackbird.security

/**
 * App lock secret formats.
 */
enum class PasswordStyle(
    val id: String,
    val minLen: Int,
    val maxLen: Int,
    /** True = digits only. */
    val numericOnly: Boolean,
    val label: String,
) {
    /**
     * minLen equals maxLen for the PIN styles, so their length is exact.
     */
    PIN4("pin4", 4, 4, true, "4-digit PIN"),
    PIN6("pin6", 6, 6, true, "6-digit PIN"),
    /**
     * Between 6 and 64 characters of any kind.
     */
    PASSWORD("pw", 6, 64, false, "Password");

    companion object {
        /** Unknown ids fall back to PIN4. */
        fun byId(id: String): PasswordStyle =
            entries.firstOrNull { it.id == id } ?: PIN4
    }
}
