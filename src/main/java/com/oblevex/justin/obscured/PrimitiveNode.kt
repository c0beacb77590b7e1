/*
 * A Node subtype that caches, at construction, whether any node reached along the childHandle
 * chain reports isPrimitive. isPrimitive returns that cached flag, while isConstructed returns
 * true unconditionally.
 */
package com.oblevex.justin.obscured

open class PrimitiveNode(parent: ParentNode?) : Node(true), HasPrimitive {
    override fun isConstructed(): Boolean {
        return true
    }

    private val primitiveAncestor: Boolean

    init {
        this.parent = parent
        // Computed once after parent is set, so later changes to the chain are not reflected.
        primitiveAncestor = computePrimitiveAncestor()
    }

    // Walks up the chain of ancestors and reports whether any of them is primitive
    private fun computePrimitiveAncestor(): Boolean {
        // Follows childHandle to child repeatedly, returning false at the first node whose
        // childHandle is not a ContainerElement.
        var ancestor: Node?
        val nodeWithChildren = childHandle as? ContainerElement
        if (nodeWithChildren != null) {
            ancestor = nodeWithChildren.child
            while (ancestor != null) {
                if (ancestor.isPrimitive()) {
                    return true
                }
                val handleNode = ancestor.childHandle as? ContainerElement
                if (handleNode == null) {
                    return false
                }
                ancestor = handleNode.child
            }
        }
        return false
    }

    override fun isPrimitive(): Boolean {
        return primitiveAncestor
    }

}
