/*
 * Declares an empty class with no fields, methods or state.
 */
package com.veltanex.profile.ids

class IdMarker
