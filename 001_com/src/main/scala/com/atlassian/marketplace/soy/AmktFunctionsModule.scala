package com.atlassian.marketplace.soy

import com.google.inject.AbstractModule
import com.google.inject.multibindings.Multibinder
import com.google.template.soy.shared.restricted.SoyFunction

/**
 * Adds the project's own functions to those the Soy compiler knows. The project's templates call only Soy's built-in
 * functions, so the set stays as SoyModule makes it; a function a template comes to call is bound here.
 */
class AmktFunctionsModule extends AbstractModule {
  def configure(): Unit = Multibinder.newSetBinder(binder, classOf[SoyFunction])
}
