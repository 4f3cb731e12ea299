package com.atlassian.marketplace.expr

import scalaz._
import scalaz.std.function._
import scalaz.std.list._
import scalaz.syntax.compose._
import scalaz.syntax.equal._
import scalaz.syntax.functor._
import com.atlassian.marketplace.model.Category

/**
 * A set of operations having to do with categories.
 */
sealed trait CategoryExpr[+A]

/**
 * Creates a category.
 */
sealed case class CreateCategory[A](f: Category.Id => Category, g: Category => A) extends CategoryExpr[A]

/**
 * Finds all categories.
 */
sealed case class FindAllCategories[A](o: CategoryOrder, f: Stream[Category] => A) extends CategoryExpr[A]

object CategoryExpr {
  import Free._

  implicit val CategoryExprFunctor: Functor[CategoryExpr] = new Functor[CategoryExpr] {
    def map[A, B](fa: CategoryExpr[A])(f: A => B): CategoryExpr[B] =
      fa match {
        // f ⋘ g runs g first and then f, so mapping only extends the continuation and leaves the
        // id-to-category function untouched.
        case z @ CreateCategory(_, g) => z.copy(g = f ⋘ g)
        case z @ FindAllCategories(_, g) => z.copy(f = f ⋘ g)
      }
  }

  /**
   * Lifted version of creating a category. This can be composed with other lifted operations given a natural
   * transformation to the target monad.
   */
  def createCategoryG[F[+_], G[_]](fs: G[Category.Id => Category])
    (implicit FF: Functor[F], FG: CategoryExpr :<: F, G: Traverse[G]): Free[F, G[Category]] =
    // Sequencing turns the G of suspended creates into one program that runs them in G's traversal
    // order; an empty G yields an empty G without suspending.
    G.sequence[({type λ[+α] = Free[F, α]})#λ, Category](
      fs.map { f => Suspend[F, Category](FG.inj(CreateCategory(f, (c: Category) => Return[F, Category](c)))) }
    )

  /**
   * Lifted version of finding all categories, with `CategoryOrder.Default` as the default ordering. This can be
   * composed with other lifted operations given a natural transformation to the target monad.
   *
   * An ordering other than the default can be specified.
   */
  def findAllCategories[F[+_]](order: CategoryOrder = CategoryOrder.Default)
    (implicit FF: Functor[F], FG: CategoryExpr :<: F): StreamT[({type λ[+α] = Free[F, α]})#λ, Category] =
    // The whole stream comes from a single suspended step, so the handler supplies every category
    // at once.
    StreamT.fromStream[({type λ[+α] = Free[F, α]})#λ, Category](
      Suspend(FG.inj(FindAllCategories(order, s => Return(s)))))

  /**
   * Property `allCategoriesFound`: The stream returned by `findAllCategories` contains exactly the categories
   * returned by `createCategoryG`, and no others.
   *
   * This property should be satisfied by all implementations.
   */
  trait CategoryExprLaw {
    def allCategoriesFound(eval: Free[CategoryExpr, Boolean] => Boolean)(fs: List[Category.Id => Category]) = eval {
      for {
        cs1 <- createCategoryG[CategoryExpr, List](fs)
        // Both sides are sorted by name so any CategoryOrder, including Random, satisfies the law;
        // toStream forces the whole stream first.
        cs2 <- findAllCategories[CategoryExpr]().toStream
      } yield cs1.sortBy(_.name) === cs2.sortBy(_.name).toList
    }
  }

  /**
   * Instance of [[CategoryExprLaw]] that can be used by implementations to test this property.
   */
  lazy val categoryLaw = new CategoryExprLaw {}
}

sealed trait CategoryOrder
object CategoryOrder {
  case object Default extends CategoryOrder
  case object Random extends CategoryOrder
}
