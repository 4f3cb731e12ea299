/*
 * Plain settings for a database connection: host, port, database name and credentials.
 */
package com.atlassian.marketplace

case class GreenzoneConfig(
  host: String, port: Int,
  db: String, username: String, password: String
)
