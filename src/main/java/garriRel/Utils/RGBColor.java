package garriRel.Utils;

import android.graphics.Color;

/**
 * A colour setting. The database builds it from its text, such as "#ffc700".
 */
public class RGBColor {
	public final int color;

	public RGBColor(String value) {
		color = Color.parseColor(value);
	}
}
