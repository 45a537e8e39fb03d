/*
 * Declares no fields, methods or constructors of its own.
 */
package com.renrerex.print.ui.main;

class EmptyMarker {
}
