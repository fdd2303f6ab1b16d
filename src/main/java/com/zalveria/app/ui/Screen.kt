package com.zalveria.app.ui

import android.net.Uri

/** Every place the app can show; objects and data classes, so two equal screens compare equal. */
sealed interface Screen {
    data object Feed : Screen
    data object Explore : Screen
    data object Activity : Screen
    data object Messages : Screen
    data object Menu : Screen
    data object Notifications : Screen
    data object Saved : Screen
    data object Wallet : Screen
    data object Workout : Screen
    data object Diet : Screen
    data object Challenges : Screen
    data object NewChallenge : Screen
    data object NewPost : Screen
    data object NewStory : Screen
    data object EditProfile : Screen
    data object Streak : Screen
    data class Post(val id: Int) : Screen
    data class Profile(val username: String) : Screen
    data class Chat(val username: String) : Screen
    data class Stories(val username: String) : Screen
    data class Challenge(val slug: String) : Screen
    data class Tag(val name: String) : Screen
    data class DietPlan(val id: Int) : Screen
    data class WorkoutPlan(val id: Int) : Screen
    data class Users(val username: String, val kind: String) : Screen
    data class Editor(val roomId: Int?) : Screen
    data class Web(val path: String, val title: String) : Screen

    /** The bottom bar's tabs. */
    val isTab: Boolean get() = this == Feed || this == Explore || this == Activity || this == Messages || this == Menu

    /** The site's path for this screen: the inverse of Nav.openLink, for screens the web screen shows. */
    val webPath: String get() = when (this) {
        Feed -> "/feed"
        Explore -> "/explore"
        Activity -> "/activity"
        Messages -> "/messages"
        Menu -> "/menu"
        Notifications -> "/notifications"
        Saved -> "/saved"
        Wallet -> "/wallet"
        Workout -> "/workout"
        Diet -> "/diet"
        Challenges -> "/challenges/mine"
        NewChallenge -> "/challenges/create"
        NewPost, is Editor -> "/create"
        NewStory -> "/stories/create"
        EditProfile -> "/settings/profile"
        Streak -> "/streak"
        is Post -> "/posts/$id"
        is Profile -> "/" + Uri.encode(username)
        is Chat -> "/messages/" + Uri.encode(username)
        is Stories -> "/stories/" + Uri.encode(username)
        is Challenge -> "/challenges/" + Uri.encode(slug)
        is Tag -> "/tags/" + Uri.encode(name)
        is DietPlan -> "/diet/plans/$id"
        is WorkoutPlan -> "/workout/plans/$id"
        is Users -> if (kind == "requests") "/follow-requests" else "/" + Uri.encode(username) + "/" + kind
        is Web -> path
    }
}

fun titleOf(screen: Screen): String = when (screen) {
    Screen.Feed -> "خانه"
    Screen.Explore -> "کاوش"
    Screen.Activity -> "فعالیت"
    Screen.Messages -> "پیام‌ها"
    Screen.Menu -> "منو"
    Screen.Notifications -> "اعلان‌ها"
    Screen.Saved -> "ذخیره‌شده‌ها"
    Screen.Wallet -> "کیف سکه"
    Screen.Workout -> "برنامه‌های تمرینی"
    Screen.Diet -> "رژیم غذایی"
    Screen.Challenges -> "چالش‌های من"
    Screen.NewChallenge -> "چالش جدید"
    Screen.NewPost, is Screen.Editor -> "پست جدید"
    Screen.NewStory -> "استوری جدید"
    Screen.EditProfile -> "ویرایش پروفایل"
    Screen.Streak -> "زنجیره"
    is Screen.Post -> "پست"
    is Screen.Profile -> "@" + screen.username
    is Screen.Chat -> "@" + screen.username
    is Screen.Stories -> "استوری"
    is Screen.Challenge -> "چالش"
    is Screen.Tag -> "#" + screen.name
    is Screen.DietPlan -> "برنامهٔ غذایی"
    is Screen.WorkoutPlan -> "برنامهٔ تمرینی"
    is Screen.Users -> when (screen.kind) { "followers" -> "دنبال‌کننده‌ها"; "following" -> "دنبال‌شده‌ها"; else -> "درخواست‌های دنبال کردن" }
    is Screen.Web -> screen.title
}
