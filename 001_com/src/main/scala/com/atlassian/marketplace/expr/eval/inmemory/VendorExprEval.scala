/*
 * Runs a Free program of vendor operations against an in-memory map of vendors and a next-id
 * counter, returning the program's result with the final map and counter. Each step resumes the
 * program, applies one operation to the map and recurses on its continuation, so the updated state
 * flows into every later step.
 */
package com.atlassian.marketplace.expr.eval.inmemory

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.expr.{FindVendorByName, _}
import com.atlassian.marketplace.model.{DefaultVendorSort, VendorQuery, Vendor}
import scalaz.{Free, -\/, \/-}
import scalaz.Scalaz._

object VendorExprEval {
  def apply[A](free: Free[VendorExpr, A], vs: Map[Vendor.Id, Vendor], nid: Long): (A, Map[Vendor.Id, Vendor], Long) =
    free.resume match {
      case \/-(b) => (b, vs, nid)
      case -\/(expr) =>
        expr match {
          // Takes the current counter as the new id and passes on counter plus one; with nid 7 the
          // vendor gets Vendor.Id(7) and the next create gets 8.
          case CreateVendor(f, g) =>
            val vid = Vendor.Id(nid)
            val v = f(vid)
            apply(g(v), vs + (vid -> v), nid + 1)
            
          case UpdateVendor(o, f, g) =>
            val n = f(o)
            // Stores under the original's id, so the result replaces o whatever id it carries.
            apply(g(n), vs + (o._id -> n), nid)
            
          case DeleteVendor(v, a) =>
            apply(a, vs - v._id, nid)  
            
          case AddVendorContact(v, u, f) =>
            // Contact, logo and icon changes apply only to a vendor found by id; if it is absent,
            // the continuation gets none and state is unchanged. Contacts are prepended unchecked,
            // so adding one user twice lists it twice.
            vs.get(v._id).cata(none = apply(f(none), vs, nid), some = { ev =>
              val nv = ev.copy(users = u._id :: ev.users)
              apply(f(some(nv)), vs + (ev._id -> nv), nid)
            })
            
          case UpdateVendorLogo(v, l, f) =>
            vs.get(v._id).cata(none = apply(f(none), vs, nid), some = { ev =>
              val nv = ev.copy(logo = l)
              apply(f(some(nv)), vs + (ev._id -> nv), nid)
            })
            
          case UpdateVendorIcon(v, i, f) =>
            vs.get(v._id).cata(none = apply(f(none), vs, nid), some = { ev =>
              val nv = ev.copy(icon = i)
              apply(f(some(nv)), vs + (ev._id -> nv), nid)
            })
            
          case FindOneVendor(vid, f) =>
            apply(f(vs.get(vid)), vs, nid)
            
          case FindVendorByName(n, f) =>
            // Exact name equality; with several matches, map iteration order picks the one
            // returned.
            apply(f(vs.values.find(_.name === n)), vs, nid)

          case FindAllVendors(q, b, mapper) =>
            apply(mapper(runSimpleQ(vs.values.toStream, q, b)), vs, nid)
            
          case FindAllVendorListings(f) =>
            // Unlike the bounded query, this count is the whole store's size.
            val c = new Cursor(vs.values.toStream.map(_.toVendorListing), vs.size)
            apply(f(c), vs, nid)
 
          case FindVendorsForUserId(uid, mapper) =>
            apply(mapper(vs.values.toStream.filter(_.users.contains(uid))), vs, nid)
        }
    }
  
  private def runSimpleQ(vs: Stream[Vendor], q: VendorQuery, b: Option[QueryBounds]): Cursor[Vendor] = {
    def matches(v: Vendor, query: VendorQuery): Boolean =
      // Case-sensitive substring match; with no search term, every vendor matches.
      query.search.cata(s => v.name.contains(s), true)
    def bounds(vendors: Stream[Vendor]) =
      b.cata(b => vendors.drop(b.offset).take(b.limit), vendors)
    def order(v1: Vendor, v2: Vendor) =
      q.sort match {
        case DefaultVendorSort => v1.name lt v2.name
      }
    // Filter, then sort by name, then bound. Offset 10 with limit 5 returns sorted matches 10–14.
    // The Cursor count is the match count before bounds, not the whole store's size.
    vs.filter { matches(_, q) }.sortWith(order) |>
      (m => new Cursor(bounds(m), m.size))
  }
}
