/*
 * Marker trait that adds nothing beyond ScalatraWebSupport.
 */
package com.atlassian.marketplace.http

trait ScalatraRestWebSupport[C] extends ScalatraWebSupport[C] {
  this: ScalatraRestWebSupport[C] =>
}
