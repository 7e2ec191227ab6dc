/*
 * Holds an optional sticker bucket and whether it is selected.
 */
package com.zalrebex.zangi.bottomPanel

import com.zalrebex.zangi.core.model.sticker.StickerBucket

class StickerSelection(var sticker: StickerBucket? = null, var selected: Boolean = false)
