/*
 * A page known only by its id, which names its image folder.
 */
package io.gallero.sdk.persistence

class Page(val pageId: String)
