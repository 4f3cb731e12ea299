// Stands in for ScalaQuery's org.scalaquery.session (no Scala 2.11 build is served): each withSession opens a JDBC
// connection that the thread's implicit session carries while the block runs.
package org.scalaquery.session

import java.sql.{Connection, DriverManager}

class Session(val conn: Connection)

class Database(url: String, driver: String) {
  def withSession[T](f: => T): T = {
    Class.forName(driver)
    val c = DriverManager.getConnection(url)
    val outer = Database.current.get
    Database.current.set(new Session(c))
    try f finally { Database.current.set(outer); c.close() }
  }
}

object Database {
  private val current = new ThreadLocal[Session]
  def forURL(url: String, driver: String) = new Database(url, driver)
  implicit def threadLocalSession: Session = current.get
}
