package dev.fenravio.inklet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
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

// Example: at 125 ms a frame, a sketch moves to its next variant 8 times a second.
private const val FRAME_NANOS = 125_000_000L

@Composable
fun InkletTheme(style: InkletStyle, content: @Composable () -> Unit) {
  val frame = remember { mutableIntStateOf(0) }
  if (style.animate) {
    LaunchedEffect(Unit) {
      // Counted from the first frame, so the number starts at 0 and only grows.
      val start = withFrameNanos { it }
      while (true) withFrameNanos { frame.intValue = ((it - start) / FRAME_NANOS).toInt() }
    }
  }
  CompositionLocalProvider(LocalInkletStyle provides style, LocalSketchFrame provides frame, content = content)
}
