package com.fenladex.money.data.importer

class ImportDefaults {
    companion object {
        /**
         * Position of the format chosen first in R.array.import_formats.
         */
        val defaultFormatIndex: Int = 0
    }
}
