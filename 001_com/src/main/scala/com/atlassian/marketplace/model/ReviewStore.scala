/*
 * A type class for review storage under a context C, with each operation reading C inside IO.
 */
package com.atlassian.marketplace.model

import scalaz._
import scalaz.effect.IO

trait ReviewStore[C] {
  def findRecent: Kleisli[StreamT[IO, +?], C, (Plugin, Review)]
  def delete(p: Plugin): Kleisli[IO, C, Unit]
}

object ReviewStore {
  def apply[C: ReviewStore]: ReviewStore[C] = implicitly[ReviewStore[C]]
}
