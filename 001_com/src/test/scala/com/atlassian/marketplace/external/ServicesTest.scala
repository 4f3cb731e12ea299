/*
 * Runs the Answers, Approvals-Jira, Akismet and captcha clients against one stubs.services server,
 * started on a free port when the ServicesTest object is first used and shared by every test. hold
 * posts a JSON body to a stub path so the stub has data to answer with. Each test then opens the
 * client's context with a ServiceConfig pointing at that server, runs one call, and checks the
 * decoded result.
 */
package com.atlassian.marketplace.external

import com.atlassian.marketplace._
import com.atlassian.marketplace.auth.Account
import com.atlassian.marketplace.external.akismet._
import com.atlassian.marketplace.external.answers._
import com.atlassian.marketplace.external.approvals._
import com.atlassian.marketplace.http.site.Captcha
import com.atlassian.marketplace.model._
import dispatch.classic._
import org.junit.Assert._
import org.junit.Test
import scalaz.Scalaz._

/** Each client through its context, as the program opens it, against the stand-ins of stubs.services. */
object ServicesTest {
  val server = stubs.services.Services.start(0)
  def uri(path: String) = AbsoluteURI("http://127.0.0.1:" + server.getAddress.getPort + path).toOption.get
  def service(path: String) = ServiceConfig(uri(path), None, 5000, 5000)
  /**
   * The POST is executed for its effect only; the dispatch operator at the end discards the
   * response.
   */
  def hold(path: String, json: String) = Http(url(uri(path).shows) << (json, "application/json") >|)
}

class ServicesTest {
  import ServicesTest._

  @Test def questionsAreFoundByTag(): Unit = {
    hold("/answers/questions", """{"url":"u1","title":"Install?","author":"ann","tags":["addon-a"]}""")
    // Two questions are held with different tags, so a search that returns only "Install?" shows
    // the tag filter works.
    hold("/answers/questions", """{"url":"u2","title":"Other","author":"bob","tags":["addon-b"]}""")
    val found = AtlassianAnswersContext.withAtlassianAnswersContext(AnswersConfig(service("/answers"), uri("/answers")))(
      AtlassianAnswers[AtlassianAnswersContext].findQuestions(
        QuestionSearchParams(tags = List(AtlassianAnswers.createTag("a")), limit = Some(5))).run)
    assertEquals(List("Install?"), found.unsafePerformIO().toOption.get.results.map(_.title))
  }

  @Test def anIssueIsCreatedWithTheReporterFoundByEmail(): Unit = {
    hold("/jira/api/2/user", """{"name":"ann","emailAddress":"ann@example.com"}""")
    val ann = Account(User(User.Id(1), "ann", "ann@example.com", "Ann", "Lee", "Ann Lee"), Set())
    val plugin = Plugin(_id = 1L, name = "Foo", pluginKey = "foo", vendorId = Vendor.Id(1), approval = PluginApproved)
    val config = ApprovalsJiraConfig(service("/jira"), "AMKT", "Approval", "Internal", uri("/jira"))
    // Declared with def, so each reference opens the context and creates a new issue; the two
    // calls must get consecutive keys under the configured project, AMKT-1 then AMKT-2.
    def create = ApprovalsJiraContext.withApprovalsJiraContext(config)(
      ApprovalsJira[ApprovalsJiraContext].createApprovalIssue(ann, (plugin, null), Nil).run
    ).unsafePerformIO().toOption.flatten.get
    val (first, second) = (create, create)
    assertEquals((Some("ann"), "AMKT-1", "AMKT-2"), (first.reporter, first.key, second.key))
  }

  @Test def theAkismetRuleFlagsOneReviewAndNotTheOther(): Unit = {
    // Only the author's name differs between the two checks; the IP, agent and comment text
    // "Great" are the same for both.
    def check(author: String) = AkismetContext.withAkismetContext(AkismetConfig(service("/akismet")), None)(
      Akismet[AkismetContext].checkComment("127.0.0.1", "agent", "", None, Commenter(author, "a@example.com"), "Great").run)
    // The first author must be flagged as spam and the second not, each as a successful
    // Validation.
    assertEquals(List(true.success[ServiceError], false.success[ServiceError]),
      List("viagra-test-123", "Ann").map(check(_).unsafePerformIO()))
  }

  @Test def theCaptchaTakesOnlyTheRightAnswer(): Unit = {
    // Captcha.validate reads the verify URL from this system property, so it must be set before
    // the call.
    System.setProperty("captcha.verifyUrl", uri("/captcha/verify").shows)
    // With "abc" as the right answer, only that exact text passes; the near miss "abd" and the
    // empty answer both fail.
    assertEquals(List(true, false, false), List("abc", "abd", "").map(Captcha.validate("127.0.0.1", "abc", _)))
  }
}
