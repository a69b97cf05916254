/*
 * Links call sites lazily and caches each outcome, either a value or a `LinkageError`, in one slot
 * of a fixed 23-slot atomic array, so every later use of that slot returns the same result or
 * rethrows the same error. `call` drives the path. `handle0` resolves a static bootstrap method on
 * `BootstrapHost` and caches it in slot 1. `site` invokes that method and checks the returned
 * `CallSite`. `keep` stores the result in the caller's slot. Once the slot is filled, the site's
 * target is invoked with the caller's arguments. `failure` and `pass` turn reflective failures
 * into linkage errors and rethrow exceptions unchanged.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.ide.model.BootstrapHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class CallSiteLinker(private val value: Any?, private val error: LinkageError?) {
    /**
     * Returns the cached value, or rethrows the cached error on every call, so a failed link keeps
     * failing in the same way.
     */
    fun get(): Any? {
        if (error != null) throw error
        return value
    }
    companion object {
        private val cells = AtomicReferenceArray<CallSiteLinker>(23)
        /**
         * Threads may race to fill the same slot, but `compareAndSet` keeps only the first result,
         * and the read that follows returns whatever won, so all callers see one outcome.
         */
        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
            cells.compareAndSet(cell, null, CallSiteLinker(value, error))
            return cells.get(cell)
        }
        /**
         * `arguments[2]` is the expected `MethodType`, and the linked target must match it
         * exactly. Any `Error` passes through unchanged. Other throwables, including the
         * `ClassCastException` for a non-`CallSite` result, are wrapped in `BootstrapMethodError`,
         * which is a `LinkageError`, so `call` caches them.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try { ((bootstrap.invokeWithArguments(*arguments) as? CallSite) ?: throw ClassCastException()).also { if (it.target.type() != arguments[2]) throw WrongMethodTypeException() } } catch (error: Error) { throw error } catch (throwable: Throwable) { throw BootstrapMethodError(throwable) }
        /**
         * Maps a reflective exception to a linkage error. For example, a `NoSuchMethodException`
         * with no cause becomes a `NoSuchMethodError` whose cause is that exception. A cause that
         * is already a `LinkageError` is returned as is, and unmatched types become
         * `IncompatibleClassChangeError`.
         */
        fun failure(exception: ReflectiveOperationException): LinkageError {
            if (exception.cause is LinkageError) return exception.cause as LinkageError
            var linkageError: LinkageError = IncompatibleClassChangeError(exception.message)
            if (exception is IllegalAccessException) linkageError = IllegalAccessError(exception.message)
            if (exception is NoSuchMethodException) linkageError = NoSuchMethodError(exception.message)
            if (exception is NoSuchFieldException) linkageError = NoSuchFieldError(exception.message)
            linkageError.initCause(if (exception.cause != null) exception.cause else exception)
            return linkageError
        }
        /**
         * Rethrows any throwable, checked ones included, and is typed `Nothing`, so the catch
         * block in `call` needs no return.
         */
        fun pass(throwable: Throwable): Nothing { throw throwable }
        private fun handle0(lookup: MethodHandles.Lookup): MethodHandle {
            // A failed lookup is cached as an error, so `get` throws it here and the caller's
            // catch records it in the caller's slot too.
            val cacheValue = cells.get(1) ?: try { keep(1, lookup.findStatic(BootstrapHost::class.java, "", type0()), null) } catch (exception: ReflectiveOperationException) { keep(1, null, failure(exception)) } catch (error: LinkageError) { keep(1, null, error) }
            return cacheValue.get() as MethodHandle
        }
        private fun type0(): MethodType = MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        internal fun call(lookup: MethodHandles.Lookup, cell: Int, type: MethodType, vararg args: Any?): Any? {
            // Only `LinkageError` is caught and cached. Errors from the bootstrap step reach this
            // catch either directly or wrapped by `site`.
            val cacheValue = cells.get(cell) ?: try { keep(cell, site(handle0(lookup), lookup, "", type), null) } catch (error: LinkageError) { keep(cell, null, error) }
            try {
                return (cacheValue.get() as CallSite).target.invokeWithArguments(*args)
            } catch (throwable: Throwable) {
                pass(throwable)
            }
        }
    }
}
