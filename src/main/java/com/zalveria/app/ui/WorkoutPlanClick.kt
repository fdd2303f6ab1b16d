/*
 * Opens the workout plan screen by the plan's id; a missing id gives 0.
 */
package com.zalveria.app.ui

import org.json.JSONObject

internal class WorkoutPlanClick(private val nav: Nav, private val plan: JSONObject) : () -> Unit {
    override fun invoke() = nav.push(Screen.WorkoutPlan(plan.optInt("id")))
}
