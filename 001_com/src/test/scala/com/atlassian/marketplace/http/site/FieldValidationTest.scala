/*
 * Runs three field validators side by side over a request value Rq and checks both the result and
 * what the failure path leaves in Rq's mutable flash map. The Web instance reads form parameters
 * from Rq, and the flash instance reads and writes Rq's map, so every effect the validators have
 * can be inspected after the run.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.http.{MFlashMessage, Web}
import org.junit.Assert._
import org.junit.Test
import scala.collection.mutable
import scalaz.{Kleisli, Monad, NonEmptyList}
import scalaz.effect.IO
import scalaz.syntax.monad._

/**
 * Validates a form as the site's handlers do (FieldValidation.ApplyM over the request, handleFailure on failure),
 * in the site's Kleisli-over-IO effect, with a Web whose form parameters and flash are those of a plain request.
 */
class FieldValidationTest {
  /**
   * flash defaults to a new empty map for each Rq, so each test starts with an empty flash and can
   * read what handleFailure wrote.
   */
  case class Rq(params: Map[String, List[String]], flash: mutable.Map[String, Any] = mutable.Map())
  type K[+A] = Kleisli[IO, Rq, A]
  /**
   * Supplies the Monad for the reader-over-IO type that ApplyM and the validators are
   * parameterised by.
   */
  implicit val K: Monad[K] = Kleisli.kleisliMonadReader[IO, Rq]
  implicit val web: Web[K] = new Web[K] {
    def rqParams = Kleisli(r => IO(r.params))
    def rqHeaders(h: String) = ???
    def rqMethod = ???
    def rqPathInfo = ???
    def rqURI = ???
    def rqRemoteAddr = ???
    def setResponseStatus(code: Int) = ???
    def setResponseHeader(header: String, value: String) = ???
    def finishWith(status: Int, headers: List[(String, String)], entity: Option[String]) = ???
    def pass = ???
  }
  implicit val flash: MFlashMessage[K] = new MFlashMessage[K] {
    def getFlashMessage(key: String) = Kleisli(r => IO(r.flash.get(key)))
    def putFlashMessage(key: String, value: Any) = Kleisli(r => IO(r.flash(key) = value))
  }

  import FieldValidation._
  /**
   * map3 runs all three validators and combines them, so failures from several fields are gathered
   * rather than stopping at the first; on failure handleFailure flashes them and post yields None,
   * otherwise the tuple comes back in Some.
   */
  def post(rq: Rq) = (ApplyM[K].map3(validateRequiredM[K]("label", "Label name"), validateRequiredM[K]("description", "Description"),
    validateRequiredIntM[K]("order", "Sort order"))((_, _, _)) >>= (_.fold(handleFailure[K](_) >| None, v => Option(v).point[K])))
    .run(rq).unsafePerformIO()

  @Test def aValidFormGivesItsValue(): Unit = {
    // The spaces around " Staff pick " are trimmed in the expected value, and "3" is read as the
    // integer 3.
    val rq = Rq(Map("label" -> List(" Staff pick "), "description" -> List("Chosen"), "order" -> List("3")))
    assertEquals(Some(("Staff pick", "Chosen", 3)), post(rq))
    assertTrue(rq.flash.isEmpty)
  }

  @Test def twoBadFieldsAreBothFlashedBack(): Unit = {
    // A label of only spaces counts as missing and "third" fails the integer check; the valid
    // description adds no failure.
    val params = Map("label" -> List("  "), "description" -> List("Chosen"), "order" -> List("third"))
    val rq = Rq(params)
    assertEquals(None, post(rq))
    assertEquals(Some(NonEmptyList(FieldValidationFailure("label", "Label name", "is required"),
      FieldValidationFailure("order", "Sort order", "must be a valid integer"))), rq.flash.get("validationFailures"))
    // The original parameters are flashed back unchanged, so the form can be refilled.
    assertEquals(Some(params), rq.flash.get("lastReqParams"))
  }
}
