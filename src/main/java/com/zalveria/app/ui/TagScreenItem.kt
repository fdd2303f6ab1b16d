/*
 * Draws one card for a tag as a lazy-list item: a rounded card on a three-colour gradient, holding
 * a square "#" badge beside the tag name and its post count. The count is read from a MutableState
 * during composition, so setting a new value redraws the card, and a null value is shown as zero.
 */
package com.zalveria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The first bottom padding is applied before clip and background, so it leaves a 10dp gap below
 * the card, outside it, while the final 20dp padding insets the content inside the gradient. The
 * name gets a "#" prefix and is cut to one line with an ellipsis. The count goes through fa after
 * the null fallback, so fa always receives an Int.
 */
@Composable
fun LazyItemScope.TagScreenItem(name:String,count:MutableState<Int?>){Row(
    Modifier.padding(bottom = 10.dp).fillMaxWidth().clip(RoundedCornerShape(26.dp))
        .background(Brush.linearGradient(listOf(Palette.rope,Palette.pool,Color(0xFF0D1220)))).padding(20.dp),
    verticalAlignment = Alignment.CenterVertically) {Box(Modifier.size(72.dp).clip(RoundedCornerShape(22.dp)).background(Color(0x26FFFFFF)),contentAlignment = Alignment.Center){Text("#",color=Color.White,fontWeight = FontWeight.Black,fontSize = 40.sp)};Column(Modifier.padding(start = 16.dp)) {Text("#$name",color=Color.White,fontWeight = FontWeight.Black,fontSize = 24.sp,maxLines = 1,overflow = TextOverflow.Ellipsis);Text("${fa(count.value ?: 0)} پست",color=Color(0xCCFFFFFF),fontWeight = FontWeight.Bold,fontSize = 13.sp)}}}
