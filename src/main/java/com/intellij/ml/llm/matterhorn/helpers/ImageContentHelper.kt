package com.intellij.ml.llm.matterhorn.helpers

import com.intellij.ml.llm.matterhorn.http.ContentType
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt

object ImageContentHelper {
  /**
   * Returns the image as PNG, scaled down (aspect kept) so its longer side fits the model's vision limit,
   * or null when the model has no vision or the data is no readable image.
   */
  fun adjustImageData(contentType: ContentType, imageData: ByteArray, modelParameters: ModelParameters): ByteArray? {
    // Checked first, so images for models without vision are never decoded.
    val vision = modelParameters.model.capabilities.vision ?: return null
    if (!contentType.match(ContentType.Image.Any)) return null
    // ImageIO.read gives null for formats it cannot read; runCatching turns thrown errors into
    // null as well.
    val image = runCatching { ImageIO.read(ByteArrayInputStream(imageData)) }.getOrNull() ?: return null

    // E.g. 4000×3000 with maxDimension 2048 gives scale 0.512 and a 2048×1536 result.
    val scale = vision.maxDimension.toDouble() / maxOf(image.width, image.height)
    // Images already within the limit are not scaled but are still re-encoded as PNG.
    val scaled = if (scale >= 1.0) image else {
      // At least one pixel, so a very thin image keeps a valid size.
      val width = (image.width * scale).roundToInt().coerceAtLeast(1)
      val height = (image.height * scale).roundToInt().coerceAtLeast(1)
      // ARGB keeps transparency from the source.
      BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also {
        val graphics = it.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        graphics.drawImage(image, 0, 0, width, height, null)
        graphics.dispose()
      }
    }
    return ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray()
  }
}
