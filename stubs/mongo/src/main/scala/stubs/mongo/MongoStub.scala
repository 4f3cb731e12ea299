// Stands in for a MongoDB server: mongo-java-server's memory backend on 127.0.0.1, plus the `mapreduce`
// and GridFS `filemd5` commands it lacks; the JavaScript map/reduce/finalize functions run in Rhino with the mongo shell's
// NumberLong, Date and db.<collection>.find().
package stubs.mongo

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.{CollectionOptions, CursorRegistry, ValueComparator}
import de.bwaldvogel.mongo.backend.memory.{MemoryBackend, MemoryDatabase}
import de.bwaldvogel.mongo.bson.{BsonJavaScript, Document}
import de.bwaldvogel.mongo.exception.MongoServerException
import de.bwaldvogel.mongo.oplog.Oplog
import de.bwaldvogel.mongo.util.FutureUtils
import io.netty.channel.Channel
import java.util.concurrent.{CompletableFuture, CompletionStage}
import org.mozilla.javascript._
import scala.collection.JavaConverters._

/** Usage: MongoStub PORT [DATABASE SEED.js], SEED.js being a JavaScript object {collection: [documents]}. */
object MongoStub {
  def main(args: Array[String]): Unit = {
    val backend = new MapReduceBackend
    if (args.length > 2) Js { js =>
      val db = backend.resolveDatabase(args(1))
      val seed = js.toBson(js.eval("(" + new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args(2))), "UTF-8") + ")"))
      for ((name, docs: java.util.List[Document] @unchecked) <- seed.asInstanceOf[Document].asScala)
        db.createCollectionOrThrowIfExists(name, CollectionOptions.withDefaults()).insertDocuments(docs)
    }
    new MongoServer(backend).bind("127.0.0.1", args(0).toInt)
  }
}

class MapReduceBackend extends MemoryBackend {
  override def openOrCreateDatabase(name: String): MemoryDatabase = new MapReduceDatabase(name, getCursorRegistry)
}

class MapReduceDatabase(name: String, cursors: CursorRegistry) extends MemoryDatabase(name, cursors) {
  override def handleCommandAsync(ch: Channel, command: String, cmd: Document, oplog: Oplog): CompletionStage[Document] =
    if (command.equalsIgnoreCase("filemd5")) CompletableFuture.completedFuture(fileMd5(cmd))
    else if (!command.equalsIgnoreCase("mapreduce")) super.handleCommandAsync(ch, command, cmd, oplog)
    else try CompletableFuture.completedFuture(Js(mapReduce(cmd, oplog)(_)))
    catch { case e: RuntimeException => FutureUtils.failedFuture(new MongoServerException("mapreduce: " + e.getMessage, e)) }

  private def find(coll: String, query: Document): Seq[Document] =
    Option(resolveCollection(coll, false)).toSeq.flatMap(_.handleQuery(query).asScala)

  // GridFS's check of a stored file: the MD5 of its chunks in order.
  private def fileMd5(cmd: Document): Document = {
    val md = java.security.MessageDigest.getInstance("MD5")
    find(Option(cmd.get("root")).getOrElse("fs") + ".chunks", new Document("files_id", cmd.get("filemd5")))
      .sortBy(_.get("n").asInstanceOf[Number].intValue).foreach(c => md.update(c.get("data") match {
        case b: de.bwaldvogel.mongo.bson.BinData => b.getData; case b: Array[Byte] => b }))
    new Document("md5", md.digest.map("%02x".format(_)).mkString).append("ok", Double.box(1))
  }

  private def mapReduce(cmd: Document, oplog: Oplog)(js: Js): Document = {
    val start = System.currentTimeMillis
    val Seq(map, reduceFn, finalizeFn) = Seq("map", "reduce", "finalize").map(f => Option(cmd.get(f)).map(c =>
      js.function(c match { case c: BsonJavaScript => c.getCode; case s => s.toString })))
    Option(cmd.get("scope").asInstanceOf[Document]).foreach(_.asScala.foreach { case (k, v) => js.set(js.scope, k, js.toJs(v)) })
    js.set(js.scope, "db", new NativeObject {
      override def get(coll: String, start: Scriptable): AnyRef = { val c = js.cx.newObject(js.scope)
        js.set(c, "find", js.fn(a => js.array(find(coll, a.headOption.map(js.toBson(_).asInstanceOf[Document]).getOrElse(new Document)))))
        c }
    })
    val emits = collection.mutable.LinkedHashMap[AnyRef, collection.mutable.Buffer[AnyRef]]()
    js.set(js.scope, "emit", js.fn { a => emits.getOrElseUpdate(js.toBson(a(0)), collection.mutable.Buffer()) += js.toBson(a(1)); null })
    // Only the query option narrows the input documents. sort and limit, which MongoDB's mapReduce
    // command also applies to its input, are ignored by this stub.
    val docs = find(cmd.get("mapreduce").toString, Option(cmd.get("query").asInstanceOf[Document]).getOrElse(new Document))
    docs.foreach(d => map.get.call(js.cx, js.scope, js.toJs(d).asInstanceOf[Scriptable], Array()))
    def reduce(key: AnyRef, values: Seq[AnyRef]) = {
      val v = if (values.size == 1) values.head else js.toBson(reduceFn.get.call(js.cx, js.scope, js.scope, Array(js.toJs(key), js.array(values))))
      finalizeFn.fold(v)(f => js.toBson(f.call(js.cx, js.scope, js.scope, Array(js.toJs(key), js.toJs(v)))))
    }
    val (mode, out) = cmd.get("out") match { case d: Document => d.asScala.head; case s => ("replace", s) }
    val outName = out.toString
    val existing = if (mode == "reduce") find(outName, new Document).map(d => d.get("_id") -> d.get("value")).toMap
                   else if (mode == "replace") Map.empty[AnyRef, AnyRef] else throw new MongoServerException("mapreduce: out " + mode)
    val results = emits.toSeq.sortWith((a, b) => ValueComparator.asc.compare(a._1, b._1) < 0).map { case (k, vs) =>
      val v = reduce(k, vs)
      new Document("_id", k).append("value", existing.get(k).fold(v)(old => reduce(k, Seq(v, old))))
    }
    if (mode == "replace") Option(resolveCollection(outName, false)).foreach(_ => dropCollection(outName, oplog))
    else results.foreach(d => resolveOrCreateCollection(outName).deleteDocuments(new Document("_id", d.get("_id")), 1))
    if (results.nonEmpty) resolveOrCreateCollection(outName).insertDocuments(results.asJava)
    new Document("result", outName).append("timeMillis", Int.box((System.currentTimeMillis - start).toInt))
      .append("counts", new Document("input", Int.box(docs.size)).append("emit", Int.box(emits.values.map(_.size).sum))
        .append("reduce", Int.box(emits.values.count(_.size > 1))).append("output", Int.box(results.size))).append("ok", Double.box(1))
  }
}

/** A Rhino context on this thread with the shell's NumberLong, and conversions between BSON and JavaScript values. */
class Js(val cx: Context, val scope: ScriptableObject) {
  def eval(src: String): AnyRef = cx.evaluateString(scope, src, "js", 1, null)
  eval("""function NumberLong(n) { if (!(this instanceof NumberLong)) return new NumberLong(n); this.floatApprox = +n; }
    NumberLong.prototype.valueOf = NumberLong.prototype.toNumber = function () { return this.floatApprox; };
    NumberLong.prototype.toString = function () { return 'NumberLong(' + this.floatApprox + ')'; };""")
  private val longProto = get(scope.get("NumberLong", scope), "prototype")

  def function(src: String): Function = cx.compileFunction(scope, src, "fn", 1, null)
  def fn(f: Array[AnyRef] => AnyRef): BaseFunction = new BaseFunction {
    override def call(c: Context, s: Scriptable, t: Scriptable, args: Array[AnyRef]): AnyRef = f(args)
  }
  def get(o: AnyRef, id: AnyRef): AnyRef = ScriptRuntime.getObjectElem(o, id, cx, scope)
  def set(o: AnyRef, id: AnyRef, v: AnyRef): Unit = ScriptRuntime.setObjectElem(o, id, v, cx, scope)
  def array(vs: Seq[AnyRef]): Scriptable = cx.newArray(scope, vs.map(toJs).toArray[AnyRef])

  def toJs(v: AnyRef): AnyRef = v match {
    case d: Document => val o = cx.newObject(scope); d.asScala.foreach { case (k, x) => set(o, k, toJs(x)) }; o
    case l: java.util.List[AnyRef @unchecked] => array(l.asScala)
    case d: java.time.Instant => cx.newObject(scope, "Date", Array(Double.box(d.toEpochMilli.toDouble)))
    // A long reaches JavaScript as a double in floatApprox only, so values beyond 2^53 lose
    // precision. The mongo shell's NumberLong also keeps the exact value in top and bottom.
    case l: java.lang.Long => cx.newObject(scope, "NumberLong", Array(Double.box(l.doubleValue)))
    case n: Number => Double.box(n.doubleValue)
    case _: String | _: java.lang.Boolean | null => v
    case x => Context.javaToJS(x, scope)
  }

  def toBson(v: AnyRef): AnyRef = v match {
    case null | _: Undefined => null
    case s: CharSequence => s.toString
    case _: java.lang.Boolean => v
    case n: Number => Double.box(n.doubleValue)
    case w: Wrapper => w.unwrap
    case a: NativeArray => new java.util.ArrayList((0L until a.getLength).map(i => toBson(get(a, Long.box(i)))).asJava)
    case o: Scriptable if o.getClassName == "Date" => java.time.Instant.ofEpochMilli(Context.toNumber(o).toLong)
    case o: Scriptable if o.getPrototype == longProto => Long.box(Context.toNumber(o).toLong)
    case o: Scriptable => val d = new Document; o.getIds.foreach(id => d.put(id.toString, toBson(get(o, id)))); d
  }
}

object Js {
  def apply[A](f: Js => A): A = {
    val cx = Context.enter()
    try { cx.setLanguageVersion(Context.VERSION_ES6); f(new Js(cx, cx.initStandardObjects())) } finally Context.exit()
  }
}
