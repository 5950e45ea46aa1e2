package dev.fenravio.inklet

import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class PenShape { Rectangle, Ellipse, Line, Check, Dot }

enum class InkletDecoration { Highlight, Underline, Circle }

data class InkletStyle(
  val roughness: Double = 1.0,
  val strokeWidth: Dp = 2.dp,
  val animate: Boolean = false,
  val boil: Double = 1.0,
)

val LocalInkletStyle = compositionLocalOf { InkletStyle() }

val LocalSketchFrame = compositionLocalOf<State<Int>> { mutableIntStateOf(0) }
