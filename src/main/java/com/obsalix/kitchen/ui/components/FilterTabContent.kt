/*
 * Draws the content of one filter tab: the filter's localized label, a 6 dp gap, then a rounded
 * count badge. The caller supplies every color and the selection state, so this composable only
 * lays them out.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obsalix.kitchen.util.KdsStrings
import com.obsalix.kitchen.viewmodel.OrderFilter

@Composable
internal fun FilterTabContent(
  filter: OrderFilter,
  strings: KdsStrings,
  isSelected: Boolean,
  labelColor: Color,
  countBgColor: Color,
  count: Int,
  countTextColor: Color,
) {
  Row(
    modifier =
      Modifier.padding(
        horizontal = 10.dp,
        vertical = 6.dp,
      ),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = filter.getLocalizedLabel(strings),
      color = labelColor,
      fontSize = 12.sp,
      fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
    )
    Spacer(Modifier.width(6.dp))
    // The Surface gives the badge its 10 dp rounded background in countBgColor, and countBadge
    // draws the count inside it.
    Surface(
      shape = RoundedCornerShape(10.dp),
      color = countBgColor,
    ) {
      countBadge(
        count = count,
        textColor = countTextColor,
      )
    }
  }
}
