/*
 * Builds a VendorStore for context B from an existing VendorStore for context A, given a function
 * from B to A. Each operation wraps the inner store's Kleisli, so running it with a B first
 * applies derive and then runs the inner action on that A.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.expr.QueryBounds

import scalaz.Kleisli

trait DeriveVendorStore[B, A] extends VendorStore[B] {
  implicit def A: VendorStore[A]
  def derive: B => A

  def create(f: Long => Vendor) =
    // derive is applied again on every run, not once when the Kleisli is built.
    Kleisli { b: B => A.create(f).run(derive(b)) }
  def update(oldV: Vendor, newV: Vendor) =
    Kleisli { b: B => A.update(oldV, newV).run(derive(b)) }
  def find(id: Long) =
    Kleisli { b: B => A.find(id).run(derive(b)) }
  def remove(id: Long) =
    Kleisli { b: B => A.remove(id).run(derive(b)) }
  def findVendorsForUserId(id: Long) =
    Kleisli { b: B => A.findVendorsForUserId(id).run(derive(b)) }
  def findAll(query: VendorQuery = VendorQuery(), bounds: Option[QueryBounds]) =
    Kleisli { b: B => A.findAll(query, bounds).run(derive(b)) }
  def findAllVendorListings() =
    Kleisli { b: B => A.findAllVendorListings().run(derive(b)) }
  def findByName(name: String) =
    Kleisli { b: B => A.findByName(name).run(derive(b)) }
  def addContact(v: Vendor, contact: User) =
    Kleisli { b: B => A.addContact(v, contact).run(derive(b)) }
  def updateVendorLogo(v: Vendor, img: Option[Image]) =
    Kleisli { b: B => A.updateVendorLogo(v, img).run(derive(b)) }
  def updateVendorIcon(v: Vendor, img: Option[Image]) =
    Kleisli { b: B => A.updateVendorIcon(v, img).run(derive(b)) }
}

object DeriveVendorStore {
  // constructor
  def apply[A, B](f: B => A)(implicit s: VendorStore[A]): VendorStore[B] =
    // The type parameters are inner context first and outer second, the reverse of the trait's
    // order.
    new DeriveVendorStore[B, A] { val derive = f; val A = s }
}
