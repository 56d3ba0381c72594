/*
 * Checks exact SanitizedLogger.sanitize outputs: token and bearer values are shortened or masked
 * with the colon turned into "=", and long data values are cut in the middle.
 */
package com.elsano.sidprinter.core.logging

import org.junit.Assert.assertEquals
import org.junit.Test

class SanitizedLoggerTest {
    @Test fun masksTokensAndTruncatesLongData() {
        assertEquals("url?token=abcd...ijkl&x=1", SanitizedLogger.sanitize("url?token=abcdefghijkl&x=1"))
        assertEquals("Bearer=***", SanitizedLogger.sanitize("Bearer: abc12345"))
        assertEquals("Authorization=Bearer abcd...ijkl", SanitizedLogger.sanitize("Authorization: Bearer abcdefghijkl"))
        // v is 150 characters: ten are kept at each end, and the count reported is all 150.
        val v = "0123456789" + "A".repeat(130) + "abcdefghij"
        assertEquals("data=0123456789...[TRUNCATED 150 BYTES]...abcdefghij end", SanitizedLogger.sanitize("data=$v end"))
        assertEquals("data=short", SanitizedLogger.sanitize("data=short"))
    }
}
