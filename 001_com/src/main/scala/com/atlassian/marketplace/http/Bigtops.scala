/*
 * Builds Url values from typed bigtop route paths and puts the API version segments in front of
 * each route's own path. A path that captures no values converts straight to a Url. A path that
 * captures one to six values converts to a wrapper instead, whose apply takes those values in
 * order, packs them into an HList and encodes the path. Mixing in the trait brings these
 * conversions into implicit scope.
 */
package com.atlassian.marketplace.http

import bigtop.core._
import bigtop.routes.core._

trait Bigtops {
  import rest.resources.apiVersion

  /**
   * Matches only paths whose Inner is HNil, so encoding needs no arguments and can happen at once.
   */
  implicit def PathAsUrl(p: Path {type Inner = HNil}): Url =
    Url(urlPath = apiVersion ::: p.encode(HNil))

  /**
   * The HCons depth of Inner picks which conversion applies; encoding waits until the wrapper's
   * apply receives the captured values.
   */
  implicit def PathAsUrl1[A, P](p: Path {type Inner = HCons[A, HNil]}): Bigtops.PathUrl1[A] =
    Bigtops.PathUrl1(p)

  implicit def PathAsUrl2[A, B, P](p: Path {type Inner = HCons[A, HCons[B, HNil]]}): Bigtops.PathUrl2[A, B] =
    Bigtops.PathUrl2(p)

  implicit def PathAsUrl3[A, B, C, P](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HNil]]]}): Bigtops.PathUrl3[A, B, C] =
    Bigtops.PathUrl3(p)

  implicit def PathAsUrl4[A, B, C, D, P](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HCons[D, HNil]]]]}): Bigtops.PathUrl4[A, B, C, D] =
    Bigtops.PathUrl4(p)

  implicit def PathAsUrl5[A, B, C, D, E, P](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HCons[D, HCons[E, HNil]]]]]}): Bigtops.PathUrl5[A, B, C, D, E] =
    Bigtops.PathUrl5(p)

  implicit def PathAsUrl6[A, B, C, D, E, F, P](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HCons[D, HCons[E, HCons[F, HNil]]]]]]}): Bigtops.PathUrl6[A, B, C, D, E, F] =
    Bigtops.PathUrl6(p)
}

object Bigtops {
  import rest.resources.apiVersion

  case class PathUrl1[A](p: Path {type Inner = HCons[A, HNil]}) {
    /**
     * Prepending with ::: puts the version segments before the route's segments.
     */
    def apply(a: A) = Url(urlPath = apiVersion ::: p.encode(a :: HNil))
  }

  case class PathUrl2[A, B](p: Path {type Inner = HCons[A, HCons[B, HNil]]}) {
    /**
     * Arguments go into the HList in parameter order, so a must fill the path's first capture.
     */
    def apply(a: A, b: B) =
      Url(urlPath = apiVersion ::: p.encode(a :: b :: HNil))
  }

  case class PathUrl3[A, B, C](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HNil]]]}) {
    def apply(a: A, b: B, c: C) =
      Url(urlPath = apiVersion ::: p.encode(a :: b :: c :: HNil))
  }

  case class PathUrl4[A, B, C, D](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HCons[D, HNil]]]]}) {
    def apply(a: A, b: B, c: C, d: D) =
      Url(urlPath = apiVersion ::: p.encode(a :: b :: c :: d :: HNil))
  }

  case class PathUrl5[A, B, C, D, E](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HCons[D, HCons[E, HNil]]]]]}) {
    def apply(a: A, b: B, c: C, d: D, e: E) =
      Url(urlPath = apiVersion ::: p.encode(a :: b :: c :: d :: e :: HNil))
  }

  /**
   * Six captured values is the largest case that the trait and this object handle.
   */
  case class PathUrl6[A, B, C, D, E, F](p: Path {type Inner = HCons[A, HCons[B, HCons[C, HCons[D, HCons[E, HCons[F, HNil]]]]]]}) {
    def apply(a: A, b: B, c: C, d: D, e: E, f: F) =
      Url(urlPath = apiVersion ::: p.encode(a :: b :: c :: d :: e :: f :: HNil))
  }
}
