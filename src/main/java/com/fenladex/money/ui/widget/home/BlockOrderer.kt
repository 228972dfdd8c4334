/*
 * Collects units through addUnit and returns them rearranged by a comma-separated list of names.
 * sortByOrder works on a copy, so the stored list keeps its insertion order and every call starts
 * from it.
 */
package com.fenladex.money.ui.widget.home

class BlockOrderer<T : UnitFilter> {
    private val units: MutableList<T> = mutableListOf()

    /**
     * Removes only the first unit whose name matches, so a name that matches no unit is skipped.
     */
    private fun removeByName(list: MutableList<T>, name: String): T? {
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val unit = iterator.next()
            if (name == unit.name) {
                iterator.remove()
                return unit
            }
        }
        return null
    }

    // Orders units by the comma-separated names; units not named keep their order at the end
    fun sortByOrder(mainBlockOrder: String): MutableList<T> {
        val list = ArrayList(units)

        val result = ArrayList<T>()
        try {
            // Trailing empty entries are dropped: with "b,a,," and units a, b, c in that order,
            // arr is [b, a] and the result is b, a, c.
            val arr = mainBlockOrder.split(",").dropLastWhile { it.isEmpty() }

            for (blockId in arr) {
                val unit = removeByName(list, blockId)
                if (unit != null) {
                    result.add(unit)
                }
            }
            if (!list.isEmpty()) {
                result.addAll(list)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result.addAll(list)
        }

        return result
    }

    fun addUnit(unit: T) {
        units.add(unit)
    }

}
