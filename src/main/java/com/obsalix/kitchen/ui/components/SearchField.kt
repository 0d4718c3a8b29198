/*
 * Shows a search row made of an icon, a text input and a clear control, and holds no state of its
 * own. The query comes from the caller, and every edit goes back through onQueryChange. The
 * placeholder and the input share one Box, so the hint sits exactly where the typed text will
 * appear while the query is empty.
 */
package com.obsalix.kitchen.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsalix.kitchen.util.KdsStrings

/**
 * Compact single-line search input sized for the top bar's 36dp pill.
 */
@Composable
internal fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    strings: KdsStrings
) {
    val cs = MaterialTheme.colorScheme

    // fillMaxSize takes the whole area the caller provides. Only start padding is applied, leaving
    // the end for the clear control.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = cs.onSurfaceVariant
        )
        Spacer(Modifier.width(6.dp))
        // The Box takes the width left between the icon and the clear control, and stacks its
        // children so the placeholder and the field overlap.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // The hint disappears as soon as one character is typed, even a space, because only
            // the empty string shows it.
            if (query.isEmpty()) {
                Text(
                    text = strings.searchPlaceholder,
                    color = cs.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 1
                )
            }
            // BasicTextField has no built-in placeholder, hence the separate Text drawn beneath
            // it. The cursor uses the theme's primary color.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = cs.onSurface, fontSize = 13.sp),
                cursorBrush = SolidColor(cs.primary)
            )
        }
        // SearchClearButton returns a function, which is invoked right here with the current query
        // and the change callback.
        SearchClearButton(query, onQueryChange)()
    }
}
