/*
 * Pairs a material entity with an id; visible defaults to true.
 */
package app.material2

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity

class MaterialItem(val material: MaterialEntity, val id: Long, val visible: Boolean = true)
