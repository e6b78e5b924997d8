package net.zalmeza.ritmo80.api

/**
 * Answer of an API request, delivered on the main thread.
 */
interface ApiCallback<T> {
    /**
     * Gets the failure's toString; it is called instead of onSuccess, never with it.
     */
    fun onError(error: String)
    fun onSuccess(model: T)
}
