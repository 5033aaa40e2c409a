/*
 * A string-keyed map of Path values that keeps insertion order.
 */
package com.misaria.mukip

class MapNode : LinkedHashMap<String, Path>()
