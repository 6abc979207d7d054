/*
 * Checks JSON values against a table of named JSON Schema definitions. validateMobileSchema looks
 * up a definition by name and passes it to matchesMobileSchema, which walks value and schema
 * together recursively. References, anyOf branches and EventType lookups all resolve against that
 * same table. Any mismatch surfaces as MobileApiException("protocol_incompatible").
 */
package one.agents.mobile.contract

import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import one.agents.mobile.net.MobileApiException

/**
 * The named definitions, read once from the mobile-schemas.json resource beside this package's
 * classes. A `$ref` names its target by the text after the last `/`.
 */
val mobileSchemaDefinitions: JsonObject by lazy {
    Bootstrap::class.java.getResourceAsStream("mobile-schemas.json")!!.bufferedReader().use {
        Json.parseToJsonElement(it.readText()).jsonObject
    }
}

@Throws(MobileApiException::class)
fun validateMobileSchema(name: String, value: JsonElement) {
    // An unknown schema name fails with the same error as a value that does not match.
    val schema = mobileSchemaDefinitions[name] ?: throw MobileApiException("protocol_incompatible", 0)
    if (!matchesMobileSchema(schema.jsonObject, value)) throw MobileApiException("protocol_incompatible", 0)
}

/**
 * The !! calls mean that a missing EventType definition or enum list throws instead of returning
 * false.
 */
fun supportedMobileEventType(type: String): Boolean = mobileSchemaDefinitions["EventType"]!!
    .jsonObject["enum"]!!.jsonArray.any { it.jsonPrimitive.content == type }

/**
 * Returns null when the keyword is absent or not an integer, so callers fall back to an open
 * bound.
 */
private fun schemaBound(schema: JsonObject, name: String): Long? = schema[name]?.jsonPrimitive?.longOrNull

private fun matchesMobileSchema(schema: JsonObject, value: JsonElement): Boolean {
    schema["\$ref"]?.let {
        // Only the last path segment is used, so "#/definitions/Foo" resolves to key "Foo".
        // Because this returns early, keywords beside $ref are ignored.
        val key = it.jsonPrimitive.content.substringAfterLast('/')
        return matchesMobileSchema(mobileSchemaDefinitions[key]!!.jsonObject, value)
    }
    // The first matching branch wins, and keywords alongside anyOf are never checked.
    schema["anyOf"]?.let { branches ->
        return branches.jsonArray.any { matchesMobileSchema(it.jsonObject, value) }
    }
    // Enum membership uses whole-element equality, and the type rules below must still pass.
    schema["enum"]?.let { if (value !in it.jsonArray) return false }
    // A missing or unrecognised type accepts any value. For objects, a key not in properties
    // passes unless additionalProperties is false.
    return schema["type"]?.jsonPrimitive?.content?.let { type ->
        when (type) {
            "object" -> value is JsonObject && (schema["required"]?.jsonArray.orEmpty().all { value.containsKey(it.jsonPrimitive.content) }) &&
                value.all { (key, child) ->
                    schema["properties"]?.jsonObject?.get(key)?.let { matchesMobileSchema(it.jsonObject, child) }
                        ?: (schema["additionalProperties"]?.jsonPrimitive?.booleanOrNull != false)
                }
            "array" -> value is JsonArray && value.size.toLong() >= (schemaBound(schema, "minItems") ?: 0L) &&
                value.size.toLong() <= (schemaBound(schema, "maxItems") ?: Long.MAX_VALUE) &&
                (schema["uniqueItems"]?.jsonPrimitive?.booleanOrNull != true || value.distinct().size == value.size) &&
                value.all { matchesMobileSchema(schema["items"]!!.jsonObject, it) }
            "string" -> value is JsonPrimitive && value.isString && run {
                val text = value.content
                // Counting code points makes an emoji stored as a surrogate pair count as 1, not
                // 2.
                val length = text.codePointCount(0, text.length).toLong()
                // The pattern uses containsMatchIn, so an unanchored pattern may match anywhere in
                // the text.
                length >= (schemaBound(schema, "minLength") ?: 0L) &&
                    length <= (schemaBound(schema, "maxLength") ?: Long.MAX_VALUE) &&
                    schema["pattern"]?.jsonPrimitive?.content?.toRegex()?.containsMatchIn(text) != false &&
                    when (schema["format"]?.jsonPrimitive?.content) {
                        "utc-date-time" -> Regex("""^\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d(?:\.\d{1,9})?Z$""").matches(text) && runCatching { LocalDateTime.parse(text.removeSuffix("Z")) }.isSuccess
                        "iana-time-zone" -> runCatching { ZoneId.of(text) }.isSuccess
                        else -> true
                    }
            }
            // Integers must also fit the range that JSON numbers represent exactly.
            "integer" -> {
                val number = value as? JsonPrimitive
                // A quoted "5" is rejected. Going through BigDecimal means 5.0 is accepted as 5,
                // while 5.5 fails longValueExact.
                number != null && !number.isString &&
                    runCatching { BigDecimal(number.content).longValueExact() }.getOrNull()?.let {
                    // This limits values to ±9007199254740991, the largest integers a double holds
                    // exactly.
                    it >= -9007199254740991L && it < 9007199254740992L &&
                        it >= (schemaBound(schema, "minimum") ?: Long.MIN_VALUE) &&
                        it <= (schemaBound(schema, "maximum") ?: Long.MAX_VALUE)
                } == true
            }
            "boolean" -> (value as? JsonPrimitive)?.booleanOrNull != null && value is JsonPrimitive && !value.isString
            "null" -> value == JsonNull
            else -> true
        }
    } ?: true
}
