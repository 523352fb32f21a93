package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper of the library: Kotlin-aware, lenient about unknown properties. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(kotlinModule())
        .disable(tools.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    /** [value] as a JSON string. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
