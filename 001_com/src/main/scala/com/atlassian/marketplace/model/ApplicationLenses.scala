/*
 * Scalaz lenses over Application: a lens keyed by build number for a single version, and plain
 * copy-based lenses for order, name, introduction and status.
 */
package com.atlassian.marketplace.model

import com.atlassian.marketplace.model.Application.BuildNumber

trait ApplicationLenses {
  import scalaz._, Scalaz._

  // Setting a version replaces any version with the same build number; None leaves the application unchanged
  val version: BuildNumber => Application @> Option[ApplicationVersion] =
    // Some(v) puts v at the head of versions after removing entries with this build number, so
    // versions [b1, b2] set at b2 become [v, b1].
    buildNumber => Lens.lensu((app, v) =>
      v.map(v => app.copy(versions = v :: app.versions.filter(_.buildNumber =/= buildNumber))).getOrElse(app),
      _.version(buildNumber)
    )
  val order: Application @> Int = Lens.lensu((a, o) => a.copy(order = o), _.order)
  val name: Application @> String = Lens.lensu((a, n) => a.copy(name = n), _.name)
  val introduction: Application @> String = Lens.lensu((a, i) => a.copy(introduction = i), _.introduction)
  val status: Application @> ApplicationStatus = Lens.lensu((a, s) => a.copy(status = s), _.status)
}
