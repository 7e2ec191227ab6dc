package com.zalrebex.zangi.listeners

/**
 * Marks a screen that lists conversations.
 */
interface MarkerInterface
