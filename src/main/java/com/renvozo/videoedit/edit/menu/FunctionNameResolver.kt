/*
 * Function tags form a prefix tree in which each sub-function's tag extends a top-level tag. These
 * helpers map a tag to its top-level menu and test parent/child relations by strict string prefix.
 */
package com.renvozo.videoedit.edit.menu

object FunctionNameResolver {
    fun resolveFunction(function: String): String? {
        // An exact top-level name gives null, so only sub-functions resolve. For example,
        // "VideoEditFilterAdjust" gives "VideoEditFilter", and "VideoEditMainX" gives null because
        // VideoEditMain has no prefix entry.
        if (isKnownFunction (function)) return null
        if (function.startsWith("VideoEditTemplate"))
            return "VideoEditTemplate"
        if (function.startsWith("VideoEditEdit"))
            return "VideoEditEdit"
        if (function.startsWith("VideoEditFilter"))
            return "VideoEditFilter"
        if (function.startsWith("VideoEditBeauty"))
            return "VideoEditBeauty"
        if (function.startsWith("VideoEditStickerTimeline"))
            return "VideoEditStickerTimeline"
        if (function.startsWith("VideoEditMusic"))
            return "VideoEditMusic"
        if (function.startsWith("VideoEditScene"))
            return "VideoEditScene"
        if (function.startsWith("VideoEditSortDelete"))
            return "VideoEditSortDelete"
        if (function.startsWith("VideoEditTransition"))
            return "VideoEditTransition"
        return null
    }

    fun isSubFunctionOf(currentFunction: String, function: String): Boolean {
        // Strict prefix: "VideoEditMusicVolume" is a sub-function of "VideoEditMusic", but an
        // equal string is not.
        return function.length > currentFunction.length &&
            function.startsWith(currentFunction)
    }

    fun isKnownFunction(function: String): Boolean {
        // Exact matches only, against the nine prefix names plus VideoEditMain.
        return function == "VideoEditMain"
            || function == "VideoEditTemplate"
            || function == "VideoEditEdit"
            || function == "VideoEditFilter"
            || function == "VideoEditBeauty"
            || function == "VideoEditStickerTimeline"
            || function == "VideoEditMusic"
            || function == "VideoEditScene"
            || function == "VideoEditSortDelete"
            || function == "VideoEditTransition"
    }


    fun isParentFunctionOf(currentFunction: String, function: String): Boolean {
        // The reverse of isSubFunctionOf: currentFunction must strictly extend function.
        return currentFunction.length > function.length &&
            currentFunction.startsWith(function)
    }

}
