/*
 * Receives the attachment type of an ImageTextView when it is tapped.
 */
package com.zalrebex.zangi.screens

interface ImageTextViewListener {
    fun onImageTextViewTap(type: ImageTextView.AttachmentType)
}
