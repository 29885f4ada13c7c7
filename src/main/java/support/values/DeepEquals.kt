/*
 * Compares and hashes nested values by structure. Primitive arrays, object arrays, lists and maps
 * are walked element by element, recursing through deepEquals and deepHashCode. Double and Float
 * values are normalized so that -0.0 matches 0.0 and any NaN matches any NaN. deepHashCode mirrors
 * each equality rule so that values that are deepEquals also hash alike. Two small helpers wrap an
 * item, or a Throwable, as a List<Any?>.
 */
package support.values

/**
 * Utils that aid in deep equality checks.
 */
internal object DeepEquals {
    /** Performs a recursive deep equality check on two objects. */
    fun deepEquals(a: Any?, b: Any?): Boolean {
        // Identity short-circuits here, which also makes two nulls equal.
        if (a === b) {
            return true
        }
        if (a == null || b == null) {
            return false
        }
        // A branch matches only when both sides are the same kind of container; an IntArray
        // against an Array<Int> falls to a == b, which for distinct arrays compares identity and
        // so gives false.
        return when {
            a is ByteArray && b is ByteArray -> a.contentEquals(b)
            a is IntArray && b is IntArray -> a.contentEquals(b)
            a is LongArray && b is LongArray -> a.contentEquals(b)
            a is DoubleArray && b is DoubleArray ->
                a.size == b.size && a.indices.all { doubleEquals(a[it], b[it]) }
            a is FloatArray && b is FloatArray ->
                a.size == b.size && a.indices.all { floatEquals(a[it], b[it]) }
            a is Array<*> && b is Array<*> ->
                a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
            a is List<*> && b is List<*> -> {
                // The size check must come first because zip stops at the shorter list; without
                // it, [1] and [1, 2] would pass.
                a.size == b.size && a.zip(b).all { (x, y) -> deepEquals(x, y) }
            }
            a is Map<*, *> && b is Map<*, *> -> {
                // Keys are compared with deepEquals; the first entry with a matching key decides.
                a.size == b.size && a.all { (k, v) ->
                    val match = b.entries.firstOrNull { deepEquals(k, it.key) }
                    match != null && deepEquals(v, match.value)
                }
            }
            // Boxed Double.equals tells -0.0 from 0.0, so doubles are routed to doubleEquals
            // instead of the else branch.
            a is Double && b is Double -> doubleEquals(a, b)
            a is Float && b is Float -> floatEquals(a, b)
            else -> a == b
        }
    }

    /**
     * Calculates a recursive hash code.
     *
     *
     * This produces the same hash code for -0.0 and 0.0, which keeps the invariant that the hash
     * code of two objects that are `deepEquals` is the same.
     */
    fun deepHashCode(value: Any?): Int {
        if (value == null) {
            return 0
        }
        return when {
            value is ByteArray -> value.contentHashCode()
            value is IntArray -> value.contentHashCode()
            value is LongArray -> value.contentHashCode()
            value is DoubleArray ->
                value.fold(1) { acc, d -> 31 * acc + doubleHashCode(d) }
            value is FloatArray ->
                value.fold(1) { acc, f -> 31 * acc + floatHashCode(f) }
            value is Array<*> -> value.fold(1) { acc, v -> 31 * acc + deepHashCode(v) }
            value is List<*> -> value.fold(1) { acc, v -> 31 * acc + deepHashCode(v) }
            // Entries are summed, so iteration order cannot change the hash, which matches the
            // order-free key lookup in deepEquals; an empty map hashes to 0, and an empty list or
            // array hashes to 1.
            value is Map<*, *> -> value.entries.fold(0) { acc, (k, v) -> acc + ((deepHashCode(k) * 31) xor deepHashCode(v)) }
            value is Double -> doubleHashCode(value)
            value is Float -> floatHashCode(value)
            else -> value.hashCode()
        }
    }

    // Java's == operator returns true for +0.0 and -0.0.
    private fun doubleEquals(a: Double, b: Double): Boolean {
        val aVal = if (a == 0.0) 0.0 else a
        val bVal = if (b == 0.0) 0.0 else b
        return aVal == bVal || (a.isNaN() && b.isNaN())
    }

    private fun doubleHashCode(d: Double): Int {
        // Folding -0.0 into 0.0 gives both the same bits, and toBits maps every NaN to one
        // pattern, so all NaNs hash alike.
        val doubleVal = if (d == 0.0) 0.0 else d
        val bits = doubleVal.toBits()
        return (bits xor (bits ushr 32)).toInt()
    }

    // Java's == operator returns true for +0.0f and -0.0f.
    private fun floatEquals(a: Float, b: Float): Boolean {
        val aVal = if (a == 0.0f) 0.0f else a
        val bVal = if (b == 0.0f) 0.0f else b
        return aVal == bVal || (a.isNaN() && b.isNaN())
    }

    private fun floatHashCode(f: Float): Int {
        val floatVal = if (f == 0.0f) 0.0f else f
        return floatVal.toBits()
    }

    fun toSingletonList(item: Any?): List<Any?> {
        return listOf<Any?>(item)
    }

    /**
     * A FlutterError keeps its own code, message and details; any other exception becomes its
     * simple class name, its toString, and one string joining its cause with its full stack trace.
     */
    fun throwableToList(exception: Throwable): List<Any?> {
        return if (exception is FlutterError) {
            mutableListOf<Any?>(exception.code, exception.message, exception.details)
        } else {
            mutableListOf<Any?>(
                exception::class.java.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(exception)
            )
        }
    }
}
