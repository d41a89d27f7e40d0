/*
 * Declares ImageListener, an interface that has no members.
 */
package com.raltetra.bible

interface ImageListener {

}
