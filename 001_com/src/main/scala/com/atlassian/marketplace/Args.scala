/*
 * Reads command-line options of the form --name=value and runs an IO check on each value: optional
 * options fall back when the check fails, while required ones fail the IO.
 */
package com.atlassian.marketplace

import scalaz._
import Scalaz._
import effect.IO

import com.atlassian.marketplace.io.File

object Args {

  def findArg(a: String)(args: ImmutableArray[String]): Option[String] =
    // The first match wins; for "--config=app.conf", a is "config", so substring(9) yields
    // "app.conf".
    ImmutableArray.wrapArray(args).find(_ startsWith ("--" + a + "=")).map(_.substring(a.length + 3))

  def optArg(arg: String)(default: Option[String])(warn: String => String)(f: String => IO[Boolean])
    : ImmutableArray[String] => IO[Option[String]] =
    args => findArg(arg)(args).map { value =>
      f(value).flatMap {
        case true => some(value).point[IO]
        case false => IO.putStrLn("[warn]" + warn(value)) >| default
      }
    }.sequence map (_.flatMap(identity))

  def reqArg(arg: String)(err: String => String)(f: String => IO[Boolean])
    : ImmutableArray[String] => IO[String] =
    args => findArg(arg)(args).map { value =>
      f(value).flatMap {
        case true => value.point[IO]
        case false => IO.throwIO(new Exception(err(value)))
      }
    } getOrElse IO.throwIO(new Exception(arg + " is required"))

  val resourceDir: ImmutableArray[String] => IO[Option[String]] =
    optArg("resources-dir")(none)(dir => "resources directory '" + dir + "' does not exist, ignoring") { dir =>
      File(dir) |> (f => f.exists <&&> f.isDirectory)
    }

  val configFile: ImmutableArray[String] => IO[String] =
    reqArg("config")(f => "Config file '" + f + "' not found") { f =>
      File(f) |> (f => f.exists <&&> f.isFile)
    }
}
