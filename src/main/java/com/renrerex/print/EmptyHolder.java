/*
 * Memberless type used only as the type of ActionReceiver's second constructor parameter.
 */
package com.renrerex.print;

class EmptyHolder {
}
