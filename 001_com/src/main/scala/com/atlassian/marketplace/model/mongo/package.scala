/*
 * Wraps MongoDB access through Casbah, Salat and GridFS as scalaz IO actions, so database effects
 * only run when the composed IO is run. createDb opens and checks a connection from MongoConfig,
 * and the Dao, Collection and GFS helpers take the DAO, collection or GridFS handle in their last
 * parameter list, so they can be partially applied and given the target later. The cursor helpers
 * turn driver cursors into paged Cursor values. Single-document updates pass through
 * handleWriteResult, which treats "nothing matched" as an optimistic-locking conflict. New numeric
 * ids come from an atomic counter kept in a sibling ".ids" collection.
 */
package com.atlassian.marketplace.model

import java.io.InputStream

import com.atlassian.marketplace.{returning, Cursor, OptionIO}
import com.atlassian.marketplace.expr.QueryBounds
import com.mongodb.casbah.Imports._
import com.mongodb.casbah.gridfs.{GridFSDBFile, GridFS}
import com.mongodb.ServerAddress
import com.novus.salat.CaseClass
import com.novus.salat.dao.{SalatMongoCursor, SalatDAO}
import com.novus.salat.global._
import scala.collection.JavaConverters._
import scalaz.effect.IO
import scalaz.Scalaz._
import scalaz.{@@, Kleisli, NonEmptyList, OptionT}

package object mongo {
  /**
   * Closes the driver client that the handle came from, not just this database handle, so other
   * handles taken from the same client stop working too.
   */
  private[mongo] def closeDb(db: MongoDB): IO[Unit] = IO { db.underlying.getMongo.close() }

  /**
   * Must run before Salat reads or writes URI fields. Calling it again does nothing, because
   * registration happens inside a lazy val that is evaluated once.
   */
  private[mongo] def initCasbah: IO[Unit] = IO { RegisterURIConversionHelpers() }

  // Salat stores java.net.URI fields (plugin and vendor links) as their string form.
  private[mongo] object RegisterURIConversionHelpers {
    /**
     * The lazy val registers the transformer on the global Salat context at most once, however
     * often apply is called.
     */
    private lazy val registered = ctx.registerCustomTransformer(new com.novus.salat.transformers.CustomTransformer[java.net.URI, String] {
      def serialize(u: java.net.URI) = u.toString
      def deserialize(s: String) = new java.net.URI(s)
    })
    def apply(): Unit = registered
  }

  private[mongo] def createDb(config: MongoConfig): IO[MongoDB] = {
    def serverAddresses(hosts: NonEmptyList[(String, Int)]): IO[NonEmptyList[ServerAddress]] =
      // Building a ServerAddress can throw, for example on an unresolvable host, so each one is
      // wrapped in IO and sequenced; the first failure aborts createDb.
      hosts.map(h => IO(new ServerAddress(h._1, h._2))).sequence
    // Several names differ between the two option types: maxPoolSize becomes connectionsPerHost,
    // waitQueueTimeout becomes maxWaitTime and waitQueueMultiple becomes
    // threadsAllowedToBlockForConnectionMultiplier.
    def mongoOptions(options: MongoOptions): IO[com.mongodb.MongoOptions] = IO {
      returning(new com.mongodb.MongoOptions) { o =>
        o.autoConnectRetry = options.autoConnectRetry
        o.connectionsPerHost = options.maxPoolSize
        o.connectTimeout = options.connectTimeout
        o.fsync = options.fsync
        o.maxWaitTime = options.waitQueueTimeout
        o.safe = options.safe
        o.slaveOk = options.slaveOk
        o.socketKeepAlive = options.socketKeepAlive
        o.socketTimeout = options.socketTimeout
        o.threadsAllowedToBlockForConnectionMultiplier = options.waitQueueMultiple
        o.w = options.w.toInt
        o.wtimeout = options.wtimeout
      }
    }
    for {
      addresses <- serverAddresses(config.hosts)
      options <- mongoOptions(config.options)
      db <- IO(MongoConnection(addresses.toList, options)(config.db))
      // Listing collections forces a round trip to the server, so an unreachable server fails here
      // and the connection is closed instead of being left open.
      _ <- getCollectionNames(db).onException(closeDb(db))
      // Turns Option[IO[Boolean]] into IO[Option[Boolean]]. With no username there is no
      // authentication, and with a username but no password an empty password is sent.
      authOpt <- config.username map { u =>
        def auth(p: String) = IO {
          db.authenticate(u, p)
        }.onException(closeDb(db))
        auth(config.password.getOrElse(""))
      } sequence;
      // None (no username) or Some(true) lets the db through. Some(false) closes the connection
      // and then fails with the database and user name.
      _ <- authOpt.cata(
        none = ().point[IO],
        some = success => if (success) ().point[IO] else
          closeDb(db) >> IO.throwIO(new Exception(
            "Failed to authenticate to database '%s' as '%s'".format(config.db, config.username)))
      )
    } yield db
  }

  private[mongo] def getCollectionNames(db: MongoDB): IO[List[String]] = IO {
    db.getCollectionNames().toList
  }

  private[mongo] def clearCollection(n: String)(db: MongoDB): IO[Unit] = IO {
    // Matching the empty query removes every document, but unlike dropCollection it keeps the
    // collection and its indexes.
    db.getCollection(n).remove(MongoDBObject())
  }

  private[mongo] def dropCollection(n: String)(db: MongoDB): IO[Unit] = IO {
    db.getCollection(n).drop()
  }

  private[mongo] def dropDb(db: MongoDB): IO[Unit] = IO {
    db.dropDatabase()
  }

  private[mongo] def createDao[T <: CaseClass: Manifest, I: Manifest](collectionName: String)(db: MongoDB): IO[SalatDAO[T, I]] = IO {
    // The empty braces create an anonymous subclass because SalatDAO is abstract.
    new SalatDAO[T, I](db(collectionName)) {}
  }

  private[mongo] def index(c: MongoCollection, is: (String, Int)*): IO[Unit] = IO {
    // One single-field index per pair. For example, index(c, "a" -> 1, "b" -> -1) makes two
    // indexes, while compoundIndex with the same pairs makes one index on (a, b) in that order.
    is foreach { i => c.underlying.ensureIndex(MongoDBObject(i)) }
  }

  private[mongo] def compoundIndex(c: MongoCollection, is: (String, Int)*): IO[Unit] = IO {
    c.underlying.ensureIndex(MongoDBObject(is: _*))
  }

  private[mongo] def uniqueIndex(c: MongoCollection, is: (String, Int)): IO[Unit] = IO {
    // The third argument makes the index unique, so inserting a second document with the same key
    // value is rejected by the server.
    c.underlying.ensureIndex(MongoDBObject(is), "", true)
  }

  private[mongo] def setNextObjVersion[A: Versioned](a: A): DBObject =
    // Produces only the $set update that moves _version to the successor of a's current version;
    // the caller supplies the query that selects the document.
    $set("_version" -> ObjVersion.next(Versioned[A].version(a)))

  // Convert the DBObjects of a Java list to MongoDBObjects, so we get the full Casbah wrapper functionality
  private[mongo] def asMongoDBObjectList[A](maybeList: Object): List[MongoDBObject] = {
    def asMongoDBObject(o: Any): MongoDBObject = wrapDBObj(o.asInstanceOf[DBObject])
    // Anything that is not a Java list, including null, gives Nil, and list elements that are not
    // DBObjects are dropped. For example, [obj1, "x", obj2] gives two wrapped objects.
    maybeList match {
      case l: java.util.List[_] =>
        l.asScala.toList.filter(_.isInstanceOf[DBObject]).map(asMongoDBObject(_))
      case _ => Nil
    }
  }

  /**
   * Without bounds the whole cursor is streamed. A limit of zero or less gives an empty stream
   * without applying skip or limit. The count is the cursor's count, which ignores skip and limit,
   * so offset 20 and limit 10 over 45 matches yields up to 10 elements with count 45. Documents
   * for which f returns None are dropped from the stream but still counted.
   */
  private[mongo] def cursor[A](f: MongoDBObject => Option[A], b: Option[QueryBounds])(as: MongoCursor): Cursor[A] =
    new Cursor[A](
      b.cata(none = as.toStream, some = b => if (b.limit <= 0) Nil.toStream else as.skip(b.offset).limit(b.limit).toStream).
        flatMap(o => f(wrapDBObj(o)).toStream),
      as.count
    )

  /**
   * Same paging and count rules as cursor, applied to Salat's typed cursor, with f used as a
   * filter and map.
   */
  private[mongo] def filterSalatCursor[A <: AnyRef, B](f: A => Option[B], b: Option[QueryBounds])(as: SalatMongoCursor[A]): Cursor[B] =
    new Cursor[B](
      b.cata(none = as.toStream, some = b => if (b.limit <= 0) Nil.toStream else as.skip(b.offset).limit(b.limit).toStream).flatMap(o => f(o).toStream),
      as.count
    )

  private[mongo] def salatCursor[A <: AnyRef](b: Option[QueryBounds])(as: SalatMongoCursor[A]): Cursor[A] =
    filterSalatCursor[A, A](o => o.some, b)(as)

  /**
   * getN below 1 means the update matched no document, for example because its _version changed
   * after it was read. It prints the application object and, if present, the stored document with
   * the same _id, then throws.
   */
  private[mongo] def handleWriteResult(c: MongoCollection, o: MongoDBObject)(wr: WriteResult) {
    if (wr.getN < 1) {
      println("Failed updating collection '%s':".format(c.name))
      Option(wr.getError).foreach(e => println("  Error: " + e))
      println("  Application representation: " + o.asDBObject)
      o.get("_id").flatMap(id => c.findOneByID(id)).foreach(d =>
        println("  Database representation   : " + wrapDBObj(d).asDBObject))
      throw new OptimisticLockingError(c.name, o)
    }
  }

  class OptimisticLockingError(collection: String, o: MongoDBObject) extends RuntimeException

  private[mongo] object Dao {
    type Id[A] = Long @@ A

    def idCollection(dao: SalatDAO[_, _])(db: MongoDB): IO[MongoCollection] =
      // The counter collection is named after the DAO's collection plus ".ids", so "plugins" keeps
      // its counter in "plugins.ids".
      IO { db(dao.collection.name + ".ids") }

    // Atomically increments (creating it if needed) the id counter kept in the ".ids" collection
    def freshId[I](dao: SalatDAO[_, _])(db: MongoDB): IO[I] = for {
      col <- idCollection(dao)(db)
      obj <- IO {
        // The upsert with $inc is atomic on the server. The first call creates {name: "nextId",
        // id: 1} and returns 1 because returnNew is set, and later calls return 2, 3 and so on, so
        // concurrent callers get distinct ids.
        col.findAndModify(
          query = MongoDBObject("name" -> "nextId"),
          fields = MongoDBObject("id" -> 1),
          sort = MongoDBObject(),
          remove = false,
          update = $inc("id" -> 1L),
          returnNew = true,
          upsert = true
        )
      }
      id <- obj.cata(
        o => o.get("id").asInstanceOf[Long].point[IO],
        IO.throwIO(new RuntimeException("Failed to create a fresh id"))
      )
    } yield id.asInstanceOf[I]

    def findAll[T <: CaseClass, ID](dao: SalatDAO[T, ID]): IO[Stream[T]] =
      IO { dao.find(MongoDBObject.empty).toStream }

    def count[T <: CaseClass, ID](dao: SalatDAO[T, ID]): IO[Long] =
      IO { dao.count() }

    def countQ[T <: CaseClass, ID](q: QueryDSL.Query)(dao: SalatDAO[T, ID]): IO[Long] =
      IO { dao.count(QueryDSL.query(q)) }

    def insert[T <: CaseClass, ID](t: T)(dao: SalatDAO[T, ID]): IO[Unit] =
      IO { dao.insert(t) }

    /**
     * The counter is incremented before the save, so a failed save leaves an unused id.
     */
    def create[T <: CaseClass, I](f: I => T)(dao: SalatDAO[T, _], db: MongoDB): IO[T] = for {
      id <- freshId[I](dao)(db)
      t <- f(id).point[IO]
      _ <- IO { dao.save(t) }
    } yield t

    /**
     * Unlike create, the builder may run further Mongo actions through the context before the
     * result is saved.
     */
    def createK[T <: CaseClass, I](f: I => Kleisli[IO, MongoContext, T])(dao: SalatDAO[T, _])(mongo: MongoContext): IO[T] = for {
      id <- freshId[I](dao)(mongo.db)
      t <- f(id)(mongo)
      _ <- IO { dao.save(t) }
    } yield t

    def save[T <: CaseClass](t: T)(dao: SalatDAO[T, _]): IO[T] =
      IO { dao.save(t) } map { _ => t }

    /**
     * The query matches oldT's id and version, and the stored document carries newT with its
     * version moved to ObjVersion.next. If another writer changed the version first, nothing
     * matches and OptimisticLockingError is thrown. Callers must keep the returned value, because
     * it holds the new version needed for the next update.
     */
    def update[T <: CaseClass: Versioned, ID](oldT: T, newT: T)(dao: SalatDAO[T, ID]): IO[T] = IO {
      val o = MongoDBObject("_id" -> Versioned[T].id(oldT),
        "_version" -> Versioned[T].version(oldT))
      val n = Versioned[T].version(newT, ObjVersion.next(Versioned[T].version(newT)))
      dao.collection.update(o, dao._grater.asDBObject(n)) |> handleWriteResult(dao.collection, dao._grater.asDBObject(oldT))
      n
    }

    def find[T <: CaseClass, ID](id: ID)(dao: SalatDAO[T, ID]): IO[Option[T]] =
      IO { dao.findOneByID(id) }

    def findOne[T <: CaseClass](q: DBObject)(dao: SalatDAO[T, _]): IO[Option[T]] =
      IO { dao.findOne(q) }

    def findOneQ[T <: CaseClass, ID](q: QueryDSL.Query)(dao: SalatDAO[T, ID]): IO[Option[T]] =
      IO { dao.findOne(QueryDSL.query(q)) }

    def findSome[T <: CaseClass, ID](q: DBObject)(dao: SalatDAO[T, ID]): IO[SalatMongoCursor[T]] =
      IO { dao.find(q) }

    def findSomeQ[T <: CaseClass, ID](q: QueryDSL.Query)(dao: SalatDAO[T, ID]): IO[SalatMongoCursor[T]] =
      IO { dao.find(QueryDSL.query(q)) }

    def remove[T <: CaseClass, ID](t: T)(dao: SalatDAO[T, ID]): IO[Unit] =
      IO { dao.remove(t) }
  }

  private[mongo] object Collection {
    def apply(name: String)(db: MongoDB): IO[MongoCollection] =
      IO { db(name) }

    def insert(o: MongoDBObject)(c: MongoCollection): IO[Unit] =
      IO { c.insert(o) }

    def save(o: MongoDBObject)(c: MongoCollection): IO[Unit] =
      IO { c.save(o) }

    def update(q: MongoDBObject, o: MongoDBObject)(c: MongoCollection): IO[Unit] = IO {
      // update without multi changes at most one document. Zero matches throws through
      // handleWriteResult, with q printed as the application representation.
      handleWriteResult(c, q)(c.update(q, o))
    }

    def updateQ(q: QueryDSL.Query, o: MongoDBObject)(c: MongoCollection): IO[Unit] = IO {
      handleWriteResult(c, QueryDSL.query(q))(c.update(QueryDSL.query(q), o))
    }

    def updateQ(q: QueryDSL.Query, o: DBObject)(c: MongoCollection): IO[Unit] = IO {
      handleWriteResult(c, QueryDSL.query(q))(c.update(QueryDSL.query(q), o))
    }

    def updateMultiQ(q: QueryDSL.Query, o: MongoDBObject)(c: MongoCollection): IO[Unit] = IO {
      // No write-result check here, so matching nothing is not an error.
      c.updateMulti(QueryDSL.query(q), o)
    }

    def updateSome(c: MongoCollection, f: MongoDBObject => Option[MongoDBObject]): IO[Unit] = IO {
      // snapshot keeps a document that moves after being saved from being returned again during
      // the same scan. Documents for which f returns None are left untouched.
      val cursor = c.find().snapshot()
      for (obj <- cursor) {
        val changed = f(wrapDBObj(obj))
        changed.foreach(changed => c.save(changed))
      }
    }

    def upsertQ(q: QueryDSL.Query, o: MongoDBObject)(c: MongoCollection): IO[Unit] = IO {
      // The arguments are upsert = true and multi = false, so a new document is inserted when
      // nothing matches. The write result is not checked.
      c.update(QueryDSL.query(q), o, true, false)
    }

    def distinct(key: String)(c: MongoCollection): IO[Seq[Any]] =
      IO { c.distinct(key) }

    def distinctSome(key: String, o: MongoDBObject)(c: MongoCollection): IO[Seq[Any]] =
      IO { c.distinct(key, o) }

    def findOne(q: MongoDBObject,
                fields: MongoDBObject = MongoDBObject.empty)(c: MongoCollection): OptionIO[DBObject] =
      // Wrapping in OptionT makes a missing document a None that can be chained, not an error.
      new OptionT[IO, DBObject](IO { c.findOne(q, fields) })

    def findOneQ(q: QueryDSL.Query, fields: MongoDBObject = MongoDBObject.empty)(c: MongoCollection): OptionIO[DBObject] =
      findOne(QueryDSL.query(q), fields)(c)

    def findSomeQ(q: QueryDSL.Query, fields: MongoDBObject = MongoDBObject.empty)(c: MongoCollection): IO[MongoCursor] =
      IO { c.find(QueryDSL.query(q), fields) }

    def findAll(c: MongoCollection,
                fields: MongoDBObject = MongoDBObject.empty): IO[c.CursorType] =
      IO { c.find(MongoDBObject.empty, fields) }

    def findAndModifyQ(q: QueryDSL.Query, o: MongoDBObject,
                       sort: MongoDBObject = MongoDBObject.empty,
                       fields: MongoDBObject = MongoDBObject.empty,
                       returnNew: Boolean = true,
                       upsert: Boolean = false,
                       remove: Boolean = false)(c: MongoCollection): OptionIO[DBObject] =
      // The driver takes the arguments in this order: query, fields, sort, remove, update,
      // returnNew, upsert, which differs from this method's parameter order.
      new OptionT[IO, DBObject](IO { c.findAndModify(QueryDSL.query(q), fields, sort, remove, o, returnNew, upsert) })

    def count(c: MongoCollection,
              q: MongoDBObject = MongoDBObject.empty): IO[Long] =
      IO { c.count(q) }

    def remove(q: MongoDBObject)(c: MongoCollection): IO[Unit] =
      IO { c.remove(q) }

    def removeQ(q: QueryDSL.Query)(c: MongoCollection): IO[Unit] =
      IO { c.remove(QueryDSL.query(q)) }

    def rename(newName: String)(c: MongoCollection): IO[MongoCollection] =
      // dropTarget replaces any existing collection that already has newName.
      IO { c.rename(newName, dropTarget = true) }
  }

  private[mongo] object GFS {
    def apply(db: MongoDB): IO[GridFS] = IO { GridFS(db) }

    def findOne(fileName: String)(gfs: GridFS): IO[Option[GridFSDBFile]] =
      IO { gfs.findOne(fileName) }

    def close(gf: GridFSDBFile): IO[Unit] =
      // Closes the input stream of a file obtained from findOne.
      IO { gf.inputStream.close() }

    def save(fileName: String, contentType: String, is: InputStream)(gfs: GridFS): IO[Unit] = IO {
      // Stores the stream as a new GridFS file; the callback sets its name and content type before
      // it is written.
      gfs(is) { fh =>
        fh.filename = fileName
        fh.contentType = contentType
      }
      () // discard the GridFSFile result
    }

    /**
     * Removes every stored file with that name.
     */
    def remove(fileName: String)(gfs: GridFS): IO[Unit] = IO { gfs.remove(fileName) }
  }
}
