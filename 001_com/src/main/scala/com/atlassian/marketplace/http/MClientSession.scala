package com.atlassian.marketplace.http

trait MClientSession[M[_]] {
  
  /**
   * Retrieves the stored value for the specified key.
   */
  def sessionGet[A](key: String): M[A]
}

object MClientSession {
  def apply[M[+_]](implicit M: MClientSession[M]): MClientSession[M] = M
  
  /**
   * The caller picks A; this forwarder checks nothing about the stored value's type.
   */
  def sessionGet[M[+_], A](key: String)(implicit M: MClientSession[M]): M[A] =
    M.sessionGet(key)
}
