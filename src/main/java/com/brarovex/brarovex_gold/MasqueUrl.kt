/*
 * Hides credentials and tokens in a URL before it is shown or logged, by running several regex
 * rewrites in a fixed order over the same string. Path segments are masked first, then named query
 * parameters, and last any dotted IPv4 address inside the query.
 */
package com.brarovex.brarovex_gold

import java.util.regex.Pattern

@Suppress("UNCHECKED_CAST")
object MasqueUrl {
    @JvmStatic
    fun maskUrl(url: String?): String {
        var masked = url ?: return ""
        if (masked.isEmpty()) return masked

        masked = Regex("/(live|movie|series|timeshift)/[^/]+/[^/]+/").replace(masked, MaskingFunction.PATH_MASK as (MatchResult) -> CharSequence)
        masked = Regex("(//[^/]+)/[^/]+/[^/]+/(\\d+)(\\.[A-Za-z0-9]+)?(?=\$|[/?])").replace(masked, MaskingFunction.PATH_MASK_FULL as (MatchResult) -> CharSequence)
        masked = Pattern.compile("(username|password)=[^&]*").matcher(masked).replaceAll("$1=***")
        masked = Regex("(?i)([?&](?:ip|ipbits|token|access_token|auth|key|sig|lsig|signature|pot|jwt|hash|session|sessionid|pass|pwd|user)=)[^&#\\s\"]*")
            .replace(masked, MaskingFunction.ID_MASK as (MatchResult) -> CharSequence)

        // Only the part from "?" onward is scanned for IPv4 addresses, so an address used as the
        // host stays readable.
        val queryStart = masked.indexOf('?')
        if (queryStart >= 0) {
            val base = masked.substring(0, queryStart)
            val query = masked.substring(queryStart)
            val maskedQuery = Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b")
                .matcher(query)
                .replaceAll("***")
            masked = base + maskedQuery
        }

        return masked
    }
}
