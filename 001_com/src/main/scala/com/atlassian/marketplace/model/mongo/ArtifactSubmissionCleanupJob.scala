/*
 * Builds a single IO action that takes a cutoff from the current time, queries artifactSubmissions
 * for older records, and runs each record's file deletions and then its removal, one record at a
 * time.
 */
package com.atlassian.marketplace.model.mongo

import com.atlassian.marketplace.expr._
import com.atlassian.marketplace.io
import com.atlassian.marketplace.model.mongo.eval.FileExprEval
import com.atlassian.marketplace.model.mongo.QueryDSL._
import com.mongodb.casbah.Imports._
import scalaz._
import scalaz.effect.IO
import Scalaz._

/**
 * Deletes any artifact submission records that were created more than one day ago, together with
 * their artifact and descriptor files.
 */
object ArtifactSubmissionCleanupJob {
  def run(db: MongoDB)(daos: Daos)(gridfs: FileExprEval): IO[Unit] = {
    val c = db("artifactSubmissions")

    def deleteEntryAndFile(o: DBObject): IO[Unit] =
      // The optional file names become no-op actions when absent, and >> removes the record only
      // after both file deletions have run.
      o.expand[String]("artifact.fileName").map(f => gridfs(FileExpr.deleteFile[FileExpr](f))).sequenceU >>
        o.expand[String]("artifact.descriptorFileName").map(f => gridfs(FileExpr.deleteFile[FileExpr](f))).sequenceU >>
        Collection.remove(o)(c)

    for {
      // The cutoff is one day before now, so 10:00 today gives 10:00 yesterday.
      dateThreshold <- io.currentTime map (_.minusDays(1).toDate)
      oldEntries <- Collection.findSomeQ("date" :< dateThreshold)(c)
      // The actions run in stream order.
      _ <- (oldEntries.snapshot.toStream map deleteEntryAndFile).sequenceU
    } yield ()
  }
}
