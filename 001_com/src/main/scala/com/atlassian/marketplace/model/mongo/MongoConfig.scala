package com.atlassian.marketplace.model.mongo

import scalaz.NonEmptyList

import com.mongodb.ServerAddress

/**
 * MongoDB connection parameters and options.
 */
case class MongoConfig(
  username: Option[String] = None,
  password: Option[String] = None,
  hosts: NonEmptyList[(String, Int)] = NonEmptyList("127.0.0.1" -> ServerAddress.defaultPort()),
  db: String = "pac",
  options: MongoOptions = MongoOptions())
