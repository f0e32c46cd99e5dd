/*
 * Common base for this package's ConfigReader implementations, adding no members.
 */
package com.renvozo.library.eva;

import config.ConfigReader;

abstract class AbstractChannelConfig implements ConfigReader {
}
