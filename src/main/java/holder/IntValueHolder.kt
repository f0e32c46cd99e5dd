/*
 * Wraps one Int fixed at construction, and getValue returns it unchanged.
 */
package holder

class IntValueHolder(private val value:Int) {

    fun getValue():Int{
        return this.value
    }

}
