package com.altatix.refactor.flow

import com.altatix.refactor.code.UseRole

/**
 * The inferred data flow across an extraction region.
 *
 * [RegionFlow] works over already-resolved [NameUse] facts.
 *
 * - [inputs]  names the region needs from outside, ordered by first use in the region.
 * - [outputs] names the region changes that are still read later.
 * - [declared] ⊂ [outputs], declared inside the region.
 * - [writtenAfter] ⊂ [outputs], written again after the region.
 */
data class RegionFlow(
    val inputs: List<String>,
    val outputs: List<String>,
    val declared: Set<String>,
    val writtenAfter: Set<String>,
) {
    companion object {
        /**
         * Infer the data flow across [[regionStart], [regionEnd]) inside one function.
         *
         * @param uses every name use in the whole function.
         * @param regionStart region start offset (inclusive).
         * @param regionEnd   region end offset (exclusive).
         * @param range an enclosing range whose uses before the region also count as
         *   following it, or `null`.
         * @param known names already resolved as locals.
         */
        fun computeRegion(
            uses: List<NameUse>,
            regionStart: Int,
            regionEnd: Int,
            range: IntRange?,
            known: Set<String>,
        ): RegionFlow {
            val declared = HashSet(known)
            for (u in uses) if (u.start < regionStart && u.role == UseRole.DECLARE) declared.add(u.name)
            // A use that starts inside but ends past regionEnd is neither inside nor after.
            val inside = uses.filter { it.start >= regionStart && it.end <= regionEnd }
            // Sorting by evaluation order lets a read in `x = x + 1` come before the write, when
            // `at` puts it there; ties fall back to span start.
            val ordered = inside.sortedWith(compareBy({ it.at }, { it.start }))
            // Uses after the region, plus those inside the enclosing range that precede it.
            val after = uses.filter { it.start >= regionEnd || (range != null && it.start in range && it.start < regionStart) }
            // Writes in the range before the region are left out, so writtenAfter only counts
            // writes that follow the region.
            val escapes = after.filter { it.start >= regionEnd }

            val inputs = LinkedHashSet<String>()
            val outputs = LinkedHashSet<String>()
            val declaredInside = HashSet<String>()
            for (u in ordered) {
                val name = u.name
                val declaredNow = name in declared || name in declaredInside
                // A read becomes an input only for a known local not yet written or declared
                // earlier in the region, since such a read sees the value from outside.
                if (u.role.reads && declaredNow && name !in outputs && name !in declaredInside) {
                    inputs.add(name)
                }
                when {
                    u.role == UseRole.DECLARE && name !in declared -> {
                        declaredInside.add(name)
                        outputs.add(name)
                    }
                    u.role.writes && declaredNow -> outputs.add(name)
                }
            }

            val afterReads = HashSet<String>()
            for (u in after) if (u.role.reads) afterReads.add(u.name)
            // With an enclosing range, the region's inputs are read again on its next pass, so
            // they count as read after it.
            if (range != null) afterReads.addAll(inputs)
            val liveOut = outputs.filter { it in afterReads }
            // A live-out output declared before the region also becomes an input, so the extracted
            // code starts from its outside value.
            for (s in liveOut) if (s !in declaredInside) inputs.add(s)

            val escapesWrites = HashSet<String>()
            for (u in escapes) if (u.role.writes) escapesWrites.add(u.name)

            val orderMap = HashMap<String, Int>()
            // Every input or output was seen in the region, so each has an entry: the start of its
            // first use in evaluation order.
            for (u in ordered) orderMap.putIfAbsent(u.name, u.start)
            val inputList = inputs.sortedWith(Comparator { a, b ->
                compareValues(orderMap[a], orderMap[b])
            })

            return RegionFlow(
                inputs = inputList,
                outputs = liveOut,
                declared = liveOut.filterTo(HashSet()) { it in declaredInside },
                writtenAfter = liveOut.filterTo(HashSet()) { it in escapesWrites },
            )
        }
    }
}
