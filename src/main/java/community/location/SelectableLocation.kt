/*
 * Wraps a LocationBean with a mutable selection flag, and takes its id from the wrapped location.
 */
package community.location

import app.network2.Identifiable
import app.network2.Selectable
import com.renvozo.community.bean.LocationBean

data class SelectableLocation(
    val location: LocationBean,
    override var selected: Boolean
) : Selectable, Identifiable {

    override val id: Long
        get() = location.id
}
