/*
 * Type class that reads a String name from a value; namedBy builds one from a function.
 */
package com.atlassian.marketplace.model

import scalaz._, Scalaz._

trait Named[A] {
  def name(a: A): String
}

object Named {
  def apply[A: Named]: Named[A] = implicitly[Named[A]]

  def namedBy[A](f: A => String): Named[A] =
    new Named[A] {
      def name(a: A) = f(a)
    }
}
