/*
 * Checks that fullTest returns the action's value and consistent memory statistics even for an
 * action that finishes at once.
 */
package com.misaria.mukip

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TestToolsTest {
    @Test
    fun fullTestMeasuresAnActionThatEndsBeforeTheFirstSample() {
        val (r, stats) = fullTest { 42 }
        assertEquals(42, r)
        assertTrue(stats.avgMem in 1..stats.maxMem, "$stats")
    }
}
