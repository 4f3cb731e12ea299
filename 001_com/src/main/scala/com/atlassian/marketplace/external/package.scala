package com.atlassian.marketplace

import dispatch.classic._

import scalaz._
import scalaz.Scalaz._
import scalaz.effect.IO
import org.apache.http.{ HttpEntity, HttpResponse }
import org.slf4j.{ Logger, LoggerFactory }

/**
 * Base classes for implementing service integrations.
 * 
 * This library is designed as the base layer for api-client projects that communicate
 * with external services. It includes features for common client integration
 * challenges in a functional paradigm, including:
 * 
 * - A functional abstraction for api invocation, including monadic composability.
 *   We use Scalaz's IO monad for this.
 * 
 * - Common service error handling.
 */
package object external {
  
  /**
   * The base type for service errors.
   * Note that this is sealed; different types of service error can be distinguished via pattern matching.
   */
  sealed abstract class ServiceError {
  
    /**
     * Invokes a function to obtain a fallback error message unless this is a ServiceValidationError,
     * in which case that message is used.
     */
    def validationErrorOr(f: => String) = this match {
      // The fallback f is by-name, so it is never evaluated for a validation error.
      case ServiceValidationError(m) ⇒ m
      case _ ⇒ f
    }
  }

  /**
   * A non-specific error.
   */
  case class ServiceGeneralError(message: String) extends ServiceError

  /**
   * An error that occurred while attempting to process input data.
   */
  case class ServiceValidationError(message: String) extends ServiceError

  /**
   * An unexpected HTTP error.
   */
  case class ServiceHttpError(code: Int, message: String) extends ServiceError

  /**
   * Encapsulates the parameters we need for communicating with a service.
   */
  case class ServiceConfig(uri: AbsoluteURI, credentials: Option[ServiceCredentials], connectTimeout: Int, readTimeout: Int)
  case class ServiceCredentials(username: String, password: String)

  /**
   * An exception thrown while executing a request.
   */
  case class ServiceClientException(cause: Throwable) extends ServiceError

  /** The outcome of a service call: a value or the error. */
  type ServiceResult[A] = Validation[ServiceError, A]
  type KIOServiceResult[C, A] = Kleisli[IO, C, ServiceResult[A]]

  /**
   * Concrete implementation of service access.
   */
  class ServiceClient(config: ServiceConfig) {

    /**
     * The underlying thread-safe HTTP client, using the configured timeouts.
     */
    val http: Http = new Http with thread.Safety
    // HttpClient reads these timeouts as milliseconds. They are boxed because the parameter map
    // holds objects.
    http.client.getParams.setParameter("http.connection.timeout", new java.lang.Integer(config.connectTimeout))
    http.client.getParams.setParameter("http.socket.timeout", new java.lang.Integer(config.readTimeout))

    /**
     * Returns a Request for the service URI, without credentials.
     */
    def baseRequest: Request = url(config.uri.shows)

    /**
     * Credentials, when configured, are attached with as_!. Otherwise the bare base request is
     * used.
     */
    def request = config.credentials.cata(c ⇒ baseRequest.as_!(c.username, c.password), baseRequest)

    /**
     * Executes a request and uses the supplied function to generate either a result from the status code and body,
     * or a failure.
     */
    def execute[T](r: Request)(f: PartialFunction[(Int, () => String), T]): IO[Validation[ServiceError, T]] =
      executeWithFullResponse(r)(
        {
          // Headers and entity are dropped, leaving the status and the lazy body reader.
          case (status, _, _, out) if f.isDefinedAt((status, out)) ⇒ f(status, out)
        }
      )

    /**
     * Executes a request, expecting a 200 or 201 response.
     */
    def executeOK(r: Request) = execute(r)(
      {
        // Every other status, including 204, falls through to the error path.
        case (200, _) | (201, _) ⇒ ()
      }
    )

    /**
     * Executes a request and handles common GET responses.
     */
    def executeGet[T](r: Request)(parse: String ⇒ T): IO[Validation[ServiceError, Option[T]]] =
      // Wrapping a parsed value in Some keeps it distinct from the None that a 404 produces.
      executeOptGet(r, parse andThen (Some(_)))
    
    /**
     * Executes a request and handles common GET responses, using an Option-valued parser
     * which returns None if and only if the response was invalid (different from a 404).
     */
    def executeOptGet[T](r: Request, parse: String ⇒ Option[T]): IO[Validation[ServiceError, Option[T]]] =
      execute(r) (
        { 
          case (200 | 201, out) ⇒ parse(out())
          // A 404 counts as success with no value rather than as an error.
          case (404, _) ⇒ None
        }
      )

    /**
     * Executes a request and generates a result based on the status, headers, and/or body.
     */
    def executeWithFullResponse[T](r: Request)(f: PartialFunction[(Int, HttpResponse, Option[HttpEntity], () => String), T]): IO[Validation[ServiceError, T]] =
      IO {
        http.x(r as_str {
          (status, resp, entity, out) ⇒
            // Statuses the handler does not cover become failures. A 400 is treated as a
            // validation error, and any other status keeps its code. The body is read only for
            // these failures or when the handler asks for it.
            f.lift(status, resp, entity, out) toSuccess {
              if (status == 400)
                ServiceValidationError(out())
              else
                ServiceHttpError(status, out())
            }
        })
      } except {
        // Any Throwable raised while the request runs, including timeouts, becomes a failed
        // Validation inside IO rather than propagating to the caller.
        case e: Throwable ⇒ ServiceClientException(e).fail.point[IO]
      }
  }

  /**
   * Defines a wrapper for ServiceClient that can be used by a concrete service integration.
   * 
   * The type parameters are the ServiceContext type (T), and the underlying
   * HTTP-level client interface (U).
   */
  trait ServiceWrapper[T <: ServiceContext[U], U] {

    /**
     * getClass resolves at runtime, so the logger is named after the concrete wrapper.
     */
    val logger: Logger = LoggerFactory.getLogger(this.getClass)
    
    /**
     * Executes an API call implemented by Dispatch, as a Kleisli arrow over the ServiceContext,
     * logging any error.
     * 
     * @param call the Dispatch action
     * @param desc a short description of the action for logging
     */
    protected def wrapClient[V](call: U ⇒ IO[Validation[ServiceError, V]], desc: () => String):
      Kleisli[IO, T, Validation[ServiceError, V]] =
      Kleisli[IO, T, Validation[ServiceError, V]] { ctx =>
        for {
          result ← call(ctx.client)
          // This runs as an IO step after the call and only logs failures. The result passes
          // through unchanged, and desc is evaluated only when there is an error.
          logged ← IO(result.fold(
              err ⇒ logger.error("Unexpected %s error for %s: %s".format(ctx.serviceName, desc(), err)), 
              _ ⇒ ()
            ))
        } yield result
      }
    protected def wrapClient[V](call: U ⇒ IO[Validation[ServiceError, V]])(desc: String): Kleisli[IO, T, Validation[ServiceError, V]] = wrapClient(call, () => desc)
  }

  /**
   * For use with ServiceWrapper, this trait provides the client object that ServiceWrapper acts upon.
   */
  trait ServiceContext[T] {

    /**
     * The HTTP-level client interface.
     */
    val client: T
    
    /**
     * The service name, used in log messages.
     */
    def serviceName: String
  }
}
