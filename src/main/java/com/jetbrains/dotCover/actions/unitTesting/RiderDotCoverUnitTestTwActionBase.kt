/*
 * Provides a XOR string decoder and a base class for tool-window dotCover unit-test actions. The
 * base class's update first checks a flag obtained through a lazily linked call site, then hides
 * the action if the dotCover service is unavailable, and otherwise defers to the parent. Linking
 * happens in two steps cached in a two-slot atomic array. Slot 1 holds the bootstrap handle found
 * on CallSiteBootstrap, and slot 0 holds the call site that handle builds. Each slot keeps the
 * first result or LinkageError published, which later calls reuse or rethrow.
 */
package com.jetbrains.dotCover.actions.unitTesting

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.dotCover.CallSiteBootstrap
import com.jetbrains.dotCover.RiderDotCoverService
import com.jetbrains.rider.unitTesting.actions.base.RiderUnitTestTwActionBase
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Each character is XORed with the key at its index modulo the key length.
internal fun decodeString(encoded: String, keys: IntArray): String {
  val chars = encoded.toCharArray()
  for (index in chars.indices) {
    // With a seven-entry key, character 9 uses keys[2]; an empty key array throws
    // ArithmeticException as soon as there is at least one character.
    chars[index] = (chars[index].code xor keys[index % keys.size]).toChar()
  }
  // Interning makes equal decoded strings share one canonical instance.
  return String(chars).intern()
}

abstract class RiderDotCoverUnitTestTwActionBase(
  backendId: String,
  availableInSearchField: Boolean = false
) : RiderUnitTestTwActionBase(backendId, availableInSearchField) {
  override fun update(e: AnActionEvent) {
    // A true flag ends update early and leaves the presentation in whatever state it already had.
    if (resolveFlag(4818484265540083722L, 115318156247759L)) {
      return
    }
    if (!RiderDotCoverService.isAvailable()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    // Reached only when the flag is false and the dotCover service reports itself available.
    super.update(e)
  }

  // Links the call site through the bootstrap method once (caching a linkage failure too) and invokes its target.
  private fun resolveFlag(first: Long, second: Long): Boolean {
    // The first call links and caches the result; after a failed link, later calls rethrow the
    // cached error instead of linking again.
    val linked = linkCells.get(0) ?: try {
      keep(0, linkSite(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null)
    } catch (error: LinkageError) {
      keep(0, null, error)
    }
    return (linked.get() as CallSite).target.invoke(first, second) as Boolean
  }

  companion object {
    /**
     * Slot 0 is the call site and slot 1 is the bootstrap handle; null means no attempt has been
     * published yet.
     */
    private val linkCells: AtomicReferenceArray<Link> = AtomicReferenceArray<Link>(2)

    private fun bootstrapHandle(): MethodHandle {
      val linked = linkCells.get(1) ?: try {
        keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "bootstrap", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        // Reflective failures are converted so they can be cached and rethrown like any other
        // LinkageError.
        keep(1, null, toLinkageError(error))
      } catch (error: LinkageError) {
        keep(1, null, error)
      }
      return linked.get() as MethodHandle
    }

    /**
     * This is the standard bootstrap shape (Lookup, String, MethodType) returning CallSite, which
     * findStatic must match exactly.
     */
    private fun bootstrapType(): MethodType {
      return MethodType.methodType(
        CallSite::class.java,
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java
      )
    }

    /**
     * Boolean::class.java and Long::class.java are the primitive classes, so this is boolean(long,
     * long), which matches the two longs resolveFlag passes.
     */
    private fun flagType(): MethodType {
      return MethodType.methodType(
        Boolean::class.java,
        Long::class.java,
        Long::class.java
      )
    }

    private fun keep(cell: Int, value: Any?, error: LinkageError?): Link {
      // compareAndSet installs a Link only while the slot is still null, so when threads race, the
      // first published Link wins and every caller returns it.
      linkCells.compareAndSet(cell, null, Link(value, error))
      return linkCells.get(cell)
    }

    private fun linkSite(bootstrap: MethodHandle, vararg arguments: Any): CallSite {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        // arguments[2] is the expected MethodType; ClassCastException or WrongMethodTypeException
        // thrown here is not an Error, so the catch below wraps it in BootstrapMethodError.
        if (made.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        return made
      } catch (error: Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    private fun toLinkageError(thrown: ReflectiveOperationException): LinkageError {
      // A cause that is already a LinkageError is returned as is. Otherwise, for example,
      // NoSuchMethodException becomes NoSuchMethodError, and any unmatched type falls back to
      // IncompatibleClassChangeError.
      val cause = thrown.cause
      if (cause is LinkageError) {
        return cause
      }
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) {
        error = IllegalAccessError(thrown.message)
      }
      if (thrown is NoSuchMethodException) {
        error = NoSuchMethodError(thrown.message)
      }
      if (thrown is NoSuchFieldException) {
        error = NoSuchFieldError(thrown.message)
      }
      // The original cause is chained if present, otherwise the reflective exception itself.
      error.initCause(cause ?: thrown)
      return error
    }

    // Holds either a linked value or the linkage error that is rethrown on every access.
    private class Link(private val value: Any?, private val error: LinkageError?) {
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }
    }
  }
}
