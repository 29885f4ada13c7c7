/*
 * The key is the class's qualified name, which is null for local or anonymous classes.
 */
package app.viewmodelstore

import kotlin.reflect.KClass

internal fun KClass<*>.defaultKey(): String? =
    qualifiedName
