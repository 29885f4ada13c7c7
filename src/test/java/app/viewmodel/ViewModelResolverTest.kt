/*
 * Checks ViewModelResolver over a real ViewModelStore, with a factory that records each create and
 * each requery. Getting the same class and key twice returns the cached instance and requeries it.
 * A different class under that key replaces the stored instance, and asking for the first class
 * again then builds a new one. Each create sees the key under VIEW_MODEL_KEY along with the
 * caller's extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.reflect.KClass

class ViewModelResolverTest {
    class Counter : ViewModel()
    class Other : ViewModel()

    /**
     * A key of the test's own, used to check that the resolver's extras reach the factory.
     */
    private val extraKey = object : CreationExtras.Key<String> {}

    /** Records what it was asked to create, with which extras, and each requery. */
    private class RecordingFactory : ViewModelProvider.OnRequeryFactory(), ViewModelProvider.Factory {
        val keys = mutableListOf<String?>()
        val extras = mutableListOf<CreationExtras>()
        val requeried = mutableListOf<ViewModel>()

        /**
         * Reads the key from VIEW_MODEL_KEY and builds the class through its no-argument
         * constructor, which Counter and Other both have.
         */
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            keys.add(extras[ViewModelProvider.VIEW_MODEL_KEY])
            this.extras.add(extras)
            return modelClass.java.getDeclaredConstructor().newInstance()
        }

        override fun onRequery(viewModel: ViewModel) {
            requeried.add(viewModel)
        }
    }

    @Test
    fun cachedInstanceIsRequeriedAndOtherClassesAreReplaced() {
        val store = ViewModelStore()
        val factory = RecordingFactory()
        val extras = MutableCreationExtras().apply { this[extraKey] = "kept" }
        val resolver = ViewModelResolver(store, factory, extras)

        val first = resolver.getViewModel(Counter::class, "k")
        assertSame(first, resolver.getViewModel(Counter::class, "k"))
        // The second get creates nothing and requeries the first instance once.
        assertEquals(listOf<ViewModel>(first), factory.requeried)

        val other = resolver.getViewModel(Other::class, "k")
        assertSame(other, store["k"])
        assertNotSame(first, resolver.getViewModel(Counter::class, "k"))

        // Three creates in all, each with key k: Counter, then Other, then Counter again after
        // Other replaced it.
        assertEquals(listOf<String?>("k", "k", "k"), factory.keys)
        assertEquals("kept", factory.extras.first()[extraKey])
        // The key reached the factory without being written into the extras object that was passed
        // in.
        assertEquals(null, extras[ViewModelProvider.VIEW_MODEL_KEY])
    }
}
