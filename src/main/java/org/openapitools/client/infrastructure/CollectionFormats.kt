/*
 * Wrappers that hold a list of strings and join them in toString with a separator, either comma,
 * space, tab or pipe, so a collection can be sent as one parameter value. Each subclass changes
 * only the separator, and SPACEParams reuses the space join of SSVParams.
 */
package org.openapitools.client.infrastructure

class CollectionFormats {
    open class CSVParams {
        var params: List<String> = listOf()

        constructor(params: List<String>) {
            this.params = params;
        }

        constructor(vararg params: String) {
            this.params = listOf(*params)
        }

        override fun toString(): String {
            // For params ["a", "b"] this gives "a,b".
            return params.joinToString(",")
        }
    }

    open class SSVParams : CSVParams {
        constructor(params: List<String>) : super(params)
        constructor(vararg params: String) : super(*params)

        override fun toString(): String {
            return params.joinToString(" ")
        }
    }

    class TSVParams : CSVParams {
        constructor(params: List<String>) : super(params)
        constructor(vararg params: String) : super(*params)

        override fun toString(): String {
            return params.joinToString("\t")
        }
    }

    class PIPESParams : CSVParams {
        constructor(params: List<String>) : super(params)
        constructor(vararg params: String) : super(*params)

        override fun toString(): String {
            return params.joinToString("|")
        }
    }

    /**
     * It goes through the vararg constructor with no arguments, so params starts empty until it is
     * assigned.
     */
    class SPACEParams : SSVParams()
}
