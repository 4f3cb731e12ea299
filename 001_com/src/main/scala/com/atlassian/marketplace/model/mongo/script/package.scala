/*
 * Runs standalone scripts against the marketplace Mongo store, with every external service context
 * the application uses opened around them. runScript reads the config file path from the arguments
 * and parses the config. It then passes the config to withScriptContext, which nests each
 * service's scope and builds an ApplicationContext for the script function. Mongo is opened by
 * initForScript, which stops when a migration is pending, and a bracket destroys it after the
 * script. Validation failures are printed as an error line, and success prints the given
 * description.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.auth.TestUsersAuthenticationContext
import com.atlassian.marketplace.context.ApplicationContext
import com.atlassian.marketplace.external.akismet.AkismetContext
import com.atlassian.marketplace.external.answers.AtlassianAnswersContext
import com.atlassian.marketplace.external.approvals.ApprovalsJiraContext
import com.atlassian.marketplace.external.greenzone.GreenzoneContext
import com.atlassian.marketplace.external.hamlet.{HamletCacheContext, HamletContext}
import com.atlassian.marketplace.http.EmailSenderContext
import com.atlassian.marketplace.model.spamhaus.SpamHausContext
import com.atlassian.marketplace.search.solr.Solr
import com.atlassian.marketplace.{AppConfig, Args}
import scalaz.effect.IO
import scalaz.syntax.validation._
import scalaz.{ImmutableArray, Scalaz, Validation}
import java.util.Timer

package object script {
  /**
   * The script's own result A is discarded. Only the fold of the Validation is printed, either
   * "Error: ..." or "Completed: " followed by desc.
   */
  private[script] def runScript[A](f: (ApplicationContext, MongoContext) => IO[A], desc: String)(args: Array[String]): IO[Unit] =
    for {
      configFile <- Args.configFile(ImmutableArray.fromArray(args))
      config <- AppConfig.parse(configFile)
      result <- withScriptContext(config)(f)
    } yield result.fold(e => println("Error: %s".format(e)), r => println("Completed: %s".format(desc)))

  /**
   * The nesting order carries dependencies: the Mongo scope needs the Hamlet context, and Solr
   * needs the Mongo context. Authentication is always the test-users context, wrapped in Left.
   */
  private[this] def withScriptContext[A](config: AppConfig)(f: (ApplicationContext, MongoContext) => IO[A]): IO[Validation[String, A]] = {
    HamletContext.withHamletContext(config.hamlet.hams) { hamlet =>
      HamletCacheContext.withHamletCacheContext(config.hamlet.cache) { hamletCache =>
        AtlassianAnswersContext.withAtlassianAnswersContext(config.answers) { answers =>
          ApprovalsJiraContext.withApprovalsJiraContext(config.approvalsJira) { approvalsJira =>
            GreenzoneContext.withGreenzoneContext(config.greenzone) { greenzone =>
              withMongoContextForScript(hamlet, config.mongo) { mongo =>
                Solr.withSolr(config.solr, mongo) { solr =>
                  AkismetContext.withAkismetContext(config.akismet, config.baseUri) { akismet =>
                    f(ApplicationContext(
                      search = solr,
                      auth = Left(TestUsersAuthenticationContext.init),
                      mongo = mongo,
                      hamlet = hamlet,
                      hamletCache = hamletCache,
                      answers = answers,
                      approvalsJira = approvalsJira,
                      emailSender = EmailSenderContext.init(config.email),
                      spamhaus = SpamHausContext.init(config.spamhaus),
                      greenzone = greenzone,
                      akismet = akismet,
                      config = config
                    ), mongo)
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  private[this] def withMongoContextForScript[A] (hamlet: HamletContext, config: MongoConfig)
                                                 (f: MongoContext => IO[A]): IO[Validation[String, A]] = {
    import Scalaz._

    // Release runs MongoContext.destroy only when init produced a success, so a failed init has
    // nothing to tear down. sequenceU turns Validation[String, IO[A]] into IO[Validation[String,
    // A]], so a failed init skips f and returns the failure unchanged.
    initForScript(hamlet, config).bracket(validated => validated.map(MongoContext.destroy).fold(_ => ().point[IO], io => io))(
      validation => validation.map(mc => {
        f(mc)
      }).sequenceU)
  }

  /**
    * Checks whether a migration is needed before the DAOs and evaluators are initialised.
    */
  private[this] def initForScript(hc: HamletContext, config: MongoConfig): IO[Validation[String, MongoContext]] = {
    import Scalaz._

    // baseInit yields a pair of database and GridFS. The migration check uses the database alone,
    // before any DAO or evaluator exists.
    MongoContext.baseInit(config).flatMap {
      baseTuple => {
        MongoContext.determineIfMigrationIsNeeded(baseTuple._1).flatMap(migrationNeeded => {
          if (migrationNeeded) {
            "Mongo couldn't be initialized: Migration Needed".fail.point[IO]
          } else {
            // The Timer is created as a daemon, so its thread does not keep the JVM alive after
            // the script ends.
            MongoContext.initDaosAndEvals(baseTuple._1, none).map(daosEvals => {
              MongoContext(
                db = baseTuple._1,
                gridfs = baseTuple._2,
                daos = daosEvals._1,
                eval = daosEvals._2,
                timer = new Timer("Mongo Task Timer", true)).success
            })
          }
        })
      }
    }
  }
}
