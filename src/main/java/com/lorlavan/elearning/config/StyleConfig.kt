/*
 * Declares StyleConfig with only an empty companion object.
 */
package com.lorlavan.elearning.config

class StyleConfig {
	companion object
}
