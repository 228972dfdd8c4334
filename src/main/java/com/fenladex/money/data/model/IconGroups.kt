package com.fenladex.money.data.model

/**
 * The category icons by group: groups holds (key, title) pairs in display order, and icons maps a
 * group key to the icon file names of that group.
 */
class IconGroups(val groups: List<Pair<String, String>>, val icons: Map<String, List<String>>)
