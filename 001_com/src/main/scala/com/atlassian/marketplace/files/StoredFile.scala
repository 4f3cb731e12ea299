/*
 * Content stream and metadata of one stored file, the value that FileStore.serve passes to its
 * callback.
 */
package com.atlassian.marketplace.files

import java.io.InputStream

import org.joda.time.DateTime

case class StoredFile(inputStream: InputStream,
                      contentType: String,
                      fileName: String,
                      length: Long,
                      md5: String,
                      lastModified: DateTime)
