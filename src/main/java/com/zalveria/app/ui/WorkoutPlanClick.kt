package com.zalveria.app.ui

import org.json.JSONObject

internal class WorkoutPlanClick(private val nav: Nav, private val p: JSONObject) : () -> Unit {
    /**
     * A missing or non-numeric "id" gives 0, so this pushes WorkoutPlan(0).
     */
    override fun invoke() = nav.push(Screen.WorkoutPlan(p.optInt("id")))
}
