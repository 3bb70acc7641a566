package com.fenlarel.byeolil.engine

/** Detection engine counters. */
data class EngineStats(
    var fallCandidates: Int = 0,
    var rejectedNoEvidence: Int = 0,
    var cancelledMoved: Int = 0,
    var sparseBlocks: Int = 0,
    var outOfOrder: Int = 0,
)
