package com.atlassian.marketplace.http

/**
 * Adds a "flash message" facility for reading and writing flash message values by key.
 */
trait MFlashMessage[M[_]] {
  
  /**
   * Retrieves the stored value for the specified key.
   */
  def getFlashMessage(key: String): M[Any]
  
  /**
   * Sets the stored value for the specified key.
   */
  def putFlashMessage(key: String, value: Any): M[Unit] 
}

/**
 * Flash values are typed Any, so readers must narrow them themselves.
 */
object MFlashMessage {
  def apply[M[+_]](implicit M: MFlashMessage[M]): MFlashMessage[M] = M
  
  def getFlashMessage[M[+_]](key: String)(implicit M: MFlashMessage[M]): M[Any] =
    M.getFlashMessage(key)
  
  /**
   * Any value may be stored; getFlashMessage returns it again typed as Any.
   */
  def putFlashMessage[M[+_]](key: String, value: Any)(implicit M: MFlashMessage[M]): M[Unit] =
    M.putFlashMessage(key, value)
}
