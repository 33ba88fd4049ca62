package com.jetbrains.dotCover.ui.coverageTree

import com.jetbrains.rider.model.RdDotCoverCoverageNode

class RiderDotCoverCoverageTreeNode(private val rdNode: RdDotCoverCoverageNode) {
    val id: Int get() = rdNode.id
    var children: List<RiderDotCoverCoverageTreeNode>? = null
    var comparator: Comparator<RiderDotCoverCoverageTreeNode>? = null

    // The children sorted by the comparator, or as given when there is none.
    val sortedChildren: List<RiderDotCoverCoverageTreeNode>?
        get() = comparator?.let { children?.sortedWith(it) } ?: children

    override fun toString() = "${rdNode.name} ${rdNode.coveragePercent}%"
}
