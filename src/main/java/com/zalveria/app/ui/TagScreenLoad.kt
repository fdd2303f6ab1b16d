package com.zalveria.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Passes every state holder unchanged to loadTagPage, with the page to load as the final argument.
 */
suspend fun tagScreenLoad(name:String,posts:SnapshotStateList<FeedPost>,loading:MutableState<Boolean>,error:MutableState<String?>,count:MutableState<Int?>,page:MutableState<Int>,last:MutableState<Int>,n:Int)=loadTagPage(name,posts,loading,error,count,page,last,n)
