package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The count inside a filter tab's badge; the badge's shape and background come from the caller.
 */
@Composable
internal fun countBadge(count: Int, textColor: Color) {
    Text(
        text = count.toString(),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 1.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
