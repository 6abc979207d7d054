/*
 * Validates ids with `require`, throwing `IllegalArgumentException` on a mismatch and otherwise
 * returning the value unchanged.
 */
package one.agents.mobile.net

/** Validates an id: an alphanumeric start, at most 160 characters of `[A-Za-z0-9._:-]`, and no `..`. */
internal fun checkId(value: String): String {
    require(Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$").matches(value) && ".." !in value)
    return value
}
