package one.agents.mobile.net

import java.io.IOException

/** A typed mobile API failure carrying its error code, status and optional request id. */
class MobileApiException(val code: String, val status: Int, val requestId: String? = null) : IOException(code)
