package de.zenlavia.avenue.tv

/** Das Spielfeld als zeilenweise Ziele – bei jedem Update neu aus dem State gebaut. */
data class Board(val rows: List<List<Target>>) {
    /**
     * Built once per board. rowOf gives -1 for a target that is not on the board.
     */
    val all: List<Target> = rows.flatten()
    fun has(t: Target) = t in all
    fun rowOf(t: Target) = rows.indexOfFirst { t in it }
}
