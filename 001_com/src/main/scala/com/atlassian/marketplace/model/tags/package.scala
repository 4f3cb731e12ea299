package com.atlassian.marketplace.model

import com.atlassian.marketplace.Entity
import scalaz.@@
import scalaz.Equal
import scalaz.Order
import scalaz.Tag

/**
 * This package contains Scalaz Tag types that qualify the type of an Entity's key or Named's name.
 *
 * Tagging a value with `tags.Id` indicates specifically that it is the Entity's ID, as opposed to
 * a value that might have other semantics. The advantage of this is that we can define appropriate
 * type class instances at that level; for instance, `===` on two tagged IDs is treated as an
 * equality match on the ID rather than on the value generically.
 *
 * Similarly, `tags.Name` instructs the compiler to treat the tagged value as the Named value's
 * name, rather than as any other field that it might have.
 *
 * The implicit methods `IdOrder`, etc. in the companion objects are the way for us to tell
 * Scala how to get a Scalaz Order/Equal instance for Entity/Named. They are "implicit" because
 * Scalaz's APIs expect to find Order/Equal that way.
 */
package object tags {
  sealed trait Id
  /**
   * Extending IdInstances puts IdOrder in the implicit scope of A @@ Id, so callers need no
   * import.
   */
  object Id extends IdInstances
  /**
   * Tagging only changes the static type; the wrapped value is the same at runtime.
   */
  def id[A](a: A): A @@ Id = Tag[A, Id](a)
  
  trait IdInstances {
    /**
     * Scalaz Order extends Equal, so this instance also supplies === for tagged IDs.
     */
    implicit def IdOrder[A](implicit A0: Entity[A]): Order[A @@ Id] = Tag.subst[A, Order, Id](new IdOrder[A] {
      implicit val A = A0
    })
  }
  trait IdInstances0 {
    implicit def IdEqual[A](implicit A0: Entity[A]): Equal[A @@ Id] = Tag.subst[A, Equal, Id](new IdEqual[A] {
      implicit val A = A0
    })
  }
  
  sealed trait Name
  /**
   * Same arrangement as Id, giving NameOrder for A @@ Name.
   */
  object Name extends NameInstances
  def name[A](a: A): A @@ Name = Tag[A, Name](a)
  
  trait NameInstances {
    implicit def NameOrder[A](implicit A0: Named[A]): Order[A @@ Name] = Tag.subst[A, Order, Name](new NameOrder[A] {
      implicit val A = A0
    })
  }
  trait NameInstances0 {
    implicit def NameEqual[A](implicit A0: Named[A]): Equal[A @@ Name] = Tag.subst[A, Equal, Name](new NameEqual[A] {
      implicit val A = A0
    })
  }
}
