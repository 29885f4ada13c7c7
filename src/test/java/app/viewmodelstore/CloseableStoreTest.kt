/*
 * Checks that CloseableStore closes each AutoCloseable it lets go of: one replaced under its key,
 * all of them on clear, none twice, and a put after clear at once. Also checks that defaultKey
 * gives the qualified name, or null for an anonymous class.
 */
package app.viewmodelstore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CloseableStoreTest {
    private val closed = mutableListOf<String>()

    /**
     * Each closeable records its name when closed, so the list shows the order of closing.
     */
    private fun closeable(name: String) = AutoCloseable { closed.add(name) }

    @Test
    fun replacedClearedAndLateCloseablesAreClosed() {
        val store = CloseableStore()
        store.putCloseable("a", closeable("a1"))
        val second = closeable("a2")
        store.putCloseable("a", second)
        assertEquals(listOf("a1"), closed)
        assertSame(second, store.getCloseable("a"))

        store.putCloseable("b", closeable("b"))
        store.clear()
        assertEquals(listOf("a1", "a2", "b"), closed)
        store.clear()
        assertEquals(3, closed.size)

        store.putCloseable("c", closeable("late"))
        assertEquals(listOf("a1", "a2", "b", "late"), closed)
    }

    @Test
    fun defaultKeyIsTheQualifiedName() {
        assertEquals("app.viewmodelstore.CloseableStore", CloseableStore::class.defaultKey())
        assertEquals(null, object {}::class.defaultKey())
    }
}
