/*
 * Defines remember-me token operations as a functor of instructions, so programs can be built as
 * scalaz Free values and run later by an interpreter. Each smart constructor wraps one instruction
 * and injects it into a larger functor F through Injection. The instruction's continuation returns
 * the result as a finished Free value. replaceTokenIfValid chains validate, delete and a
 * conditional create into one OptionT program. The law trait builds sample programs and checks an
 * interpreter, passed as eval, against their expected Boolean outcomes.
 */
package com.atlassian.marketplace.expr

import scalaz._

import scalaz.std.stream._
import scalaz.std.option._
import scalaz.syntax.traverse._

trait RememberMeExpr[+A]

object RememberMeExpr {

  /**
   * map composes f after the continuation function for create and validate. For the two delete
   * cases it applies f directly to the stored value. Usernames and tokens are left unchanged.
   */
  implicit lazy val RememberMeExprFunctor: Functor[RememberMeExpr] = new Functor[RememberMeExpr] {
    override def map[A,B](e: RememberMeExpr[A])(f: A => B): RememberMeExpr[B] = e match {
      case CreateRememberMeToken(u, g) => CreateRememberMeToken(u, f compose g)
      case ValidateRememberMeToken(u, t, g) => ValidateRememberMeToken(u, t, f compose g)
      case DeleteRememberMeToken(u, t, x) => DeleteRememberMeToken(u, t, f(x))
      case DeleteRememberMeTokensFor(u, x) => DeleteRememberMeTokensFor(u, f(x))
    }
  }

  def createRememberMeToken[F[+_]](username: String)
      (implicit FF: Functor[F], FG: Injection[RememberMeExpr, F]): Free[F, String] =
    // The continuation wraps the interpreter's token in Free.Return, so a later bind continues
    // with that token.
    Free.Suspend[F, String](FG.inj(CreateRememberMeToken[Free[F, String]](username, s => Free.Return[F, String](s))))

  def validateRememberMeToken[F[+_]](username: String, token: String)
      (implicit FF: Functor[F], FG: Injection[RememberMeExpr, F]): Free[F, Boolean] =
    Free.Suspend[F, Boolean](FG.inj(ValidateRememberMeToken[Free[F, Boolean]](username, token, v => Free.Return[F, Boolean](v))))

  def deleteRememberMeToken[F[+_]](username: String, token: String)
      (implicit FF: Functor[F], FG: Injection[RememberMeExpr, F]): Free[F, Unit] =
    // Delete yields no value, so it carries an already finished Return of unit.
    Free.Suspend[F, Unit](FG.inj(DeleteRememberMeToken[Free[F, Unit]](username, token, Free.Return[F, Unit](()))))
  
  def deleteRememberMeTokensFor[F[+_]](username: String)
      (implicit FF: Functor[F], FG: Injection[RememberMeExpr, F]): Free[F, Unit] =
    Free.Suspend[F, Unit](FG.inj(DeleteRememberMeTokensFor[Free[F, Unit]](username, Free.Return[F, Unit](()))))

  /**
    * Returns a new token and invalidates the old one, if and only if the old one was valid. Otherwise returns None.
    * Equivalent to validateRememberMeToken, followed by deleteRememberMeToken and (if true) createRememberMeToken.
    */
  def replaceTokenIfValid[F[+_]](username: String, token: String)
      (implicit FF: Functor[F], FG: Injection[RememberMeExpr, F]): OptionT[({type f[+x] = Free[F,x]})#f, String] = {
    type L[+x] = Free[F,x]
    def nt1: Free[F,Option[String]] =
      for {
        v <- validateRememberMeToken[F](username, token)
        // The token is deleted whether or not it was valid; only creation depends on v.
        _ <- deleteRememberMeToken[F](username, token)
        // For example, an invalid token yields Free of None, which OptionT treats as an empty
        // result.
        ot <- if (v) createRememberMeToken[F](username).map(some(_)) else Free.freeMonad[F].point(none[String])
      } yield ot
    OptionT[L,String](nt1)
  }

  lazy val rememberMeLaw = new RememberMeExprLaw{}

  trait RememberMeExprLaw {
    def created(eval: Free[RememberMeExpr, Boolean] => Boolean, u: String): Boolean = {
      eval {
        for {
          t <- createRememberMeToken[RememberMeExpr](u)
          v <- validateRememberMeToken[RememberMeExpr](u, t)
        } yield v
      }
    }
    
    def deleted(eval: Free[RememberMeExpr, Boolean] => Boolean, u: String): Boolean = {
      eval {
        for {
          t <- createRememberMeToken[RememberMeExpr](u)
          _ <- deleteRememberMeToken[RememberMeExpr](u, t)
          v <- validateRememberMeToken[RememberMeExpr](u, t)
        } yield !v
      }
    }

    /**
     * Creates n tokens in order, deletes all of them for u, then expects every one to validate
     * false; with n zero, vs is empty and all yields true.
     */
    def deletedAllForUser(eval: Free[RememberMeExpr, Boolean] => Boolean, u: String, n: Int): Boolean = {
      def sequence[A](es: Stream[Free[RememberMeExpr, A]]): Free[RememberMeExpr, Stream[A]] = es.sequence[({type λ[α] = Free[RememberMeExpr, α]})#λ, A]
      eval {
        for {
          ts <- sequence(Stream.fill(n) { createRememberMeToken[RememberMeExpr](u) })
          _ <- deleteRememberMeTokensFor[RememberMeExpr](u)
          vs <- sequence(ts map { t => validateRememberMeToken[RememberMeExpr](u, t) })
        } yield vs.all(!_)
      }
    }
    
    def replacedIfValid(eval: Free[RememberMeExpr, Boolean] => Boolean, u: String): Boolean = {
      def liftMF[A](f: Free[RememberMeExpr, A]): OptionT[({type λ[+α] = Free[RememberMeExpr, α]})#λ, A] =
        OptionT.optionTMonadTrans.liftM[({type λ[+α] = Free[RememberMeExpr, α]})#λ, A](f)
      def replaceIfValid(s: String): OptionT[({type λ[+α] = Free[RememberMeExpr, α]})#λ, Boolean] =
        for {
          t1 <- liftMF(createRememberMeToken[RememberMeExpr](s))
          t2 <- replaceTokenIfValid[RememberMeExpr](s, t1)
          v1 <- liftMF(validateRememberMeToken[RememberMeExpr](s, t1))
          v2 <- liftMF(validateRememberMeToken[RememberMeExpr](s, t2))
        } yield (t1 != t2) && !v1 && v2
      // If replaceTokenIfValid yields None, the whole OptionT is empty and getOrElse turns it into
      // false.
      eval(replaceIfValid(u).getOrElse(false))
    }
  }
}
