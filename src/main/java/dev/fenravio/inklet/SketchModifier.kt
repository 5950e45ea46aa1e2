/*
 * Turns lists of pen strokes from Rough into Compose paths and draws them as sketchy outlines,
 * fills, scribbles and text decorations around a composable's content. The three public modifiers
 * each pick a shape and colors and delegate to sketch. sketch reads the ink style and frame
 * counter from composition locals, builds a list of path variants in the draw cache, and at draw
 * time picks one variant by frame index. Geometry is worked out in dp, and toPenPath converts it
 * to pixels.
 */
package dev.fenravio.inklet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.random.Random

/**
 * Smooths each stroke by treating points as quadratic control points and ending every curve at the
 * midpoint to the next point; coordinates are multiplied by density, and empty strokes are
 * skipped.
 */
internal fun List<PenStroke>.toPenPath(density: Float): Path {
  fun Double.px() = (this * density).toFloat()

  val path = Path()
  forEach { stroke ->
    val points = stroke.points
    if (points.isEmpty()) return@forEach

    // The curve starts at the midpoint between the last and first points, and the modulo wraps
    // around so it returns there. With points A, B and C it runs from mid(C,A) via A to mid(A,B),
    // via B to mid(B,C), and via C back to mid(C,A).
    if (stroke.closed && points.size > 2) {
      val last = points.last()
      val first = points.first()
      path.moveTo(((last.x + first.x) / 2).px(), ((last.y + first.y) / 2).px())
      points.indices.forEach { index ->
        val control = points[index]
        val next = points[(index + 1) % points.size]
        path.quadraticTo(
          control.x.px(),
          control.y.px(),
          ((control.x + next.x) / 2).px(),
          ((control.y + next.y) / 2).px(),
        )
      }
      path.close()
    } else {
      path.moveTo(points.first().x.px(), points.first().y.px())
      // Only interior points become control points, and lineTo then reaches the last point
      // exactly. With two points the loop is empty and a straight line results. A closed stroke
      // with two or fewer points also lands here and is closed afterwards.
      for (index in 1 until points.lastIndex) {
        val control = points[index]
        val next = points[index + 1]
        path.quadraticTo(
          control.x.px(),
          control.y.px(),
          ((control.x + next.x) / 2).px(),
          ((control.y + next.y) / 2).px(),
        )
      }
      path.lineTo(points.last().x.px(), points.last().y.px())
      if (stroke.closed) path.close()
    }
  }
  return path
}

@Composable
fun Modifier.inkletBorder(
  color: Color,
  cornerRadius: Dp = 12.dp,
  seed: Int? = null,
): Modifier =
  sketch(
    shape = PenShape.Rectangle,
    ink = color,
    cornerRadius = cornerRadius,
    seed = seed,
  )

@Composable
fun Modifier.inkletSurface(
  containerColor: Color,
  ink: Color,
  cornerRadius: Dp = 12.dp,
  scribble: Boolean = false,
  seed: Int? = null,
): Modifier =
  sketch(
    shape = PenShape.Rectangle,
    ink = ink,
    fill = containerColor,
    cornerRadius = cornerRadius,
    scribble = scribble,
    seed = seed,
  )

@Composable
fun Modifier.inkletDecoration(
  decoration: InkletDecoration,
  color: Color,
  seed: Int? = null,
): Modifier =
  when (decoration) {
    // Ink is transparent, so only a 22%-alpha tinted block shows.
    InkletDecoration.Highlight ->
      sketch(
        shape = PenShape.Rectangle,
        ink = Color.Transparent,
        fill = color.copy(alpha = 0.22f),
        cornerRadius = 2.dp,
        seed = seed,
      )
    InkletDecoration.Underline ->
      sketch(
        shape = PenShape.Line,
        ink = color,
        seed = seed,
        underline = true,
      )
    InkletDecoration.Circle ->
      sketch(shape = PenShape.Ellipse, ink = color, seed = seed)
  }

@Composable
fun Modifier.sketch(
  shape: PenShape,
  ink: Color,
  fill: Color = Color.Transparent,
  cornerRadius: Dp = 12.dp,
  scribble: Boolean = false,
  seed: Int? = null,
  underline: Boolean = false,
): Modifier {
  val style = LocalInkletStyle.current
  val frame = LocalSketchFrame.current
  // remember keeps the seed fixed across recompositions so the wobble does not reshuffle. A new
  // random seed is drawn only when the seed argument changes.
  val stableSeed = remember(seed) { seed ?: Random.nextInt() }
  return drawWithCache {
    // Geometry is computed in dp and converted to px when building the paths.
    val width = size.width.toDouble() / density
    val height = size.height.toDouble() / density
    // Shapes smaller than 48dp get proportionally less roughness and boil. A 24dp-high box gives
    // 0.5, and lines are never scaled.
    val compactScale = if (shape == PenShape.Line) 1.0 else (min(width, height) / 48.0).coerceAtMost(1.0)
    val options =
      RoughOptions(
        seed = stableSeed,
        roughness = style.roughness * compactScale,
        boil = if (style.animate) style.boil * compactScale else 0.0,
      )
    // The inset keeps wobble and half the stroke inside the bounds, capped at half the smaller
    // side so sizes never go negative. For example, roughness 1, boil 0 and a 2dp stroke give 2.1
    // + 0 + 1 = 3.1dp.
    val inset = (options.roughness * 2.1 + options.boil + style.strokeWidth.value / 2).coerceAtMost(min(width, height) / 2)

    val sketches =
      Rough.variants(options = options) { opts ->
        when (shape) {
          PenShape.Rectangle ->
            Rough.roundedRect(inset, inset, width - inset * 2, height - inset * 2, cornerRadius, opts)
          PenShape.Ellipse ->
            Rough.ellipse(width / 2, height / 2, width / 2 - inset, height / 2 - inset, opts)
          PenShape.Line -> {
            val y = if (underline) height - inset else height / 2
            Rough.line(inset, y, width - inset, y, opts)
          }
          PenShape.Check ->
            Rough.checkmark(inset, inset, width - inset * 2, height - inset * 2, opts)
          PenShape.Dot ->
            Rough.dot(width / 2, height / 2, (min(width, height) / 2 - inset) / 1.3, opts)
        }
      }
    val paths = sketches.map { it.toPenPath(density) }
    // Only the first stroke of each variant is used, both as the fill area and as the clip for the
    // scribble.
    val fillPaths = sketches.map { it.take(1).toPenPath(density) }
    val scribblePaths =
      if (scribble) {
        Rough.variants(options = options) { opts ->
          Rough.scribble(inset, inset, width - inset * 2, height - inset * 2, opts)
        }.map { it.toPenPath(density) }
      } else {
        emptyList()
      }
    val stroke = Stroke(width = style.strokeWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)

    onDrawWithContent {
      // The frame counter, taken modulo the variant count, picks which pre-built variant to draw.
      val index = frame.value % paths.size
      // Fill and scribble are drawn under the content and the ink outline over it.
      if (fill != Color.Transparent) drawPath(fillPaths[index], color = fill)
      if (scribblePaths.isNotEmpty()) {
        clipPath(fillPaths[index]) {
          drawPath(scribblePaths[index], color = ink.copy(alpha = ink.alpha * 0.16f), style = stroke)
        }
      }
      drawContent()
      drawPath(paths[index], color = ink, style = stroke)
    }
  }
}
