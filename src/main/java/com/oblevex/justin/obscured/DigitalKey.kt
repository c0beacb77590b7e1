package com.oblevex.justin.obscured

/**
 * Representation of a digital key which contains multiple pairs of tag-value.
 * This object is usually served by the retrieveKey method of the KeyCallback interface when a key is requested.
 */
class DigitalKey(hexData: String) : TagMap(hexData) {
    /**
     * Merge the updatedDigitalKey into this key.
     *
     * @param updatedDigitalKey the key holding the updated tags
     * @return the merged key
     */
    @Synchronized
    fun merge(updatedDigitalKey: DigitalKey): DigitalKey {
        // Remove tags missing from `updatedDigitalKey`, except non-persistent ones
        // whose actions do not include REMOVE_IF_ABSENT
        tagIds.removeAll { tagId ->
            val old = getTag(tagId)
            val updated = updatedDigitalKey.getTag(tagId)

            // A tag absent from the update is removed, unless it is non-persistent and its actions
            // lack REMOVE_IF_ABSENT. Ids that have no tag are removed as well.
            updated == null && !(old != null && !old.isRaw &&
                old.permissions.lastIndexOf(Tag.Permission.REMOVE_IF_ABSENT) == -1)
        }

        // Update all the tags which can be updated
        for (tagId in tagIds) {
            val old = getTag(tagId)
            val updated = updatedDigitalKey.getTag(tagId)
            if (updated != null) {
                // Persistent tags are always overwritten. Non-persistent tags are overwritten only
                // when the updated tag lists OVERWRITE_IF_PRESENT.
                if (old!!.isRaw) {
                    addTag(updated)
                } else {
                    if (updated.permissions.lastIndexOf(Tag.Permission.OVERWRITE_IF_PRESENT) != -1) {
                        addTag(updated)
                    }
                }
            }
        }

        // Add tags which don't exist
        for (tagId in updatedDigitalKey.tagIds) {
            if (!hasTag(tagId)) {
                val updated = updatedDigitalKey.getTag(tagId)
                addTag(updated!!)
            }
        }

        // Mutates this key in place and returns it; it does not make a copy.
        return this
    }
}
