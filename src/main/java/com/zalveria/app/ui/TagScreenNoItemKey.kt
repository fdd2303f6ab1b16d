/*
 * A post-to-value function that returns null for every post given.
 */
package com.zalveria.app.ui

private val TagScreenNoItemKey = { _: FeedPost -> null }
