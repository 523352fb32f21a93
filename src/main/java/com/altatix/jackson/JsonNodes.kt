package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** [transform] applied to each element of an array node; empty for any other node. */
fun <T> JsonNode.mapElements(transform: (JsonNode) -> T): List<T> =
    if (isArray) values().map(transform) else emptyList()

/** The same as [JsonNode.mapElements], called with the node as an argument. */
@JvmName("mapElementsOf")
fun <T> mapElements(node: JsonNode, transform: (JsonNode) -> T): List<T> = node.mapElements(transform)
