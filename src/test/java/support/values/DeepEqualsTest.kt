/*
 * Tests that DeepEquals compares nested lists, maps, arrays and primitive arrays by content, and
 * that throwableToList turns an exception into a three-item list. assertDeepEqual checks equality
 * and equal hashes together, since equal values with different hashes would break hashed lookups.
 */
package support.values

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeepEqualsTest {
    private fun assertDeepEqual(a: Any?, b: Any?) {
        assertTrue(DeepEquals.deepEquals(a, b))
        assertEquals(DeepEquals.deepHashCode(a), DeepEquals.deepHashCode(b))
    }

    @Test
    fun nestedContainersCompareByContent() {
        // Each call builds a fresh structure, so equality cannot rest on identity; only the last
        // long differs between value(4) and value(5).
        fun value(last: Long) = listOf(
            mapOf("bytes" to byteArrayOf(1, 2), "ints" to intArrayOf(3), "longs" to longArrayOf(last)),
            arrayOf<Any?>("x", null, floatArrayOf(1f)),
        )
        assertDeepEqual(value(4), value(4))
        assertFalse(DeepEquals.deepEquals(value(4), value(5)))
        // Map entry order does not matter, for equality or the hash.
        assertDeepEqual(linkedMapOf("a" to 1, "b" to listOf(2)), linkedMapOf("b" to listOf(2), "a" to 1))
        assertFalse(DeepEquals.deepEquals(mapOf("a" to 1), mapOf("b" to 1)))
        // An IntArray and a boxed Array holding the same number must not be equal.
        assertFalse(DeepEquals.deepEquals(intArrayOf(1), arrayOf(1)))
    }

    @Test
    fun signedZeroAndNaNAreEqual() {
        // Signed zeros, and NaN with NaN, count as equal and hash alike.
        assertDeepEqual(-0.0, 0.0)
        assertDeepEqual(Double.NaN, 0.0 / 0.0)
        assertDeepEqual(doubleArrayOf(-0.0, Double.NaN), doubleArrayOf(0.0, Double.NaN))
        assertDeepEqual(listOf(-0.0f), listOf(0.0f))
        assertFalse(DeepEquals.deepEquals(0.0, 1.0))
    }

    @Test
    fun listsOfDifferentSizesDiffer() {
        assertFalse(DeepEquals.deepEquals(listOf(1), listOf(1, 2)))
        assertFalse(DeepEquals.deepEquals(arrayOf(1, 2), arrayOf(1)))
    }

    @Test
    fun throwablesBecomeCodeMessageAndDetails() {
        assertEquals(listOf("bad_arg", "width missing", mapOf("w" to 0)), DeepEquals.throwableToList(FlutterError("bad_arg", "width missing", mapOf("w" to 0))))
        // A throwable that is not a FlutterError gives its simple class name, its toString, and a
        // string with its cause and stack trace.
        val other = DeepEquals.throwableToList(IllegalStateException("boom", RuntimeException("root")))
        assertEquals("IllegalStateException", other[0])
        assertEquals("java.lang.IllegalStateException: boom", other[1])
        assertTrue((other[2] as String).startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: java.lang.IllegalStateException: boom"))
        // Null is wrapped too.
        assertEquals(listOf(null), DeepEquals.toSingletonList(null))
    }
}
