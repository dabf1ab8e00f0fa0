/*
 * Maps an ML Kit text line to its plain text.
 */
package expo.modules.mealphotos

import com.google.mlkit.vision.text.Text

private object LineTextMapper : (Text.Line) -> CharSequence {
  override operator fun invoke(line: Text.Line) = line.text
}
