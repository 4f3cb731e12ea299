package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.TestSite
import org.junit.Assert._
import org.junit.Test

/** Accounts through the running server: with the sign-in stand-in (crowd) configured, and with the test users. */
class AccountsTest {
  def page(c: TestSite#Client, path: String, text: String) = { val b = c.get(path).body; assertTrue(b, b contains text); b }
  def redirects(r: TestSite.Response, to: String) = assertTrue(r.toString, r.code == 302 && r.header("Location").exists(_ endsWith to))

  @Test def signUpLogInRememberChangeForgetAndLogOut(): Unit = TestSite(site => {
    val (u, a, b) = ("ada@example.com", new site.Client, new site.Client)
    def signup(c: TestSite#Client, answer: String, pw: String = "one") = c.form("POST", "/signup", "firstName" -> "Ada", "lastName" -> "L",
      "username" -> u, "password" -> pw, "passwordConfirm" -> pw, "recaptcha_challenge_field" -> "x", "recaptcha_response_field" -> answer)
    def login(c: TestSite#Client, pw: String, more: (String, String)*) = c.form("POST", "/login", ("username" -> u) +: ("password" -> pw) +: more: _*)
    page(a, "/signup", "recaptcha")
    redirects(signup(a, "y"), "/signup")
    page(a, "/signup", "Captcha was not answered correctly")
    redirects(signup(a, "x"), "/login")
    redirects(signup(b, "x", "two"), "/signup") // the right password would log in
    page(b, "/signup", "Email is already registered")
    redirects(login(b, "two"), "/login")
    page(b, "/login", "Your username or password is incorrect.")
    redirects(login(b, "one", "rememberme" -> "true"), "/")
    val c = new site.Client
    redirects(c.get("/manage/password"), "/login")
    c.cookies += "pac.auth.remember" -> b.cookies("pac.auth.remember")
    val token = "name=\"atl_token\" value=\"([^\"]+)\"".r.findFirstMatchIn(page(c, "/manage/password", "Change Password")).get.group(1)
    def change(current: String) = c.form("POST", "/manage/password", "atl_token" -> token, "currentPassword" -> current,
      "password" -> "two", "passwordConfirm" -> "two")
    redirects(change("nope"), "/manage/password")
    page(c, "/manage/password", "Current Password is incorrect")
    change("one")
    page(c, "/manage/password", "Your password has been changed.")
    redirects(login(new site.Client, "two"), "/")
    redirects(new site.Client().form("POST", "/profile/forgot", "email" -> u), "/login")
    def mailed = site.mails.flatMap("new password is: (\\w+)".r.findFirstMatchIn(_)).headOption
    for (_ <- 1 to 100 if mailed.isEmpty) Thread.sleep(100)
    redirects(login(new site.Client, mailed.get.group(1)), "/")
    assertEquals(302, c.get("/logout").code)
    redirects(c.get("/manage/password"), "/login")
  }, _.replace("# crowd:", "crowd:"))

  @Test def adminLogsInWithTheTestUsers(): Unit = TestSite { site =>
    val c = new site.Client
    page(c, "/login", "Remember me")
    redirects(c.form("POST", "/login", "username" -> "admin", "password" -> "admin"), "/")
    page(c, "/manage/profile", "Manage Profile - admin")
  }
}
