package com.zalveria.app.ui

/** The "new challenge" card's tap: opens the new-challenge screen. */
internal class ChallengeOpenAction(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.NewChallenge)
    }
}
