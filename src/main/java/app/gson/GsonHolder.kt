/*
 * Shares one default-configured Gson, created thread-safely on first read of GsonL.
 */
package app.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder

private val gsonLazy = lazy { GsonBuilder().create() }

val GsonL: Gson
    get() = gsonLazy.value
