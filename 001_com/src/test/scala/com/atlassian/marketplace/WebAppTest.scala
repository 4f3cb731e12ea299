package com.atlassian.marketplace

import de.bwaldvogel.mongo.MongoServer
import java.net.{HttpURLConnection, URL}
import java.nio.file.{Files, Paths}
import net.liftweb.json.JObject
import org.eclipse.jetty.server.ServerConnector
import org.junit.Assert._
import org.junit.Test
import scalaz.effect.IO
import stubs.mongo.MapReduceBackend

/** The server as the program starts it, with the example config pointed at the stand-ins started here. */
class WebAppTest {
  @Test def theSiteItsNotFoundPageAndTheRestRootAnswer(): Unit = {
    val mongo = new MongoServer(new MapReduceBackend).bind().getPort
    val hams = new stubs.hams.Hams(JObject(Nil)).start(0).getAddress.getPort
    val services = stubs.services.Services.start(0).getAddress.getPort
    val example = new String(Files.readAllBytes(Paths.get("../config/marketplace.yml")), "UTF-8")
    val file = Files.createTempFile("config", ".yml")
    Files.write(file, example.replace("port: 8080", "port: 0").replace("port: 27017", "port: " + mongo)
      .replace(":8091", ":" + hams).replace(":8092", ":" + services).replace("greenzone:", "#").getBytes("UTF-8"))
    val config = AppConfig.parse(file.toString).unsafePerformIO
    WebApp.withAppContext(config)(WebApp.createServer(config, None, _) flatMap { server => IO {
      server.start()
      try {
        def get(path: String) = {
          val port = server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort
          val c = new URL("http://127.0.0.1:" + port + path).openConnection.asInstanceOf[HttpURLConnection]
          (c.getResponseCode, scala.io.Source.fromInputStream(Option(c.getErrorStream) getOrElse c.getInputStream, "UTF-8").mkString)
        }
        val (home, missing, rest) = (get("/"), get("/no/such/page"), get("/rest/1.0/"))
        assertEquals(200, home._1)
        assertTrue(home._2, home._2.contains("No add-ons found.") && home._2.contains(http.site.localResourceBase + "/css/main.css"))
        assertEquals(200, get(http.site.localResourceBase + "/css/main.css")._1)
        assertEquals(404, missing._1)
        assertTrue(missing._2, missing._2 contains "The page you were looking for cannot be found.")
        assertEquals(200, rest._1)
        assertTrue(rest._2, rest._2 contains "\"rel\":\"plugins\"")
      } finally server.stop()
    }}).unsafePerformIO
    Files.delete(file)
  }
}
