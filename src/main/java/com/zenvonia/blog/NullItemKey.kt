package com.zenvonia.blog

// Default per-item lambda for list items: yields null for every item.
private object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored; one shared instance serves every call.
     */
    override fun invoke(item: Any?): Any? = null
}
