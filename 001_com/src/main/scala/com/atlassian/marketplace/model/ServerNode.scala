/*
 * Server node ids are plain strings, and the companion gives them Show via toString and Equal via
 * ==.
 */
package com.atlassian.marketplace.model

import scalaz.std.string._
import scalaz.syntax.equal._
import scalaz.Equal
import scalaz.Show

trait ServerNode

object ServerNode {
  type Id = String
  object Id {
    def apply(id: String): Id = id
    
    implicit val ServerNodeIdShow: Show[Id] = Show.showFromToString[Id]
    implicit val ServerNodeIdEqual: Equal[Id] = Equal.equalA[Id]
  }
}
