/*
 * Reads one Lottie polystar shape object from JSON. It loops over the object's keys, matching each
 * against NAMES by index, and parses the matching animatable property. A PolystarShape is then
 * built from whatever was found: absent keys leave their values null, and hidden defaults to
 * false.
 */
package app.lottie.shape;

import android.graphics.PointF;

import app.animation2.AnimatableFloatValue;
import app.animation2.AnimatableValue;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.content.PolystarShape;
import com.airbnb.lottie.parser.moshi.JsonReader;

class PolystarShapeParser {
  /**
   * Position in this list is the case number in parse, e.g. "or" is index 5 and sets outerRadius;
   * reordering the list requires renumbering the cases.
   */
  private static final JsonReader.Options NAMES = JsonReader.Options.of(
      "nm",
      "sy",
      "pt",
      "p",
      "r",
      "or",
      "os",
      "ir",
      "is",
      "hd");

  static PolystarShape parse(JsonReader reader, LottieComposition composition) {
    String name = null;
    PolystarShape.Type type = null;
    AnimatableFloatValue points = null;
    AnimatableValue<PointF, PointF> position = null;
    AnimatableFloatValue rotation = null;
    AnimatableFloatValue innerRadius = null;
    AnimatableFloatValue outerRadius = null;
    AnimatableFloatValue innerRoundedness = null;
    AnimatableFloatValue outerRoundedness = null;
    boolean hidden = false;

    while (reader.f()) {
      // selectName yields the index of the matching name in NAMES, and an unknown key falls to the
      // default branch, so unrecognised keys do not stop parsing.
      switch (reader.selectName(NAMES)) {
        case 0:
          name = reader.m();
          break;
        case 1:
          type = PolystarShape.Type.forValue(reader.i());
          break;
        case 2:
          points = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 3:
          position = AnimatablePointParser.parse(reader, composition);
          break;
        case 4:
          rotation = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 5:
          // Both radii go through parseFloatValue, while points, rotation and both roundedness
          // values use parseFloat with false.
          outerRadius = AnimatableValueParser.parseFloatValue(reader, composition);
          break;
        case 6:
          outerRoundedness = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 7:
          innerRadius = AnimatableValueParser.parseFloatValue(reader, composition);
          break;
        case 8:
          innerRoundedness = AnimatableValueParser.parseFloat(reader, composition, false);
          break;
        case 9:
          hidden = reader.g();
          break;
        default:
          reader.A();
          reader.C();
      }
    }

    // The constructor takes the inner radius before the outer one, which differs from the key
    // order in NAMES.
    return new PolystarShape(name, type, points, position, rotation, innerRadius, outerRadius,
        innerRoundedness, outerRoundedness, hidden);
  }
}
