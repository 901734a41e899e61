@file:JvmName("MainActivityKt")

package family.tv

import androidx.compose.ui.graphics.Color

private val Ink = Color(0xFF0A101B); private val Mint = Color(0xFF70E0C4); private val Panel = Color(0xFF142235)
