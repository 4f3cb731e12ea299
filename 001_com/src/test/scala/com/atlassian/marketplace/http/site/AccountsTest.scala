/*
 * Drives the account flows end to end against a started test site, through HTTP clients that each
 * keep their own cookies, and checks every step by its redirect target and the text of the page it
 * lands on. The first test runs with the site's configuration edited so that the line starting "#
 * crowd:" becomes active. It takes one email address through a failed captcha, a duplicate
 * sign-up, a wrong login and a remembered login, a password change made with the remember-me
 * cookie alone, a mailed reset password and a logout. The second test logs in with the built-in
 * admin account.
 */
package com.atlassian.marketplace.http.site

import com.atlassian.marketplace.TestSite
import org.junit.Assert._
import org.junit.Test

/** Accounts through the running server: with the sign-in stand-in (crowd) configured, and with the test users. */
class AccountsTest {
  /**
   * Passes only for a 302 whose Location ends with the given path; the response's string form is
   * the failure message, so a failing step shows what came back.
   */
  def redirects(r: TestSite.Response, to: String) = assertTrue(r.toString, r.code == 302 && r.header("Location").exists(_ endsWith to))

  @Test def signUpLogInRememberChangeForgetAndLogOut(): Unit = TestSite(site => {
    val (u, a, b) = ("ada@example.com", new site.Client, new site.Client)
    def signup(c: TestSite#Client, answer: String, pw: String = "one") = c.form("POST", "/signup", "firstName" -> "Ada", "lastName" -> "L",
      "username" -> u, "password" -> pw, "passwordConfirm" -> pw, "recaptcha_challenge_field" -> "x", "recaptcha_response_field" -> answer)
    def login(c: TestSite#Client, pw: String, more: (String, String)*) = c.form("POST", "/login", ("username" -> u) +: ("password" -> pw) +: more: _*)
    a.page("/signup", "recaptcha")
    redirects(signup(a, "y"), "/signup")
    a.page("/signup", "Captcha was not answered correctly")
    redirects(signup(a, "x"), "/login")
    redirects(signup(b, "x", "two"), "/signup") // the right password would log in
    b.page("/signup", "Email is already registered")
    redirects(login(b, "two"), "/login")
    b.page("/login", "Your username or password is incorrect.")
    redirects(login(b, "one", "rememberme" -> "true"), "/")
    val c = new site.Client
    redirects(c.get("/manage/password"), "/login")
    // A fresh client first gets bounced to login, then receives only the remember-me cookie copied
    // from b, so reaching the password page shows that cookie alone signs it in.
    c.cookies += "pac.auth.remember" -> b.cookies("pac.auth.remember")
    val token = TestSite.token(c.page("/manage/password", "Change Password"))
    def change(current: String) = c.form("POST", "/manage/password", "atl_token" -> token, "currentPassword" -> current,
      "password" -> "two", "passwordConfirm" -> "two")
    redirects(change("nope"), "/manage/password")
    c.page("/manage/password", "Current Password is incorrect")
    change("one")
    c.page("/manage/password", "Your password has been changed.")
    redirects(login(new site.Client, "two"), "/")
    redirects(new site.Client().form("POST", "/profile/forgot", "email" -> u), "/login")
    site.mailed("new password is: ")
    // Takes the reset password from the first captured mail that matches the pattern; head throws
    // if no mail holds one.
    redirects(login(new site.Client, site.mails.flatMap("new password is: (\\w+)".r.findFirstMatchIn(_)).head.group(1)), "/")
    assertEquals(302, c.get("/logout").code)
    redirects(c.get("/manage/password"), "/login")
  }, _.replace("# crowd:", "crowd:"))

  @Test def adminLogsInWithTheTestUsers(): Unit = TestSite { site =>
    val c = new site.Client
    c.page("/login", "Remember me")
    redirects(c.form("POST", "/login", "username" -> "admin", "password" -> "admin"), "/")
    c.page("/manage/profile", "Manage Profile - admin")
  }
}
