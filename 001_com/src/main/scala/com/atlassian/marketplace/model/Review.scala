/*
 * Models a marketplace review of a plugin build and looks up its author and its visible flaggers
 * through a user store. Each lookup is written once over any M with an MUser instance, then fixed
 * to a Kleisli over IO and wrapped as OptionIO or StreamIO.
 */
package com.atlassian.marketplace.model

import java.util.Date
import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import scalaz._
import Scalaz._
import scalaz.effect.IO

sealed case class Review(
  _id: Review.Id,
  buildNumber: Plugin.BuildNumber,
  authorId: User.Id,
  stars: Stars,
  date: Date,
  review: Option[String] = None,
  response: Option[ReviewResponse] = None,
  flaggedByAkismet: Boolean = false,
  flags: List[User.Id] = Nil
) {
  /**
   * Built from each field's Show instance and cached because it is lazy; ReviewShow reuses this
   * text.
   */
  override lazy val toString =
    """Review(
  _id = %s
, buildNumber = %s
, authorId = %s
, stars = %s
, date = %s
, review = %s
, response = %s
, flaggedByAkismet = %s
, flags = %s
)""".format(_id.shows,
    buildNumber.shows,
    authorId.shows,
    stars.shows,
    date.shows,
    review.shows,
    response.shows,
    flaggedByAkismet.shows,
    flags.shows)
}

object Review {
  implicit val ReviewEqual: Equal[Review] = Equal.equalA
  implicit lazy val ReviewShow = Show.showFromToString[Review]

  type Id = String @@ Review
  object Id {
    def apply(id: String): Id = Tag(id)
    /**
     * Nothing happens until the IO is run, and each run gives a new tagged id.
     */
    def generate: IO[Id] = io.uuid map (Id(_))

    implicit val ReviewIdShow: Show[Review.Id] = Show.showFromToString
    implicit val ReviewIdEqual: Equal[Id] = Equal.equalA
  }

  def authorM[M[+_]: MUser](r: Review): M[Option[User]] =
    MUser.findUser[M](r.authorId)

  def author[C: UserStore](r: Review): Kleisli[OptionIO, C, User] =
    // The type lambda fixes C; mapK wraps the IO[Option[User]] in OptionT, so a missing author
    // yields an empty result.
    authorM[({type l[+a] = Kleisli[IO, C, a]})#l](r).mapK[OptionIO, User](OptionT(_))

  def flaggersM[M[+_]: MUser](a: Option[Account], r: Review): M[Stream[User]] = {
    // a flagger is only visible to admins and to that user themselves
    def isVisible(u: User.Id) =
      // With no account, every flagger is hidden and the result is empty.
      a.map(ac => ac.isAdmin || ac.user._id === u).getOrElse(false)
    MUser.findUsersById[M](r.flags filter isVisible)
  }

  def flaggers[C: UserStore](a: Option[Account], r: Review): Kleisli[StreamIO, C, User] =
    flaggersM[({type l[+a] = Kleisli[IO, C, a]})#l](a, r).
      mapK[StreamIO, User](StreamT.fromStream[IO, User](_))
}
