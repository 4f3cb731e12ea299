/*
 * Type class of vendor storage operations over a context C, where each operation is a Kleisli that
 * needs a C to run. find, remove and findByName run in OptionIO, findVendorsForUserId in StreamIO,
 * and the rest in IO, with the listings returned as Cursors.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.{OptionIO, StreamIO}
import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.QueryBounds

import scalaz.OptionT
import scalaz.StreamT
import scalaz.effect.IO
import scalaz.Kleisli

trait VendorStore[C] {
  def create(f: Long => Vendor): Kleisli[IO, C, Vendor]
  def update(oldV: Vendor, newV: Vendor): Kleisli[IO, C, Unit]
  def find(id: Long): Kleisli[OptionIO, C, Vendor]
  def remove(id: Long): Kleisli[OptionIO, C, Boolean]
  def findVendorsForUserId(id: Long): Kleisli[StreamIO, C, Vendor]
  def findAll(query: VendorQuery = VendorQuery(), bounds: Option[QueryBounds]): Kleisli[IO, C, Cursor[Vendor]]
  def findAllVendorListings(): Kleisli[IO, C, Cursor[VendorListing]]
  def findByName(name: String): Kleisli[OptionIO, C, Vendor]
  def addContact(v: Vendor, contact: User): Kleisli[IO, C, Unit]
  def updateVendorLogo(v: Vendor, img: Option[Image]): Kleisli[IO, C, Unit]
  def updateVendorIcon(v: Vendor, img: Option[Image]): Kleisli[IO, C, Unit]
}

object VendorStore {
  // summoner
  def apply[C: VendorStore]: VendorStore[C] = implicitly[VendorStore[C]]
}
