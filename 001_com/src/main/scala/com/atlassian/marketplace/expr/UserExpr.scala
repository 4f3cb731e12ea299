/*
 * Makes the user instructions a functor so they can drive a scalaz Free program, and provides
 * smart constructors that lift each instruction into Free[F, _] through the injection FG. Each
 * constructor's continuation is just Free.Return, so binding on the result chains the next step,
 * while the interpreter supplies the value the continuation receives. The properties build small
 * programs from these constructors and hand them to a caller-supplied eval, which runs them and
 * reduces the result to a Boolean.
 */
package com.atlassian.marketplace.expr

import com.atlassian.marketplace.Cursor
import com.atlassian.marketplace.model._

import scalaz.{Free, _}
import Scalaz._
import com.atlassian.marketplace.model.tags.Id.IdOrder

trait UserExpr[+A]

object UserExpr {

  implicit val UserExprFunctor: Functor[UserExpr] = new Functor[UserExpr] {
    // map leaves each instruction's data untouched and post-composes f onto the continuation (g
    // for create and update, f for the finders); other UserExpr subtypes fall through to a
    // MatchError.
    def map[A,B](a: UserExpr[A])(f: A => B): UserExpr[B] = a match {
      case a @ CreateUser(_, _) => a.copy(g = f.compose(a.g))
      case a @ UpdateUser(_, _, _) => a.copy(g = f.compose(a.g))
      case a @ FindOneUser(_, _) => a.copy(f = f.compose(a.f))
      case a @ FindAllUsers(_, _, _) => a.copy(f = f.compose(a.f))
      case a @ FindUsersWithIds(_, _) => a.copy(f = f.compose(a.f))
    }
  }

  /**
   * Each builder becomes its own suspended CreateUser step; sequencing in Free runs them in G's
   * traversal order and collects G[User].
   */
  def createUserG[F[+_], G[_]](fs: G[Long => User])(implicit FF: Functor[F], FG: Injection[UserExpr, F], G: Traverse[G]) =
    G.sequence[({type λ[+α] = Free[F, α]})#λ, User](fs map { f => Free.Suspend[F, User](FG.inj(CreateUser(f, (u: User) => Free.Return[F, User](u)))) })
  
  def createUser[F[+_]](f: Long => User)(implicit FF: Functor[F], FG: Injection[UserExpr, F]) =
    // Using Id as G makes createUserG yield a single Free[F, User].
    createUserG[F, Id](f)(FF, FG, scalaz.idInstance)

  /**
   * The interpreter applies f to o; the program continues with whatever user it returns.
   */
  def updateUser[F[+_]](o: User, f: User => User)(implicit FF: Functor[F], FG: Injection[UserExpr, F]): Free[F, User] =
    Free.Suspend[F, User](FG.inj(UpdateUser[Free[F, User]](o, f, user => Free.Return(user))))

  /**
   * OptionT lets lookups chain and stop on None; .run gives back Free[F, Option[User]].
   */
  def findUserById[F[+_]](id: Long)(implicit FF: Functor[F], FG: Injection[UserExpr, F]): OptionT[({type f[+x] = Free[F,x]})#f, User] =
    OptionT[Free[F, +?], User](Free.Suspend[F, Option[User]](FG.inj(FindOneUser(Left(id),
      (option: Option[User]) => Free.Return[F, Option[User]](option)))))

  def findUserByName[F[+_]](username: String)(implicit FF: Functor[F], FG: Injection[UserExpr, F]): OptionT[({type f[+x] = Free[F,x]})#f, User] =
    OptionT[Free[F, +?], User](Free.Suspend[F, Option[User]](FG.inj(FindOneUser(Right(username),
      (option: Option[User]) => Free.Return[F, Option[User]](option)))))

  /**
   * q defaults to UserQuery() in its own parameter list, so callers can write
   * findAllUsers()(bounds).
   */
  def findAllUsers[F[+_]](q: UserQuery = UserQuery())(bounds: QueryBounds)(implicit FF: Functor[F], FG: Injection[UserExpr, F]): Free[F, Cursor[User]] =
    Free.Suspend[F, Cursor[User]](FG.inj(FindAllUsers(q, bounds,
      (cursor: Cursor[User]) => Free.Return[F, Cursor[User]](cursor))))

  def findUsersWithIds[F[+_]](ids: List[Long])(implicit FF: Functor[F], FG: Injection[UserExpr, F]): StreamT[({type f[+x] = Free[F,x]})#f, User] =
    // The Stream arrives in one step; StreamT.fromStream then exposes it element by element inside
    // Free.
    StreamT.fromStream[({type f[+x] = Free[F,x]})#f, User](Free.Suspend[F, Stream[User]](FG.inj(FindUsersWithIds(ids,
      (stream: Stream[User]) => Free.Return[F, Stream[User]](stream)))))
      
  import org.scalacheck.Prop._
  import org.scalacheck.Arbitrary._

  implicit val userLaw: UserExprLaw = new UserExprLaw {}
  
  /**
   * Properties that should hold for any implementation of UserExpr.
   */
  trait UserExprLaw {
    
    import scalaz.std.option._
    import scalaz.std.list._
    import scalaz.std.set._
    import scalaz.syntax.equal._
    
    def created(eval: Free[UserExpr, Boolean] => Boolean)(f: (Long => User)) =
      eval(
        for { u1 <- createUser[UserExpr](f)
              u2 <- findUserById[UserExpr](u1._id).run }
        yield (some(u1) === u2)
      )
      
    /**
     * The lookup after an update must return the updated u2, not the original u1.
     */
    def updated(eval: Free[UserExpr, Boolean] => Boolean)(f: (Long => User), g: User => User) =
      eval(
        for { u1 <- createUser[UserExpr](f)
              u2 <- updateUser[UserExpr](u1, g)
              u3 <- findUserById[UserExpr](u1._id).run }
        yield (some(u2) === u3)
      )

    def userFoundByName(eval: Free[UserExpr, Boolean] => Boolean)(f: (Long => User)) =
      eval(
        for { u1 <- createUser[UserExpr](f)
              u2 <- findUserByName[UserExpr](u1.username).run }
        yield (some(u1) === u2)
      )

    /**
     * Only users whose flag is true are looked up: flags (true, false, true) create three users
     * but query two ids. Ids are compared as sets, so order does not matter.
     */
    def usersFoundWithIds(eval: Free[UserExpr, Boolean] => Boolean)(fs: List[((Long => User), Boolean)]) =
      eval(
        for { us1 <- createUserG[UserExpr, List](fs map (_._1))
                .map(_.zip(fs map (_._2)) filter (_._2) map (_._1))
              us2 <- findUsersWithIds[UserExpr](us1 map (_._id.longValue)).toStream.map(_.toSet)
        }
        yield (us1.toSet.map(tags.id(_: User)) === us2.map(tags.id(_)))
      )
      
    /**
     * The expected page is computed in memory by filtering, sorting, dropping skip and taking
     * limit; skip 1 and limit 2 over five matches expect the 2nd and 3rd. Ids must agree in order.
     */
    def usersFoundWithQuery(eval: Free[UserExpr, Boolean] => Boolean)
        (usd: UserQueryData, skip: Int, limit: Int) = {
      import Scalaz._
      // case-insensitive literal match of the search text
      val regex = usd.q.search.map(r => ("(?i)" + java.util.regex.Pattern.quote(r)).r)
      // Absent search text matches every user; otherwise a hit in email, first, last or display
      // name is enough.
      def matches(u: User) = regex.cata(
        r => (r findFirstIn u.email) orElse (r findFirstIn u.firstName) orElse
          (r findFirstIn u.lastName) orElse (r findFirstIn u.displayName) cata (x => true, false),
        true)
      // Default and first-name sorts share one ordering, as do by-id and natural; all ascending.
      def order(u1: User, u2: User) = usd.q.sort match {
        case DefaultUserSort | FirstNameSort => u1.firstName < u2.firstName
        case LastNameSort => u1.lastName < u2.lastName
        case EmailSort => u1.email < u2.email
        case ByUserId => u1._id < u2._id
        case NaturalUserSort => u1._id < u2._id
      }
      eval(
        for { us1 <- createUserG[UserExpr, List](usd.fs)
                .map(_.toStream.filter(matches).sortWith(order).drop(skip).take(limit))
              us2 <- findAllUsers[UserExpr](usd.q)(QueryBounds(skip, limit)).map(_.xs.toStream)
        }
        yield (us1.map(tags.id(_)) === us2.map(tags.id(_)))
      )
    }    

    /**
     * Input for the query property: user builders plus the query under test.
     */
    case class UserQueryData(fs: List[Long => User], q: UserQuery)
  }

}
