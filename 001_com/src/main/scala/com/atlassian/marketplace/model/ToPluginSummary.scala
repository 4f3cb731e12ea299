package com.atlassian.marketplace.model

/**
 * Type class for types that can be converted to `PluginSummary`. This allows
 * `PluginSummary` to be treated polymorphically with the types that are used
 * in context requires a "summary", while it actual content is richer.
 */
trait ToPluginSummary[T] {
  def toPluginSummary(t: T): PluginSummary
}

object ToPluginSummary {
  /**
   * Summons the implicit instance, so callers can write ToPluginSummary[T].toPluginSummary(t).
   */
  @inline def apply[T](implicit T: ToPluginSummary[T]): ToPluginSummary[T] = T
}
