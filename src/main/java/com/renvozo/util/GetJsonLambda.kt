/*
 * Function object that appends each string it is given to the wrapped StringBuilder, building up
 * chunks in call order.
 */
package com.renvozo.util

private class GetJsonLambda(private val stringBuilder: StringBuilder) : (String) -> Unit {
    override fun invoke(chars: String) {
        stringBuilder.append(chars)
    }
}
