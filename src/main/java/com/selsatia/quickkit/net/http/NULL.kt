/*
 * Marker class: a request typed with it skips parsing the data field.
 */
package com.selsatia.quickkit.net.http

class NULL
