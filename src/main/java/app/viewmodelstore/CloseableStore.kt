/*
 * Holds AutoCloseables by key and closes them all when cleared. After clearing, a newly put
 * closeable is closed at once instead of being kept. The maps are guarded by a lock; put reads the
 * volatile cleared flag again inside it, so a put racing clear is either closed by clear or at once.
 */
package app.viewmodelstore

internal class CloseableStore {

    @Volatile
    private var cleared = false
    private val lock = Any()
    private val closeablesByKey = LinkedHashMap<String, AutoCloseable>()
    private val closeablesSet = LinkedHashSet<AutoCloseable>()

    fun putCloseable(key: String, closeable: AutoCloseable) {
        if (cleared) {
            closeCloseable(closeable)
            return
        }
        // Replacing a key returns the previous closeable, or null if the key was new. The old one,
        // or the new one when clear has begun, is closed after the lock is released.
        val old = synchronized(lock) { if (cleared) closeable else closeablesByKey.put(key, closeable) }
        closeCloseable(old)
    }

    fun clear() {
        if (cleared) {
            return
        }
        cleared = true
        synchronized(lock) {
            for (closeable in closeablesByKey.values) {
                closeCloseable(closeable)
            }
            for (closeable in closeablesSet) {
                closeCloseable(closeable)
            }
            // Keyed closeables stay in the map; only the unkeyed ones are dropped.
            closeablesSet.clear()
        }
    }

    fun getCloseable(key: String): AutoCloseable? = synchronized(lock) { closeablesByKey[key] }

    private fun closeCloseable(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            // Checked failures from close are rethrown unchecked, so one failing close stops the
            // loops in clear.
            throw RuntimeException(e)
        }
    }
}
