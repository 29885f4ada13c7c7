/*
 * Returns the ViewModel stored under a key. When none of the requested class is there, it creates
 * one through the factory and stores it.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import kotlin.reflect.KClass

internal class ViewModelResolver(
    val store: ViewModelStore,
    val factory: ViewModelProvider.Factory,
    val extras: CreationExtras
) {

    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String): T {
        val cached = store[key]
        // A null entry, or an instance of another class, fails this check and is overwritten
        // below.
        if (modelClass.isInstance(cached)) {
            if (factory is ViewModelProvider.OnRequeryFactory) {
                factory.onRequery(cached!!)
            }
            return cached as T
        }
        // This is a copy, so each request adds its own key without changing the extras this
        // resolver holds.
        val merged = MutableCreationExtras(extras).apply {
            this[ViewModelProvider.VIEW_MODEL_KEY] = key
        }
        val created = ViewModelCreator.createViewModel(factory, modelClass, merged)
        store.put(key, created)
        return created
    }
}
