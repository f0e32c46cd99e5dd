/*
 * Binds the shared control strategy base to IconDisplayView and adds nothing of its own.
 */
package icon.display;

import display.BaseControlStrategy;

public class IconControl extends BaseControlStrategy<IconDisplayView> {
}
